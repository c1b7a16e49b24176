package com.brarivan;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The actual activity class for the preference window, which simply creates
 * an instance of the keyboard engine (so all the settings are readable; this
 * is kind of a hack, I know) and then shows the preference options.
 * 
 *
 */
public final class KeyboardPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We need a keyboard in order to set preferences; and for
		// consistency sake it might as well be this one:
		if( KeyboardEN.getInstance() == null )
		{
			// The new instance is not kept here; the null check stops a second one being made when
			// one already exists.
			new KeyboardEN( this );
		}
		// This runs after the keyboard check, so an engine exists before the preference screen is
		// built.
		addPreferencesFromResource(R.xml.keyboard_pref);
	}
}
