/*
 * Lists stored devices with protocol 0 and opens, edits, adds or deletes them from the options and
 * context menus. fillData queries the database helper and hands the cursor to MyCursorAdapter,
 * which fills each row's name, model text, host:port line and icons. Viewing a device first checks
 * for a network, then copies its row into Intent extras for MultiView. Adding and editing open
 * DVREdit, and a successful delete reloads the list.
 */
package com.bosch.android.ap.mobilebosch;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlarel.android.net.NetUtils;

public class DVRList extends DeviceList {
	@Override
	protected void fillData() {

		// the list's last cursor is closed, so each reload leaves none behind
		closeDeviceCursor();
		// Protocol 0 matches the protocol value that DeviceEdit writes for every device it saves.
		m_DeviceCursor = m_DBHelper.getByProtocol(0);
		// The activity takes over the cursor's lifecycle: it deactivates, requeries and closes the
		// cursor along with its own stop, restart and destroy.
		startManagingCursor(m_DeviceCursor);

		// With autoRequery set to true, the adapter requeries its cursor when the underlying data
		// changes.
		MyCursorAdapter cursorAdapter = new MyCursorAdapter(this,
				m_DeviceCursor,  true);

		m_listView.setAdapter(cursorAdapter);

	}

	protected class MyCursorAdapter extends CursorAdapter {

		private LayoutInflater m_inflater;
		private int m_nameIdx;
		private int m_ipIdx;
		private int m_portIdx;
		private int m_modelIdx;
		private int m_mediaIdx;
		/**
		 * Model names by model number. The stored model value is used directly as an index, so it
		 * must lie within this array.
		 */
		private String[] device_model = m_res.getStringArray(R.array.dvr_model_array);

		@SuppressWarnings("deprecation")
		public MyCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			getIndex(c);			
			m_inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Column indexes are read once from the constructor's cursor, so every cursor bound later
		 * must have the same columns in the same positions.
		 */
		private void getIndex(Cursor c) {
			m_nameIdx = c.getColumnIndex("name");
			m_ipIdx = c.getColumnIndex("ip");
			m_portIdx = c.getColumnIndex("port");
			m_modelIdx = c.getColumnIndex("model");
			m_mediaIdx = c.getColumnIndex("media");			
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			// newView already inflates the row layout; this inflation is a fallback for a null
			// view.
			if (view == null) {
				view = m_inflater.inflate(R.layout.device_list, null);
			}
			
			ImageView imageDevType = (ImageView)view.findViewById(R.id.imageview_device_type);
			ImageView imageMediaType = (ImageView)view.findViewById(R.id.imageview_media_type);
			TextView textName = (TextView)view.findViewById(R.id.textview_name);
			TextView textDevModel = (TextView)view.findViewById(R.id.textview_model);
			TextView textInfo = (TextView)view.findViewById(R.id.textview_info);
			
			textName.setText(c.getString(m_nameIdx));
			textDevModel.setText(device_model[c.getInt(m_modelIdx)]);
			// Shown as host:port, with both parts taken as stored strings.
			textInfo.setText(c.getString(m_ipIdx)+":"+c.getString(m_portIdx));

			// Only media 1 shows the badge; 0 and any other value hide it.
			switch (c.getInt(m_mediaIdx)) {
			case 0:
				imageMediaType.setVisibility(View.INVISIBLE);
				break;
			case 1:
				imageMediaType.setVisibility(View.VISIBLE);
				imageMediaType.setImageResource(R.drawable.mjpeg);
				break;
			default:
				imageMediaType.setVisibility(View.INVISIBLE);
			}
			
			// Models 0, 1 and 2 have their own icons; any other model falls back to the model-0
			// icon.
			switch (c.getInt(m_modelIdx)) {
			case 0:
				imageDevType.setImageResource(R.drawable.bosch_2mosa);
				break;
			case 1:
				imageDevType.setImageResource(R.drawable.bosch_600bahu);
				break;
			case 2:
				imageDevType.setImageResource(R.drawable.bosch_4mosa);
				break;
			default:
				imageDevType.setImageResource(R.drawable.bosch_2mosa);
			}
			
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			// Inflated without a parent, so the inflater does not apply the layout params of the
			// row XML's root.
			return m_inflater.inflate(R.layout.device_list, null);
		}

	}
	
	private void showAbout() {
		Intent i = new Intent(DVRList.this, DvrViewerInfo.class);
		startActivity(i);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Add and edit both use request code 4097.
		case R.id.menu_add:
			Intent i = new Intent(DVRList.this, DVREdit.class);
			startActivityForResult(i, 4097);
			break;
		case R.id.menu_exit:
			finish();
			break;
		case R.id.menu_about:
			showAbout();
			break;
		default:
			// Items not handled here go to the base class, and its answer is returned.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		Intent i;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.context_view:
			// Viewing needs a network connection; without one, only a toast is shown.
			if (!NetUtils.checkNetworkStatus(this)) {
				Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_LONG).show();				
			} else {
				// The row is read by the context item's list id, copied into extras, and closed
				// before the viewer starts. Port is passed as a String, while protocol, model and
				// media are passed as ints.
				Cursor c = m_DBHelper.get(info.id);
				
				i = new Intent(this, MultiView.class);
				i.putExtra("name", c.getString(c.getColumnIndex("name")));
				i.putExtra("username", c.getString(c.getColumnIndex("username")));
				i.putExtra("password", c.getString(c.getColumnIndex("password")));
				i.putExtra("ip", c.getString(c.getColumnIndex("ip")));
				i.putExtra("port", c.getString(c.getColumnIndex("port")));
				i.putExtra("protocol", c.getInt(c.getColumnIndex("protocol")));
				i.putExtra("model", c.getInt(c.getColumnIndex("model")));
				i.putExtra("media", c.getInt(c.getColumnIndex("media")));
				c.close();
				
				startActivityForResult(i, 4098);
			}
			break;
		case R.id.context_edit:
			i = new Intent(this, DVREdit.class);
			i.putExtra("_id", info.id);
			startActivityForResult(i, 4097);
			break;
		case R.id.context_delete:
			// The list is reloaded only if the delete reports success.
			if (m_DBHelper.delete(info.id)) {
				fillData();
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}
}
