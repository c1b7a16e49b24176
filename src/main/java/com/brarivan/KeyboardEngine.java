package com.brarivan;

import android.content.SharedPreferences;

/**
 * This is the interface for a keyboard engine; that is, the code that
 * implements the core behavior of a keyboard (ie: assigning keys to letters,
 * or allowing for drawing, speech input, etc).
 * 
 *
 */
public interface KeyboardEngine {
	
	public void setPreferences( SharedPreferences pref );
	public void init();

	public void breakSequence();
	public void close();
	
}
