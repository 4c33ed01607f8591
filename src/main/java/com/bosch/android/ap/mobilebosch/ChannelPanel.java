/*
 * Drives a 32-button channel strip for the parent MultiView: it wires the previous, next,
 * sequence, page and per-channel buttons, and keeps the checked and enabled state of each button
 * in step with the active play screen. Channel changes go through the PlayScreen chosen by
 * channelManager.activeScreen, and whether a button is enabled comes from deviceInfo.channelMap,
 * where 1 means available. Only 16 channel buttons are visible at a time; the page buttons and
 * show() swap between indices 0–15 and 16–31. The constructor must run its setup steps in order,
 * since every later step reads the chBtn array filled first.
 */
package com.bosch.android.ap.mobilebosch;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class ChannelPanel {
	public static final String BoschDebug = "ExampleDebug";

	/**
	 * Same values as View.INVISIBLE and View.VISIBLE; used for the per-channel buttons, while the
	 * panel layout itself uses the View constants.
	 */
	private static final int INVISIBLE = 4; 
	private static final int VISIBLE = 0; 
	/**
	 * Size of chBtn and the bound of every channel loop; one page holds half of it, so 16 buttons.
	 */
	public static final int MAX_CHANNEL = 32;

	private MultiView mMultiView = null;
	private LinearLayout channelPanelScreen = null;
	/**
	 * Set by show(), cleared by hide(), and read through isActive().
	 */
	private boolean isActive = false;

	private Button chPrevious;
	private Button chNext;
	private ToggleButton chSequence;
	private Button chPreviousPage;
	private Button chNextPage;
	/**
	 * Index i holds the button with id btn_ch(i+1); the loops dereference all 32 entries, so each
	 * of these ids must exist in the layout.
	 */
	ToggleButton chBtn[] = null;

	public static final String TAG = "ChannelPanel";

	/**
	 * Pages the channel strip: prepage shows indices 0–15 and hides 16–31, and nextpage does the
	 * reverse. INVISIBLE is used rather than GONE, so hidden buttons keep their layout space.
	 */
	public View.OnClickListener changeChannelList = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_prepage:
				for (int i = 0; i < MAX_CHANNEL / 2; i++) {
					chBtn[i].setVisibility(VISIBLE);
				}
				for (int i = MAX_CHANNEL / 2; i < MAX_CHANNEL; i++) {
					chBtn[i].setVisibility(INVISIBLE);
				}
				break;
			case R.id.btn_nextpage:
				for (int i = 0; i < MAX_CHANNEL / 2; i++) {
					chBtn[i].setVisibility(INVISIBLE);
				}
				for (int i = MAX_CHANNEL / 2; i < MAX_CHANNEL; i++) {
					chBtn[i].setVisibility(VISIBLE);
				}
				break;
			}
		}
	};

	/**
	 * The sequence toggle only forwards to the parent; its checked state is not read here.
	 */
	public View.OnClickListener autoChangeChannel = new View.OnClickListener() {
		public void onClick(View v) {
			getParent().autoChangeChannel();
		}
	};

	public View.OnClickListener changeChannel = new View.OnClickListener() {
		public void onClick(View v) {
			// The target screen is looked up on every click, so the buttons always act on
			// whichever screen is active at that moment.
			int activeScreen = mMultiView.channelManager.activeScreen;
			PlayScreen playScreen = mMultiView.channelManager.playScreen[activeScreen];

			switch (v.getId()) {
			case R.id.btn_previous:
				// channelPrev and channelNext are lookup tables indexed by the current channel and
				// give the neighbour to switch to. toggleButton then re-syncs the strip to
				// curChannel as it reads after the change.
				playScreen.changeChannel(mMultiView.deviceInfo.channelPrev[playScreen.curChannel]);
				toggleButton(playScreen.curChannel);
				break;
			case R.id.btn_next:
				playScreen.changeChannel(mMultiView.deviceInfo.channelNext[playScreen.curChannel]);
				toggleButton(playScreen.curChannel);
				break;
			default:
				Log.d(TAG, "chBtn was selected");

				// A channel button was clicked. These are the same three passes as toggleButton,
				// keyed on the clicked view instead of a channel number. The order matters: the
				// second pass disables unmapped channels and the third re-enables the clicked one.
				// For example, clicking chBtn[5] while channelMap[5] is 0 still leaves that button
				// checked and enabled.
				for (int i = 0; i < MAX_CHANNEL; i++) {
					if (v == chBtn[i]) {
						chBtn[i].setChecked(true);
						playScreen.changeChannel(i);
					} else {
						chBtn[i].setChecked(false);
					}
				}

				for (int i = 0; i < MAX_CHANNEL; i++) {
					if (mMultiView.deviceInfo.channelMap[i] == 1) {
						chBtn[i].setEnabled(true);
					} else {
						chBtn[i].setEnabled(false);
					}
				}

				for (int i = 0; i < MAX_CHANNEL; i++) {
					if (v == chBtn[i]) {
						chBtn[i].setEnabled(true);
						chBtn[i].setChecked(true);
					}
				}

				break;
			}

		}
	};

	/**
	 * Order matters: views are looked up first, then enabled from channelMap, then given
	 * listeners, and finally the active screen's channel is checked.
	 */
	public ChannelPanel(MultiView parent) {
		mMultiView = parent;

		findChannelPanelViewbyId();
		setViewItems();
		setListner();
		toggleBtnActiveScreen();
	}

	public MultiView getParent() {
		return mMultiView;
	}

	private void findChannelPanelViewbyId() {
		channelPanelScreen = (LinearLayout) mMultiView.findViewById(R.id.channel_panel);

		chPrevious = (Button) mMultiView.findViewById(R.id.btn_previous);
		chNext = (Button) mMultiView.findViewById(R.id.btn_next);
		chSequence = (ToggleButton) mMultiView.findViewById(R.id.btn_sequence);
		chPreviousPage = (Button) mMultiView.findViewById(R.id.btn_prepage);
		chNextPage = (Button) mMultiView.findViewById(R.id.btn_nextpage);

		// Sized to MAX_CHANNEL.
		chBtn = new ToggleButton[32];
		chBtn[0] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch1);
		chBtn[1] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch2);
		chBtn[2] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch3);
		chBtn[3] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch4);
		chBtn[4] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch5);
		chBtn[5] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch6);
		chBtn[6] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch7);
		chBtn[7] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch8);
		chBtn[8] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch9);
		chBtn[9] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch10);
		chBtn[10] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch11);
		chBtn[11] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch12);
		chBtn[12] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch13);
		chBtn[13] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch14);
		chBtn[14] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch15);
		chBtn[15] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch16);
		chBtn[16] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch17);
		chBtn[17] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch18);
		chBtn[18] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch19);
		chBtn[19] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch20);
		chBtn[20] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch21);
		chBtn[21] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch22);
		chBtn[22] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch23);
		chBtn[23] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch24);
		chBtn[24] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch25);
		chBtn[25] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch26);
		chBtn[26] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch27);
		chBtn[27] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch28);
		chBtn[28] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch29);
		chBtn[29] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch30);
		chBtn[30] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch31);
		chBtn[31] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch32);
	}

	/**
	 * Enables button i only when channelMap[i] is 1; any other value disables it.
	 */
	private void setViewItems() {
		for (int i = 0; i < MAX_CHANNEL; i++) {
			if (mMultiView.deviceInfo.channelMap[i] == 1) {
				chBtn[i].setEnabled(true);
			} else {
				chBtn[i].setEnabled(false);
			}
		}
	}

	private void setListner() {
		chPrevious.setOnClickListener(changeChannel);
		chNext.setOnClickListener(changeChannel);
		chSequence.setOnClickListener(autoChangeChannel);
		chPreviousPage.setOnClickListener(changeChannelList);
		chNextPage.setOnClickListener(changeChannelList);

		for (int i = 0; i < MAX_CHANNEL; i++) {
			chBtn[i].setOnClickListener(changeChannel);
		}
	}

	public void toggleBtnActiveScreen() {
		// Checks the button for the current channel of whichever screen
		// channelManager.activeScreen selects.
		PlayScreen playScreen = (getParent().channelManager.playScreen[getParent().channelManager.activeScreen]);
		toggleButton(playScreen.curChannel);
	}

	/**
	 * Checks only button ch and enables the others from channelMap. It then forces button ch
	 * enabled and checked, so the selection stays usable even on an unmapped channel. A ch outside
	 * 0–31 leaves every button unchecked.
	 */
	public void toggleButton(int ch) {
		for (int i = 0; i < MAX_CHANNEL; i++) {
			if (i == ch) {
				chBtn[i].setChecked(true);
			} else {
				chBtn[i].setChecked(false);
			}
		}

		for (int i = 0; i < MAX_CHANNEL; i++) {
			if (mMultiView.deviceInfo.channelMap[i] == 1) {
				chBtn[i].setEnabled(true);
			} else {
				chBtn[i].setEnabled(false);
			}
		}

		for (int i = 0; i < MAX_CHANNEL; i++) {
			if (i == ch) {
				chBtn[i].setEnabled(true);
				chBtn[i].setChecked(true);
			}
		}

	}

	/**
	 * Hides the whole panel layout; each button keeps its own visibility.
	 */
	public void hide() {
		isActive = false;
		channelPanelScreen.setVisibility(View.INVISIBLE);
	}

	/**
	 * Showing the panel always returns the strip to the first page, indices 0–15, whatever page
	 * was visible before it was hidden.
	 */
	public void show() {
		isActive = true;
		channelPanelScreen.setVisibility(View.VISIBLE);

		for (int i = 0; i < MAX_CHANNEL / 2; i++) {
			chBtn[i].setVisibility(VISIBLE);
		}
		for (int i = MAX_CHANNEL / 2; i < MAX_CHANNEL; i++) {
			chBtn[i].setVisibility(INVISIBLE);
		}
	}

	public boolean isActive() {
		return isActive;
	}
}
