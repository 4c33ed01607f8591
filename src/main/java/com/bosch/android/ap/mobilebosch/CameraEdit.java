/*
 * Camera form built on DeviceEdit: it opens the DBAdapter, fills the model spinner from the camera
 * model list, and saves the entered fields as a row with protocol 1. insertData adds a new row and
 * returns its id, or -1 when nothing was written. updateData rewrites the row m_rowId and returns
 * whether that succeeded. Both take model and media from the inherited m_model and m_media rather
 * than reading the spinner here.
 */
package com.bosch.android.ap.mobilebosch;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorlarel.android.database.DBAdapter;

public class CameraEdit extends DeviceEdit {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened before the views are set up, so it is ready for any later insert or update.
		m_DBHelper = new DBAdapter(this);
		m_DBHelper.open();
		
		setContentView(R.layout.device_edit);
		createSpinnerModel();
		findView();
		setListener();
        showViews(savedInstanceState);
	}
	
	@Override
	protected void createSpinnerModel() {
		m_SpinnerModel = (Spinner)findViewById(R.id.edit_model);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.camera_model_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_SpinnerModel.setAdapter(adapter);
	}
	
	@Override
	protected long insertData() {
		// Stays -1 when the IP is empty or when checkData rejects the name and port.
		long returnId = -1;
		String name = this.m_editName.getText().toString();
		String username = this.m_editUsername.getText().toString();
		String password = this.m_editPassword.getText().toString();
		String ip = this.m_editIP.getText().toString();
		if(m_editIP.getText().length() == 0){
			Toast.makeText(this, getString(R.string.ip_empty), Toast.LENGTH_LONG).show();
		} else {
			// Port falls back to 80: an empty field keeps 80, "8080" gives 8080, and "80a" throws
			// NumberFormatException, which is caught and leaves 80.
			int port = 80;
			if (m_editPort.getText().length() != 0) {
				try {
					port = Integer.parseInt(m_editPort.getText().toString());
				} catch (Exception e) {
					//Port 預設值
					port = 80;
				}
			}
			int model = m_model;
			int media = m_media;
			if (checkData(name ,port)) {
				// protocol 1: camera
				returnId = m_DBHelper.insert(name, username, password,
						ip, port, 1, model, media);
			}
		}
		
		return returnId;
	}

	@Override
	protected boolean updateData() {
		boolean result = false;
		String name = this.m_editName.getText().toString();
		String username = this.m_editUsername.getText().toString();
		String password = this.m_editPassword.getText().toString();
		String ip = this.m_editIP.getText().toString();
		// Same port defaulting as insertData; checkData refuses an empty IP.
		int port = 80;
		if (m_editPort.getText().length() != 0) {
			try {
				port = Integer.parseInt(m_editPort.getText().toString());
			} catch (Exception e) {
				//Port 預設值
				port = 80;
			}
		}
		int model = m_model;
		int media = m_media;
		if (checkData(name ,port)) {
			result = m_DBHelper.update(this.m_rowId, name, username, password,
				ip, port, 1, model, media);
		}
		return result;
	}
}
