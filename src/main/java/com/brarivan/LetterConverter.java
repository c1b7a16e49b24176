package com.brarivan;

import android.content.SharedPreferences;

/**
 * Interface class for a converter.  A converter takes the input (which might contain both
 * key(s) and later letter(s)) and converts, based on some sort of rule, to make the output
 * entered into the composing text box.
 * 
 *
 */

public interface LetterConverter {
	
	/**
	 * Set preferences for the converter
	 * @param pref The preferences from the keyboard engine.
	 */
	public void setPreferences( SharedPreferences pref );
	
	/**
	 * Based on the current key input, attempt to use a converter to adjust the 
	 * composing text.
	 * 
	 * @param composing_text The composing text in question.  Both the current string 
	 * (which might contain more than one letter, if RunOnLetters is supported), and
	 * the composing text array (which might contain key strings) can be directly
	 * updated from this routine.
	 * 
	 * @return True if the text (or array of key input) was changed using a standard 
	 * converter routine. 
	 */
	public boolean convert( ComposingText composing_text );

}
