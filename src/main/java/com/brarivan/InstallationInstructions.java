/*
 * Shows the keyboard's setup instructions and picks the layout by platform version. On Honeycomb
 * and later, a button opens the system input method picker. On every version, a second button
 * opens a settings screen: the language settings activity directly on Honeycomb or earlier, and
 * the input method settings otherwise. Missing activities are caught and printed, so the screen
 * stays open.
 */
package com.brarivan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

/**
 * Installation instructions screen, with buttons that open the
 * input method picker and the input method settings.
 * 
 *
 */

public class InstallationInstructions extends Activity {

	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {	
			setContentView( R.layout.installation_text );
		}
		else {
			setContentView( R.layout.installation_text_new );
	
			// This button is wired only in this branch, where the newer layout is in use.
			Button buttonSetDefault = findViewById(R.id.setasdefault);
			buttonSetDefault.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					try {
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (mgr != null) {
							mgr.showInputMethodPicker();
						}					
					}
					catch( ActivityNotFoundException e ) {
						e.printStackTrace();
					}
				}
			});
		}
        
        // This runs for both layouts, so each must contain this id. Otherwise findViewById returns
        // null and setting the listener throws.
        Button buttonSetLanguage = findViewById(R.id.setpreference);
        buttonSetLanguage.setOnClickListener( new View.OnClickListener() {
    			public void onClick(View v) {
    				try {
    					// This check uses <= while the layout check uses <, so on Honeycomb itself
    					// the newer layout is shown but this branch opens language settings
    					// directly.
    					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
    						// Open the language settings screen directly:
    						Intent intent = new Intent();
    						intent.setAction( Intent.ACTION_MAIN );
    						// This names an explicit system settings activity. If the device lacks
    						// it, startActivity throws ActivityNotFoundException, which is caught
    						// below.
    						ComponentName com = new ComponentName( "com.android.settings","com.android.settings.LanguageSettings");
    						intent.setComponent(com);

    						InstallationInstructions.this.startActivity(intent);
    					}
    					else {
    			    		Intent languageIntent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
    			    		InstallationInstructions.this.startActivity(languageIntent);
    					}

    				}
    				catch( ActivityNotFoundException e ) {
    					e.printStackTrace();
    				}
    			}
    	} );
	}
}
