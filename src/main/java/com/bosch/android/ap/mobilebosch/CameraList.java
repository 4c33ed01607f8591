/*
 * Lists stored cameras and routes menu actions on them. fillData closes the previous cursor,
 * queries rows with protocol 1 and binds them through MyCursorAdapter, which shows the name, IP
 * and a model label for each row. The options menu opens CameraEdit to add a camera, exits, or
 * shows dialog 8193. The context menu opens MultiView with the row's fields, opens CameraEdit with
 * the row's _id, or deletes the row and refills the list.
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

public class CameraList extends DeviceList {
	@Override
	protected void fillData() {
		// protocol 1: camera; the list's last cursor is closed first
		closeDeviceCursor();
		m_DeviceCursor = m_DBHelper.getByProtocol(1);
		// startManagingCursor ties the cursor's lifecycle to this activity.
		startManagingCursor(m_DeviceCursor);
		
		MyCursorAdapter adapter = new MyCursorAdapter(this, m_DeviceCursor, true);
		m_listView.setAdapter(adapter);
	}
	
	protected class MyCursorAdapter extends CursorAdapter{
		private int m_nameIdx;
		private int m_ipIdx;
		private int m_modelIdx;
		/**
		 * The array is indexed by the model column, so each stored model value must fall within
		 * camera_model_array; model 0 shows its first entry.
		 */
		private String[] device_model = m_res.getStringArray(R.array.camera_model_array);
		private LayoutInflater m_inflater;
		
		public MyCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			// Column indices are read once from the constructor's cursor. This holds because
			// fillData builds a new adapter for each new cursor from the same query.
			getIndex(c);
			m_inflater = LayoutInflater.from( context);
		}
		
		private void getIndex(Cursor device){
			m_nameIdx = device.getColumnIndex("name");
			m_ipIdx = device.getColumnIndex("ip");
			m_modelIdx = device.getColumnIndex("model");
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (view == null)
				view = m_inflater.inflate(R.layout.device_list, null);
			
			ImageView devIcon = (ImageView)view.findViewById(R.id.imageview_device_type);
			TextView devName = (TextView)view.findViewById(R.id.textview_name);
			TextView devInfo = (TextView)view.findViewById(R.id.textview_info);
			TextView devType = (TextView)view.findViewById(R.id.textview_model);
			devName.setText(cursor.getString(m_nameIdx));
			devInfo.setText(cursor.getString(m_ipIdx));
			devType.setText(device_model[cursor.getInt(m_modelIdx)]);
			switch(cursor.getInt(m_modelIdx)){
			case 1:
				devIcon.setImageResource(R.drawable.bosch_2mosa);
				break;
			default:
				devIcon.setImageResource(R.drawable.bosch_2mosa);
				break;
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return m_inflater.inflate(R.layout.device_list, null);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_add:
				Intent intent = new Intent(this, CameraEdit.class);
				// Add and edit both use request code 4097.
				startActivityForResult(intent, 4097);
				break;
				
			case R.id.menu_exit:
				finish();
                break;
            
            case R.id.menu_about:
            	showDialog(8193);
            	break;
                
            default:
                //被放棄的Menu項目
                result = super.onOptionsItemSelected(item);
                break;
		}

		return result;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.context_view:
				// Only viewing needs a network connection; edit and delete work without one.
				if(!NetUtils.checkNetworkStatus(this)){
		    		Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_LONG).show();
		        }else{
		        	Cursor selCursor = m_DBHelper.get(itemInfo.id);
					Intent intent = new Intent(this, MultiView.class);
					intent.putExtra("name", selCursor.getString(selCursor.getColumnIndex("name")));
					intent.putExtra("username", selCursor.getString(selCursor.getColumnIndex("username")));
					intent.putExtra("password", selCursor.getString(selCursor.getColumnIndex("password")));
					intent.putExtra("ip", selCursor.getString(selCursor.getColumnIndex("ip")));
					// Port goes out as a String while protocol, model and media go out as ints, so
					// MultiView must read each with the matching getter.
					intent.putExtra("port", selCursor.getString(selCursor.getColumnIndex("port")));
					intent.putExtra("protocol", selCursor.getInt(selCursor.getColumnIndex("protocol")));
					intent.putExtra("model", selCursor.getInt(selCursor.getColumnIndex("model")));
					intent.putExtra("media", selCursor.getInt(selCursor.getColumnIndex("media")));
					// Closed before MultiView starts, since every value it needs has already been
					// copied into the extras.
					selCursor.close();
					startActivityForResult(intent, 4098);
		        }
				break;
			case R.id.context_edit:
				Intent intent = new Intent(this, CameraEdit.class);
				intent.putExtra("_id", itemInfo.id);
				startActivityForResult(intent, 4097);
				break;
			case R.id.context_delete:
				// The list is requeried only when the delete reports success; otherwise it stays
				// as shown.
				if(m_DBHelper.delete(itemInfo.id))
					fillData();
				break;
			default:
				//被放棄的Menu項目
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}
}
