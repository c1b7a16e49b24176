/*
 * Carries one keyboard event: each constructor fills code plus either chars or keyEvent, leaving
 * the other null and cursorChange false.
 */
package com.brarivan;

import android.view.KeyEvent;

/**
 * An event that the keyboard hands to InputMethodBase.onEvent: a raw event code with the
 * characters or the KeyEvent that go with it.
 */
public class KeyboardEvent {
	public int code;
	public char[] chars;
	public KeyEvent keyEvent;
	public boolean cursorChange;

	/**
	 * @param code the event code
	 * @param character the character that goes with it, 0 for none
	 */
	public KeyboardEvent(int code, int character) {
		this.code = code;
		// Character.toChars returns a one- or two-char array; 0 yields one U+0000 char rather than
		// an empty array, and an invalid code point throws IllegalArgumentException.
		this.chars = Character.toChars(character);
	}

	public KeyboardEvent(int code, char[] chars) {
		this.code = code;
		this.chars = chars;
	}

	public KeyboardEvent(int code, KeyEvent keyEvent) {
		this.code = code;
		this.keyEvent = keyEvent;
	}
}
