/*
 * Holds one segment's text, built from a String or a char array.
 */
package com.brarivan;

/**
 * A piece of the composing text.
 */
public class StrSegment {
	public String string;

	public StrSegment(String str) {
		this.string = str;
	}

	public StrSegment(char[] chars) {
		this.string = new String(chars);
	}
}
