/*
 * Builds a Keyboard from an xml layout and keeps the key whose first code is KEYCODE_QWERTY_ENTER.
 * Keyboard's own parsing hands every key to createKeyFromXml while the constructor runs.
 * setImeOptions later rewrites that key's label or icon from the field's imeOptions.
 */
package com.brarivan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

/**
 * A keyboard loaded from an xml layout whose enter key follows the field's action.
 */
public class LatinKeyboard extends Keyboard {

	/**
	 * This field is set while super's constructor runs. Giving it an initializer would reset it
	 * once super() returns.
	 */
	private Key mEnterKey;

	public LatinKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		Key key = super.createKeyFromXml(res, parent, x, y, parser);
		if (key.codes[0] == DefaultSoftKeyboard.KEYCODE_QWERTY_ENTER) {
			// If the layout has more than one such key, the last one parsed is kept.
			mEnterKey = key;
		}
		return key;
	}

	/**
	 * Sets the enter key for the field's action: a label for Go, Next and Send, the search icon
	 * for Search, the enter icon otherwise.
	 * 
	 * @param res the resources that hold the labels and icons
	 * @param options the field's imeOptions
	 * @param skin the keyboard skin; only the default skin 0 exists
	 */
	public void setImeOptions(Resources res, int options, int skin) {
		// A layout with no enter key is left untouched.
		if (mEnterKey == null) {
			return;
		}
		// All three are cleared first, so the look set for an earlier field's action does not stay
		// on a keyboard object that is reused.
		mEnterKey.icon = null;
		mEnterKey.iconPreview = null;
		mEnterKey.label = null;
		// Keeping IME_FLAG_NO_ENTER_ACTION in the mask means a flagged field never matches an
		// action case. For example, IME_ACTION_GO | IME_FLAG_NO_ENTER_ACTION reaches the default
		// and gets the enter icon.
		switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
		case EditorInfo.IME_ACTION_GO:
			mEnterKey.label = res.getText(R.string.label_go_key);
			break;
		case EditorInfo.IME_ACTION_NEXT:
			mEnterKey.label = res.getText(R.string.label_next_key);
			break;
		case EditorInfo.IME_ACTION_SEND:
			mEnterKey.label = res.getText(R.string.label_send_key);
			break;
		case EditorInfo.IME_ACTION_SEARCH:
			mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_search);
			break;
		default:
			mEnterKey.icon = res.getDrawable(R.drawable.key_qwerty_enter);
			break;
		}
	}
}
