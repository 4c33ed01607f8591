/*
 * Add-or-edit form for one device row. onCreate opens the database, builds the model spinner,
 * finds the fields and attaches listeners; when the launching Intent carries an "_id" extra, it
 * also fills the form from that row. The model spinner and media toggle share m_model and m_media,
 * and both listeners keep models 2 and 18 from having media enabled. Done writes through
 * updateData when m_rowId is set and insertData otherwise, then closes the form; Revert closes
 * without writing. The DBAdapter opened in onCreate is closed in onDestroy.
 */
package com.bosch.android.ap.mobilebosch;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dorlarel.android.database.DBAdapter;

public class DeviceEdit extends Activity {
	public static final int GONE = 8;
	protected static final String TAG = "ExampleVendor";
	protected DBAdapter m_DBHelper;	
	protected EditText m_editName;
	protected EditText m_editUsername;
	protected EditText m_editPassword;	
	protected EditText m_editIP;
	protected EditText m_editPort;	
	protected Spinner m_SpinnerModel;
	protected ToggleButton m_editMedia;
	protected Button m_editDone;
	protected Button m_editRevert;	

	protected Spinner m_editModel;
	/**
	 * Spinner position of the chosen model, set by getModel and saved as the model column.
	 */
	protected int m_model = 0;	
	/**
	 * 1 when the media toggle is on and 0 otherwise; saved as the media column.
	 */
	protected int m_media = 0;
	
	private int m_nameIdx;
	private int m_usernameIdx;
	private int m_passwordIdx;	
	private int m_ipIdx;
	private int m_portIdx;
	private int m_modelIdx;
	private int m_mediaIdx;

	private AdapterView.OnItemSelectedListener getModel = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			TextView tv = (TextView) selectedItemView;
            tv.setTextColor(Color.DKGRAY);
            tv.setTextSize(16);

			// For an ArrayAdapter the item id equals the position, so m_model is the index into
			// the model array.
			m_model = (int) id;
			
			// these models have no sub stream
			if (m_model == 2 || m_model == 18) {
				m_editMedia.setChecked(false);
				m_media = 0;
			}			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private View.OnClickListener getMedia = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Turning media on for model 2 or 18 is undone at once with a toast. Turning it on for
			// any other model shows a confirmation toast, and turning it off shows nothing.
			m_media = ((ToggleButton)v).isChecked()? 1 : 0;

			if (m_media == 1
					&& (m_model == 2 || m_model == 18)) {
				Toast.makeText(DeviceEdit.this, getString(R.string.msg_not_support_sub_stream), 1000).show();
				((ToggleButton)v).setChecked(false);
				m_media = 0;
			} else if (m_media == 1) {
				Toast.makeText(DeviceEdit.this, getString(R.string.msg_mobile_view_enable), 2000).show();
			}
			
		}
	};

	private boolean m_writeData = true;
	private View.OnClickListener doneEdit = new View.OnClickListener() {
	    public void onClick(View v) {
	    	m_writeData = true;
	    	if (m_writeData) {
				// The finish() below runs whether or not the write succeeds, so a form rejected by
				// checkData closes after its toast.
				if (m_rowId != null)
					updateData();
				else
					insertData();
	    	}
	    	
	    	finish();
	    }
	};

	private View.OnClickListener cancelEdit = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// Closes without touching the database.
	    	m_writeData = false;
	    	finish();
	    }
	};

	/**
	 * Null means the form adds a new device; showViews sets it from the "_id" extra.
	 */
	protected Long m_rowId = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the open() call in onCreate.
		m_DBHelper.close();		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The helper is opened before any view setup because showViews may read a row.
		m_DBHelper = new DBAdapter(this);
		m_DBHelper.open();
		setContentView(R.layout.device_edit);
		// Order matters: the spinner is created before findView and setListener, which use the
		// same edit_model view.
		createSpinnerModel();
		findView();
		setListener();
		showViews(savedInstanceState);
    }
    
	 protected void createSpinnerModel() {
       m_SpinnerModel = (Spinner) findViewById(R.id.edit_model);
       // Create an ArrayAdapter using the string array and a default spinner layout
       ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
               this, R.array.dvr_model_array, android.R.layout.simple_spinner_item);
       // Specify the layout to use when the list of choices appears
       adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       // Apply the adapter to the spinner
       m_SpinnerModel.setAdapter(adapter);
    }

 	protected void findView() {
		m_editName = (EditText) findViewById(R.id.edit_name);
		m_editUsername = (EditText) findViewById(R.id.edit_username);
		m_editPassword = (EditText) findViewById(R.id.edit_password);		
	    m_editIP = (EditText) findViewById(R.id.edit_ip);
	    m_editPort = (EditText) findViewById(R.id.edit_port);
	    // Same view as m_SpinnerModel, so a selection set through this field reaches the getModel
	    // listener.
	    m_editModel = (Spinner) findViewById(R.id.edit_model);
	    m_editMedia = (ToggleButton) findViewById(R.id.btn_media);
	    m_editDone = (Button) findViewById(R.id.edit_done);
	    m_editRevert = (Button) findViewById(R.id.edit_revert);
    }

    protected void setListener() {
        m_SpinnerModel.setOnItemSelectedListener(getModel);
        m_editMedia.setOnClickListener(getMedia);
        m_editDone.setOnClickListener(doneEdit);
        m_editRevert.setOnClickListener(cancelEdit);
	}

    protected void showViews(Bundle savedInstanceState) {

		// The Intent is read only while m_rowId is unset, so a value that is already set is kept.
		if (m_rowId == null) {
			Bundle extras = getIntent().getExtras(); 
			// Without an "_id" extra the form adds a new device.
			m_rowId = (extras != null && extras.containsKey("_id")) ? Long.valueOf(extras.getLong("_id")) : null;
		}

		if (m_rowId != null)
			populateFields();
    	
	}

    /**
     * Caches the column positions of the row cursor; it must run before the field reads in
     * populateFields.
     */
    private void getIndex(Cursor c) {

		m_nameIdx = c.getColumnIndex("name");
		m_usernameIdx = c.getColumnIndex("username");
		m_passwordIdx = c.getColumnIndex("password");		
		m_ipIdx = c.getColumnIndex("ip");
		m_portIdx = c.getColumnIndex("port");
		m_modelIdx = c.getColumnIndex("model");
		m_mediaIdx = c.getColumnIndex("media");
	}
    
	private void populateFields() {
        Cursor c = m_DBHelper.get(m_rowId);
   	    getIndex(c);
        // Closing the cursor is left to the activity lifecycle.
        startManagingCursor(c);        
        m_editName.setText(c.getString(m_nameIdx));
        m_editUsername.setText(c.getString(m_usernameIdx));
        m_editPassword.setText(c.getString(m_passwordIdx));        
        m_editIP.setText(c.getString(m_ipIdx));
        m_editPort.setText(c.getString(m_portIdx));
        // The stored model number is used directly as the spinner position.
        m_editModel.setSelection(c.getInt(m_modelIdx));
        m_media = c.getInt(m_mediaIdx);
        // Any non-zero media value turns the toggle on.
        if (m_media == 0) {  
        	m_editMedia.setChecked(false);
        } else {
        	m_editMedia.setChecked(true);
        }        
	}

    @Override
    protected void onPause() {
        super.onPause();
    }    
    
    protected long insertData() {
    	String name = null;
    	String username = null;
    	String password = null;
    	String ip = null;
    	// Port defaults to 80 when the field is empty or not a number. For example, "abc" gives 80
    	// and "8080" gives 8080, because parse errors are swallowed.
    	int port = 80;
		// Protocol is always 0, which is the protocol DVRList queries.
		int protocol = 0;
		int model = 0;
		int media = 0;
		// -1 is returned when nothing is inserted, whether because the IP is empty or because
		// checkData fails.
		long rowId = -1;
		
    	name = m_editName.getText().toString();
    	username = m_editUsername.getText().toString();
    	password = m_editPassword.getText().toString();
    	ip = m_editIP.getText().toString();
    	// An empty IP is caught here with its own toast, so checkData's IP check never fires
    	// during an insert.
    	if (m_editIP.getText().length() == 0) {
    		Toast.makeText(this, getString(R.string.ip_empty), Toast.LENGTH_LONG).show();
    	} else {    	    	
	    	if (m_editPort.getText().length() != 0)	    {		
				try {
					port = Integer.parseInt(m_editPort.getText().toString());
				} catch (Exception e) {}
			}
			
	    	model = m_model;
	    	media = m_media;
	    	// Models 8, 9 and 16 always save with media 1, and m_media is updated to match,
	    	// whatever the toggle shows.
	    	if (m_model == 8 || m_model == 9
	    			|| m_model == 16) {
	    		m_media = media = 1;
	    	}
	    	
	    	if (checkData(name, port))
	    	    rowId = m_DBHelper.insert(name, username, password, ip, port, 
					   protocol, model, media);
    	}
		return rowId;
    }

    /**
     * Returns false when the IP or name is empty or the update fails. The IP is written as
     * entered.
     */
    protected boolean updateData() {
    	String name = null;
    	String username = null;
    	String password = null;
    	String ip = null;
    	int port = 80;
		int protocol = 0;
		int model = 0;
		int media = 0;
		boolean rowId = false;		

    	name = m_editName.getText().toString();
    	username = m_editUsername.getText().toString();
    	password = m_editPassword.getText().toString();
    	ip = m_editIP.getText().toString();
    	// Unlike insertData, no IP check comes first here; checkData rejects an empty IP instead.
    	if (m_editPort.getText().length() != 0)	    {		
				try {
					port = Integer.parseInt(m_editPort.getText().toString());
				} catch (Exception e) {}
		}
    	model = m_model;
    	media = m_media;
    	if (m_model == 8 || m_model == 9
    			|| m_model == 16) {
    		m_media = media = 1;
    	}
		
    	// rowId holds the update's success flag and stays false when checkData blocks the write.
    	if (checkData(name, port))
			rowId = m_DBHelper.update(m_rowId.longValue(), name, username, password, ip, 
	    			port, protocol, model, media);
		return rowId;
    }

    /**
     * An empty IP or name shows its toast and blocks the write; the IP is checked first.
     */
    protected boolean checkData(String name, int port) {
    	boolean ret = true;
    	if (m_editIP.getText().length() == 0) {
    		Toast.makeText(this, getString(R.string.ip_empty), Toast.LENGTH_LONG).show();
    		// Returning here means that when both the IP and the name are empty, only the IP toast
    		// is shown.
    		return false;
    	}
    	if (name.length() == 0) {
    		Toast.makeText(this, getString(R.string.name_empty), 1000).show();
    		ret = false;
    	}
    	
    	return ret;
    }
    
}
