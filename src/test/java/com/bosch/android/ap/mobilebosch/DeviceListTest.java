/*
 * Tests for the device lists and edit screens: MainMenu's start-up, DVRList and CameraList,
 * DVREdit and CameraEdit, the context menu and the network check before a live view opens. The
 * static helpers open DBAdapter directly to add and read rows, so tests can set up the database
 * and check what the screens saved. Protocol 0 rows show in DVRList and protocol 1 rows in
 * CameraList. Robolectric gives each test a new application, so the first row added in a test gets
 * id 1.
 */
package com.bosch.android.ap.mobilebosch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorlarel.android.database.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	private final Application app = RuntimeEnvironment.getApplication();

	static long addDevice(String name, String ip, int port, int protocol, int model, int media) {
		return addDevice(name, ip, port, protocol, model, media, "1234");
	}

	/**
	 * Each row is saved with user admin; a new adapter is opened and closed for each call, so the
	 * screens under test never share it.
	 */
	static long addDevice(String name, String ip, int port, int protocol, int model, int media, String password) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		long id = db.insert(name, "admin", password, ip, port, protocol, model, media);
		db.close();
		return id;
	}

	static String[] row(long id) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.get(id);
		// Returns null for a missing id. From the assertions, the five values are name, IP, port,
		// model and protocol, in that order.
		String[] r = c.getCount() == 0 ? null : new String[] { c.getString(1), c.getString(4), c.getString(5), c.getString(6), c.getString(7) };
		db.close();
		return r;
	}

	static int count(int protocol) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		// Counts the rows of one protocol: 0 for DVRs, 1 for cameras.
		int n = db.getByProtocol(protocol).getCount();
		db.close();
		return n;
	}

	/** Shows a long-pressed row's context menu and picks the item, as the list hands it over. */
	static void contextItem(DeviceList list, int itemId, int position) {
		ListView lv = list.findViewById(R.id.dev_list);
		View rowView = lv.getChildAt(position);
		// Builds the menu info a long press on that row would give, with the adapter's id for the
		// position, which the list uses to find its database row.
		ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(rowView, position, lv.getItemIdAtPosition(position));
		// The item is overridden so that getMenuInfo returns the row info built above.
		list.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the editor from the intent and types into it; nothing is saved until a button is
	 * pressed.
	 */
	private DVREdit edit(Intent intent, String name, String ip, String port) {
		DVREdit e = Robolectric.buildActivity(DVREdit.class, intent).setup().get();
		((EditText) e.findViewById(R.id.edit_name)).setText(name);
		((EditText) e.findViewById(R.id.edit_ip)).setText(ip);
		((EditText) e.findViewById(R.id.edit_port)).setText(port);
		return e;
	}

	@Test
	public void startOpensDvrListWhenVersionIsSaved() {
		// No Version is stored at the start of this test, and MainMenu shows no dialog and goes
		// straight to DVRList.
		MainMenu m = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(DVRList.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startShowsReleaseNoteThenSavesVersion() {
		// Version 0 is stored before MainMenu starts, so MainMenu shows the release note first.
		app.getSharedPreferences(MainMenu.PREFS_NAME, 0).edit().putInt("Version", 0).commit();
		MainMenu m = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Nothing is started while the note is open.
		assertNull(shadowOf(m).getNextStartedActivity());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("1.0"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's work is queued on the main looper, so the looper is run before the saved
		// version and the started activity are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, app.getSharedPreferences(MainMenu.PREFS_NAME, 0).getInt("Version", -1));
		assertEquals(DVRList.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dvrListShowsOnlyDvrRows() {
		DVRList empty = Robolectric.buildActivity(DVRList.class).setup().get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_list).getVisibility());

		// One DVR row of protocol 0 and one camera row of protocol 1; DVRList must show only the
		// first.
		addDevice("Shop", "10.0.0.5", 8080, 0, 1, 1);
		addDevice("Cam", "10.0.0.6", 80, 1, 3, 0);
		DVRList list = Robolectric.buildActivity(DVRList.class).setup().get();
		ListView lv = list.findViewById(R.id.dev_list);
		assertEquals(1, lv.getAdapter().getCount());
		View r = lv.getAdapter().getView(0, null, lv);
		assertEquals("Shop", text(r, R.id.textview_name));
		// Model 1 shows as DVR 8 Channel.
		assertEquals("DVR 8 Channel", text(r, R.id.textview_model));
		assertEquals("10.0.0.5:8080", text(r, R.id.textview_info));
		// Media 1 makes the media-type icon visible.
		assertEquals(View.VISIBLE, r.findViewById(R.id.imageview_media_type).getVisibility());
		assertEquals(R.drawable.bosch_600bahu, shadowOf(((android.widget.ImageView) r.findViewById(R.id.imageview_device_type)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, list.findViewById(R.id.empty_list).getVisibility());
	}

	@Test
	public void addFromMenuInsertsDvr() {
		DVRList list = Robolectric.buildActivity(DVRList.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.menu_add);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(DVREdit.class.getName(), next.getComponent().getClassName());
		// A port of abc is not a number, and the saved row has port 80, model 0 and protocol 0.
		DVREdit e = edit(next, "Office", "192.0.2.7", "abc");
		e.findViewById(R.id.edit_done).performClick();
		assertTrue(e.isFinishing());
		assertArrayEquals(new String[] { "Office", "192.0.2.7", "80", "0", "0" }, row(1));
	}

	@Test
	public void addRejectsEmptyIpOrName() {
		edit(new Intent(), "NoIp", "", "81").findViewById(R.id.edit_done).performClick();
		// With an empty IP the IP message shows, even though a name is given.
		assertEquals(app.getString(R.string.ip_empty), ShadowToast.getTextOfLatestToast());
		edit(new Intent(), "", "192.0.2.8", "").findViewById(R.id.edit_done).performClick();
		// The name message shows here too, although the port is also empty.
		assertEquals(app.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		// Neither rejected entry was saved.
		assertEquals(0, count(0));
		edit(new Intent(), "Blank", "192.0.2.9", "").findViewById(R.id.edit_done).performClick();
		// An empty port is saved as 80 when name and IP are given; this is the first row saved, so
		// its id is 1.
		assertEquals("80", row(1)[2]);
	}

	@Test
	public void editFromContextMenuUpdatesAndRevertKeeps() {
		long id = addDevice("Old", "192.0.2.1", 81, 0, 2, 0);
		DVRList list = Robolectric.buildActivity(DVRList.class).setup().get();
		contextItem(list, R.id.context_edit, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		// The edit intent carries the row's database id under _id.
		assertEquals(id, next.getLongExtra("_id", -1));
		DVREdit e = Robolectric.buildActivity(DVREdit.class, next).setup().get();
		assertEquals("192.0.2.1", ((EditText) e.findViewById(R.id.edit_ip)).getText().toString());
		((EditText) e.findViewById(R.id.edit_name)).setText("New");
		// Revert leaves the stored row as it was, though the name field had been changed.
		e.findViewById(R.id.edit_revert).performClick();
		assertEquals("Old", row(id)[0]);
		// A new editor from the same intent shows the stored values again; only the name is
		// changed before Done.
		e = Robolectric.buildActivity(DVREdit.class, next).setup().get();
		((EditText) e.findViewById(R.id.edit_name)).setText("New");
		e.findViewById(R.id.edit_done).performClick();
		assertArrayEquals(new String[] { "New", "192.0.2.1", "81", "2", "0" }, row(id));
	}

	@Test
	public void deleteFromContextMenuRefreshesList() {
		long id = addDevice("Gone", "192.0.2.2", 80, 0, 0, 0);
		DVRList list = Robolectric.buildActivity(DVRList.class).setup().get();
		contextItem(list, R.id.context_delete, 0);
		assertNull(row(id));
		// The list refreshes after the delete, so the adapter no longer holds the row.
		assertEquals(0, ((ListView) list.findViewById(R.id.dev_list)).getAdapter().getCount());
	}

	@Test
	public void aboutFromBothLists() {
		DVRList list = Robolectric.buildActivity(DVRList.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.menu_about);
		// DVRList opens a separate activity for About, while CameraList shows a dialog holding the
		// version.
		assertEquals(DvrViewerInfo.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		CameraList cams = Robolectric.buildActivity(CameraList.class).setup().get();
		shadowOf(cams).clickMenuItem(R.id.menu_about);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.0"));
	}

	@Test
	public void cameraAddEditDelete() {
		CameraList cams = Robolectric.buildActivity(CameraList.class).setup().get();
		shadowOf(cams).clickMenuItem(R.id.menu_add);
		Intent next = shadowOf(cams).getNextStartedActivity();
		CameraEdit e = Robolectric.buildActivity(CameraEdit.class, next).setup().get();
		((EditText) e.findViewById(R.id.edit_name)).setText("Gate");
		((EditText) e.findViewById(R.id.edit_ip)).setText("192.0.2.3");
		e.findViewById(R.id.edit_done).performClick();
		// A new camera is saved with port 80, model 0 and protocol 1.
		assertArrayEquals(new String[] { "Gate", "192.0.2.3", "80", "0", "1" }, row(1));

		// A new list is built so that it shows the saved row.
		cams = Robolectric.buildActivity(CameraList.class).setup().get();
		ListView lv = cams.findViewById(R.id.dev_list);
		assertEquals("PSIA Camera 1", text(lv.getAdapter().getView(0, null, lv), R.id.textview_model));
		contextItem(cams, R.id.context_edit, 0);
		e = Robolectric.buildActivity(CameraEdit.class, shadowOf(cams).getNextStartedActivity()).setup().get();
		((EditText) e.findViewById(R.id.edit_port)).setText("8081");
		e.findViewById(R.id.edit_done).performClick();
		assertEquals("8081", row(1)[2]);
		// Editing only the port keeps the row a camera, with protocol 1.
		assertEquals("1", row(1)[4]);

		contextItem(cams, R.id.context_delete, 0);
		assertEquals(0, count(1));
	}

	@Test
	public void noNetworkShowsToastAndStartsNothing() {
		addDevice("Far", "192.0.2.4", 80, 0, 0, 0);
		DVRList list = Robolectric.buildActivity(DVRList.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		ListView lv = list.findViewById(R.id.dev_list);
		shadowOf(lv).performItemClick(0);
		// A plain click on the row checks the network and shows a toast.
		assertEquals(app.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
		contextItem(list, R.id.context_view, 0);
		// The context-menu View item makes the same check and starts nothing.
		assertNull(shadowOf(list).getNextStartedActivity());

		// a wifi-only device has no mobile network at all
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The mobile entry is null rather than disconnected. The click still opens MultiView, so
		// the network check accepts a missing mobile network when wifi is connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(lv).performItemClick(0);
		assertEquals(MultiView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
