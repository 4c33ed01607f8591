package com.bosch.android.ap.mobilebosch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dorlarel.android.database.DBAdapter;
import com.dorlarel.android.net.NetUtils;

/**
 * Lists the saved devices and opens the live view for the one that is clicked.
 */
public class DeviceList extends Activity {
	// UI component
	protected ListView m_listView;
	protected DBAdapter m_DBHelper;
	protected Cursor m_DeviceCursor;
	/**
	 * Static, and refreshed on every onCreate.
	 */
	protected static Resources m_res;

	// Activity constant
	protected static final int ACTIVITY_EDIT = 0x1001;
	protected static final int ACTIVITY_LIVEVIEW = 0x1002;

	// Dialog constant
	protected static final int DIALOG_ABOUT_INFO = 0x2001;
	protected static final String TAG = "Dorlarel";

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database is closed before the process is killed, because nothing after killProcess
		// is expected to run.
		m_DBHelper.close();
		// Ends the whole process, not just this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		return;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// open database object
		m_DBHelper = new DBAdapter(this);
		m_DBHelper.open();
		m_res = getResources();

		findView();
		setView();
		setListener();
		fillData();

	}

	/**
	 * Find all used components on this screen
	 */
	private void findView() {
		m_listView = (ListView) findViewById(R.id.dev_list);
	}

	/**
	 * Set the initial view of each component
	 */
	private void setView() {
		// set empty list view
		m_listView.setEmptyView(findViewById(R.id.empty_list));
		// register this list view for context menus
		registerForContextMenu(m_listView);
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning child activity reloads the list, whatever the request or result code.
		fillData();
	}

	/**
	 * Fill profile data to the UI for user to see
	 */
	protected void fillData() {
		// Each call makes a new cursor, after closing the last one. startManagingCursor ties that
		// cursor to this activity's lifecycle.
		closeDeviceCursor();
		m_DeviceCursor = m_DBHelper.getAll();
		startManagingCursor(m_DeviceCursor);
		// The adapter constructor does not pass autoRequery on.
		MyCursorAdapter adapter = new MyCursorAdapter(this, m_DeviceCursor, true);
		m_listView.setAdapter(adapter);
	}

	/** Stops managing and closes the list's cursor, if there is one. */
	protected void closeDeviceCursor() {
		if (m_DeviceCursor != null) {
			stopManagingCursor(m_DeviceCursor);
			m_DeviceCursor.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.device_list_menu, menu);

		return true;
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled.
		return true;
	}

	// Long Click Menu
	/**
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 *      android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Any other kind of menuInfo is logged and no menu is shown.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		// A CursorAdapter returns its cursor moved to the requested row.
		Cursor cursor = (Cursor) m_listView.getAdapter().getItem(info.position);
		if (cursor == null) {
			// For some reason the requested item isn't available, do nothing
			return;
		}

		// The header shows the device's name column.
		menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("name")));

		super.onCreateContextMenu(menu, v, menuInfo);
		// Inflate context menu from XML resource
		getMenuInflater().inflate(R.menu.device_list_context_menu, menu);
	}

	/**
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every item is reported as handled.
		return true;
	}

	/**
	 * Provide mapping between database record and UI components
	 */
	protected class MyCursorAdapter extends CursorAdapter {

		/**
		 * @param context
		 * @param c
		 * @param autoRequery
		 */
		public MyCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c);
		}

		/**
		 * @see android.widget.CursorAdapter#bindView(android.view.View,
		 *      android.content.Context, android.database.Cursor)
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		}

		/**
		 * @see android.widget.CursorAdapter#newView(android.content.Context,
		 *      android.database.Cursor, android.view.ViewGroup)
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}

	}

	/**
	 * Implement on click behavior
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Without a network only a hint is shown and nothing is launched.
			if (NetUtils.checkNetworkStatus(DeviceList.this) == false) { // Show hint when there is no network connection
				Toast.makeText(DeviceList.this, R.string.no_network_connection, Toast.LENGTH_LONG).show();
			} else {

				Intent intent = new Intent(DeviceList.this, DeviceEdit.class);

				Cursor cursor;
				// The row is looked up by database id, not by list position.
				cursor = m_DBHelper.get(id);
				// start the live view with the selected device's settings
				intent = new Intent(DeviceList.this, MultiView.class);
				// These keys and types must match what DeviceInfo.getGivenParams reads.
				intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
				intent.putExtra("username", cursor.getString(cursor.getColumnIndex("username")));
				intent.putExtra("password", cursor.getString(cursor.getColumnIndex("password")));
				intent.putExtra("ip", cursor.getString(cursor.getColumnIndex("ip")));
				intent.putExtra("port", cursor.getString(cursor.getColumnIndex("port")));
				intent.putExtra("protocol", cursor.getInt(cursor.getColumnIndex("protocol")));
				intent.putExtra("model", cursor.getInt(cursor.getColumnIndex("model")));
				intent.putExtra("media", cursor.getInt(cursor.getColumnIndex("media")));
				cursor.close();
				// Returning from the live view triggers onActivityResult, which reloads the list.
				DeviceList.this.startActivityForResult(intent, ACTIVITY_LIVEVIEW);
			}
		}
	};

	/**
	 * Setup component listener
	 */
	private void setListener() {
		m_listView.setOnItemClickListener(itemClick);
	}

	/**
	 * Create custom dialog
	 * 
	 * @param int
	 * @return Dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT_INFO:
			PackageInfo pinfo = null;
			try {
				// Flag 0 asks only for basic package info, which includes versionName.
				pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.alert_dialog_title)
					.setMessage(String.format(getResources().getString(R.string.alert_dialog_info_details), pinfo.versionName))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();

			break;
		default:
			break;
		}
		// Ids other than DIALOG_ABOUT_INFO get null.
		return dialog;
	}

}
