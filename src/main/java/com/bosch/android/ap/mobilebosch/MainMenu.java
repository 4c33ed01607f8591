/*
 * Decides on launch whether to show a release-note dialog before opening the device list. onCreate
 * compares the version code saved in shared preferences with the installed package's version code.
 * If they differ it shows the dialog; otherwise it starts DVRList at once. Pressing OK in the
 * dialog stores the current code and then starts DVRList, so the note appears once per new
 * version.
 */
package com.bosch.android.ap.mobilebosch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.dorlarel.android.net.NetUtils;

public class MainMenu extends TabActivity {
	
	public static final String BoschDebug = "BoschDebug";
	protected static final int DIALOG_RELEASE_NOTE = 0x1001;
	
	public int nCurrentVersionCode = -1;
	public String nCurrentVersionName = null;
	
	public static final String PREFS_NAME = "MobileFocusPrefsFile";
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			nCurrentVersionCode = pinfo.versionCode;
			nCurrentVersionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // A missing network only raises a hint; startup goes on either way.
        if(NetUtils.checkNetworkStatus(this)==false)
        {
        	// Add no network alert hint
        	Toast.makeText(this, R.string.no_network_hint, Toast.LENGTH_LONG).show();
        }
        
        // obtain parameters
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // With no saved value the default is 1, so an install whose version code is 1 goes
        // straight to the list, while for example a saved 2 against an installed 3 shows the note.
        // The saved int is widened to float before the comparison.
        float nSavedVersion = settings.getInt("Version", 1);
		
		// check version
        if(nSavedVersion != nCurrentVersionCode) {
	        // show release note
        	showDialog(DIALOG_RELEASE_NOTE);
        } else {
        	Intent intent = new Intent(this, DVRList.class);        	
            startActivity(intent);
        }
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
		switch (id) {
		case DIALOG_RELEASE_NOTE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.alert_dialog_release_title)
					.setMessage(String.format(getResources().getString(R.string.alert_dialog_release_note), nCurrentVersionName))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						// Saving the version before starting DVRList is what keeps the note from
						// showing again on the next launch with the same version.
						public void onClick(DialogInterface dialog, int whichButton) {
							// Save app version number
							SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					        SharedPreferences.Editor editor = settings.edit();
					        // Save current version
					        editor.putInt("Version", nCurrentVersionCode);
					        // Commit the edits!
					        editor.commit();
							
							Intent intent = new Intent(MainMenu.this, DVRList.class);        	
				            startActivity(intent);
						}
					}).create();
			break;
		default:
			break;
		}
		return dialog;
    }
}
