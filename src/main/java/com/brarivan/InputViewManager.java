package com.brarivan;

import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;

/**
 * The interface for an input-type manager.  In standard Android input,
 * there are regular "soft" keyboards, and there are candidate-selection ones.
 * This provides an interface so that those types can be more easily dealt with.
 * 
 *
 */
public interface InputViewManager {
	
	/**
	 * Receives both the shared preferences and the EditorInfo of the field about to be edited.
	 */
	public void setPreferences( SharedPreferences prefs, EditorInfo info );
	public View initView( InputMethodBase input, int keyW, int keyH );
	public void onUpdateState( InputMethodBase input );
	public View getCurrentView();
	public void closing();
	public void onDestroy();

}
