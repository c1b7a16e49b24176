/*
 * Sets up and drives the English keyboard on top of DefaultSoftKeyboard. createKeyboards fills the
 * keyboard table, setPreferences picks the key mode for each new field, and onKey turns key
 * presses into KeyboardEvent calls on mWnn. The key mode (letters, symbols or phone), m123On and
 * mShiftOn are shared state that changeKeyMode keeps in step, clearing shift on every mode change.
 * Text goes out through mWnn.onEvent, with raw key events as the fallback for backspace.
 */
package com.brarivan.en;

import android.content.SharedPreferences;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.brarivan.DefaultSoftKeyboard;
import com.brarivan.InputMethodBase;
import com.brarivan.KeyboardEvent;
import com.brarivan.LatinKeyboard;
import com.brarivan.R;

/**
 * The English soft keyboard: letters in three layouts, symbols and a phone keypad.
 */
public class DefaultSoftKeyboardEN extends DefaultSoftKeyboard {

	/** The letters layout of each keyboard type, by the layout setting */
	private static final int[] LETTER_LAYOUTS = { R.xml.qwerty_bb, R.xml.qwertz_bb, R.xml.azerty_bb };

	public DefaultSoftKeyboardEN(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	@Override
	protected void createKeyboards(InputMethodBase parent) {
		// This call runs first because the loop writes into mKeyboard's portrait arrays, which
		// must already exist.
		super.createKeyboards(parent);
		// One symbols, one shifted symbols and one phone keyboard serve all three layout types, so
		// a change to any of them shows under every layout.
		LatinKeyboard symbols = new LatinKeyboard(parent, R.xml.symbols_bb);
		LatinKeyboard symbolsShift = new LatinKeyboard(parent, R.xml.symbols_shift_bb);
		LatinKeyboard phone = new LatinKeyboard(parent, R.xml.keyboard_12key_phone);
		for (int type = QWERTY_LAYOUT; type <= AZERTY_LAYOUT; type++) {
			// Landscape uses the portrait keyboards.
			LatinKeyboard[][][] kbd = mKeyboard[LANG_EN][PORTRAIT][type];
			// The landscape slot points at the same array object as portrait, so every assignment
			// below lands in both orientations.
			mKeyboard[LANG_EN][LANDSCAPE][type] = kbd;
			// The letters keyboard serves both shift states; the view draws the shifted one.
			kbd[KEYBOARD_SHIFT_OFF][KEYMODE_EN_ALPHABET][0] = new LatinKeyboard(parent, LETTER_LAYOUTS[type]);
			kbd[KEYBOARD_SHIFT_ON][KEYMODE_EN_ALPHABET][0] = kbd[KEYBOARD_SHIFT_OFF][KEYMODE_EN_ALPHABET][0];
			kbd[KEYBOARD_SHIFT_OFF][KEYMODE_EN_NUMBER][0] = symbols;
			kbd[KEYBOARD_SHIFT_ON][KEYMODE_EN_NUMBER][0] = symbolsShift;
			kbd[KEYBOARD_SHIFT_OFF][KEYMODE_EN_PHONE][0] = phone;
			kbd[KEYBOARD_SHIFT_ON][KEYMODE_EN_PHONE][0] = phone;
		}
	}

	/**
	 * Reads the settings, then attaches the keyboard for the field: the phone keypad for a phone
	 * field, the letters otherwise, with ".com" and "@" keys in an e-mail address field.
	 */
	@Override
	public void setPreferences(SharedPreferences pref, EditorInfo editor) {
		super.setPreferences(pref, editor);
		setImeOptionState(editor.imeOptions);
		// Only the class and variation bits are compared. Flags such as TYPE_TEXT_FLAG_MULTI_LINE
		// therefore do not stop an e-mail address field from counting, while any other variation
		// does.
		mEmailField = (editor.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
				== (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Symbols and shift start off for each field, so a lock left from the previous field is
		// dropped.
		m123On = KEYBOARD_NUMBER_MODE_OFF;
		mShiftOn = KEYBOARD_SHIFT_OFF;
		mCurrentKeyMode = ((editor.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) ? KEYMODE_EN_PHONE
				: KEYMODE_EN_ALPHABET;
		changeKeyboard(getModeChangeKeyboard(mCurrentKeyMode));
		changeEmailKeys(mEmailField);
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		switch (primaryCode) {
		case KEYCODE_QWERTY_SHIFT:
			toggleShiftLock();
			break;
		case KEYCODE_QWERTY_TOGGLE_MODE:
			if (mCurrentKeyMode == KEYMODE_EN_ALPHABET) {
				changeKeyMode(KEYMODE_EN_NUMBER);
			} else {
				ChangeToAlphabetIfNeeded();
			}
			break;
		case KEYCODE_QWERTY_BACKSPACE:
			// If the engine does not consume the delete, a raw KEYCODE_DEL down and up is sent to
			// the field instead.
			if (!mWnn.onEvent(new KeyboardEvent(-268435442, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)))) {
				mWnn.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
			}
			break;
		case KEYCODE_QWERTY_ENTER:
			// Unlike backspace, an enter that the engine does not consume has no fallback.
			mWnn.onEvent(new KeyboardEvent(-268435442, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
			break;
		case KEYCODE_QWERTY_CLOSE:
			// closing runs before the window is asked to hide.
			closing();
			mWnn.requestHideSelf(0);
			break;
		default: {
			String text;
			// In an e-mail address field the '?' key (63) types ".com" and the ',' key (44) types
			// "@"; elsewhere they type themselves.
			if (mEmailField && primaryCode == 63) {
				text = ".com";
			} else if (mEmailField && primaryCode == 44) {
				text = "@";
			} else {
				// Any shift state other than off upper-cases, a locked shift included. The cast to
				// char keeps only the low 16 bits of the code.
				text = String.valueOf((char) ((mShiftOn == KEYBOARD_SHIFT_OFF) ? primaryCode : Character.toUpperCase(primaryCode)));
			}
			mWnn.onEvent(new KeyboardEvent(-268435450, text.toCharArray()));
			// Space sends a second event after its text; the character 0 gives that event's chars
			// a single U+0000.
			if (primaryCode == KEYCODE_SPACE) {
				mWnn.onEvent(new KeyboardEvent(-268435445, 0));
			}
			// A letter ends a one-shot shift; a locked shift stays.
			if (mShiftOn == KEYBOARD_SHIFT_ON && Character.isLetter(primaryCode)) {
				toggleShiftLock();
			}
			break;
		}
		}
	}

	/**
	 * Brings the letters back from the symbols or the phone keypad, unless the symbols are
	 * locked.
	 */
	public void ChangeToAlphabetIfNeeded() {
		// With the symbols locked a toggle does nothing here, and while the letters are shown this
		// method does nothing either.
		if (mCurrentKeyMode != KEYMODE_EN_ALPHABET && m123On != KEYBOARD_NUMBER_MODE_LOCKED) {
			changeKeyMode(KEYMODE_EN_ALPHABET);
		}
	}

	/**
	 * Brings back the keymode that was current before the last mode change.
	 */
	public void resetToPrevious() {
		// getPreviousKeyMode supplies the mode, and shift is cleared as on any other mode change.
		changeKeyMode(getPreviousKeyMode());
	}

	public void dismissPopupKeyboard() {
		// The view may not exist yet, so the call is skipped until it does.
		if (mKeyboardView != null) {
			mKeyboardView.handleBack();
		}
	}

	/**
	 * Changes the keymode with shift off, and sets up the new keyboard's keys.
	 */
	private void changeKeyMode(int keyMode) {
		// Only the number mode sets ON and every other mode clears m123On; this path never sets
		// the locked state.
		m123On = (keyMode == KEYMODE_EN_NUMBER) ? KEYBOARD_NUMBER_MODE_ON : KEYBOARD_NUMBER_MODE_OFF;
		mShiftOn = KEYBOARD_SHIFT_OFF;
		// The keyboard is switched before its icons and e-mail keys are set.
		changeToNavigationKeyboard(keyMode);
		ChangeKeyIconsBasedOnSkins();
		changeEmailKeys(mEmailField);
	}
}
