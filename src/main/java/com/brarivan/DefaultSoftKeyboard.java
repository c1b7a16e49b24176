/*
 * Runs an on-screen keyboard for an input method. It keeps a six-dimensional table of
 * LatinKeyboard layouts, indexed by language, orientation, keyboard type, shift state, key mode
 * and whether composing text exists, and shows one entry at a time through changeKeyboard whenever
 * shift, mode, type or input state changes. initView must run before the other methods, because it
 * stores the parent service, inflates the KeyboardView and the main and sub views, and allocates
 * the table. Long presses use the inherited CountDownTimer: onPress starts it and records tap
 * times to detect double taps within 650 ms, onRelease cancels it, and onFinish acts only if a key
 * is still held when the countdown ends. Helper methods rewrite the labels, icons and sticky flags
 * of keys on the keyboard currently shown.
 */
package com.brarivan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.List;

/**
 * Extends CountDownTimer so that start, cancel and onFinish can serve as long-press detection for
 * keys; the constructor arguments set how long a key must be held.
 */
public class DefaultSoftKeyboard extends CountDownTimer implements InputViewManager,
		KeyboardView.OnKeyboardActionListener {

	/**
	 * Orientation values, used as the second index of mKeyboard.
	 */
	public final static int LANDSCAPE = 1;
	public final static int PORTRAIT = 0;

	public final static int QWERTY_LAYOUT = 0;
	public final static int QWERTZ_LAYOUT = 1;
	public final static int AZERTY_LAYOUT = 2;
	/**
	 * changeKeyboardType accepts only these two types; both fit the third table dimension, which
	 * has size 5.
	 */
	public final static int KEYBOARD_QWERTY = 3;
	public final static int KEYBOARD_12KEY = 4;

	/**
	 * Negative codes for special keys, matched against codes[0] of each key on the displayed
	 * keyboard.
	 */
	public final static int KEYCODE_QWERTY_SHIFT = -1;
	public final static int KEYCODE_QWERTY_ENTER = -101;
	public final static int KEYCODE_QWERTY_BACKSPACE = -100;
	public final static int KEYCODE_QWERTY_ALT = -103;
	public final static int KEYCODE_QWERTY_CLOSE = -105;
	public final static int KEYCODE_QWERTY_HAN_NUM = -112;
	public final static int KEYCODE_QWERTY_HAN_ALPHA = -113;
	public final static int KEYCODE_QWERTY_TOGGLE_MODE = -114;
	public final static int KEYCODE_QWERTY_KBD = -104;
	public final static int KEYCODE_PHONE_ALTERNATIVE = -310;
	public final static int KEYCODE_PHONE_ALTERNATIVE_ENTERCODE = -216;
	public final static int KEYCODE_QWERTY_COM = -250;
	public final static int KEYCODE_SPACE = 32;

	/**
	 * Shift states held in mShiftOn and used as the fourth table index. That dimension has size 2,
	 * so a lookup while the state is KEYBOARD_SHIFT_LOCKED falls outside it and the getters return
	 * null.
	 */
	public final static int KEYBOARD_SHIFT_OFF = 0;
	public final static int KEYBOARD_SHIFT_ON = 1;
	public final static int KEYBOARD_SHIFT_LOCKED = 2;

	/**
	 * States of the number/symbol toggle, held in m123On.
	 */
	public final static int KEYBOARD_NUMBER_MODE_OFF = 0;
	public final static int KEYBOARD_NUMBER_MODE_ON = 1;
	public final static int KEYBOARD_NUMBER_MODE_LOCKED = 2;

	/**
	 * Key modes, used as the fifth table index, which has room for 7.
	 */
	public final static int KEYMODE_EN_ALPHABET = 0;
	public final static int KEYMODE_EN_NUMBER = 1;
	public final static int KEYMODE_EN_PHONE = 2;
	public final static int KEYMODE_EN_PHONEALT = 3;

	public final static int LANG_EN = 0;

	/**
	 * Combined hardware shift/alt states that updateIndicator maps to indicator colours.
	 */
	public final static int HARD_KEYMODE_SHIFT_OFF_ALT_OFF = 2;
	public final static int HARD_KEYMODE_SHIFT_ON_ALT_OFF = 3;
	public final static int HARD_KEYMODE_SHIFT_OFF_ALT_ON = 4;
	public final static int HARD_KEYMODE_SHIFT_ON_ALT_ON = 5;
	public final static int HARD_KEYMODE_SHIFT_LOCK_ALT_OFF = 6;
	public final static int HARD_KEYMODE_SHIFT_LOCK_ALT_ON = 7;
	public final static int HARD_KEYMODE_SHIFT_LOCK_ALT_LOCK = 8;
	public final static int HARD_KEYMODE_SHIFT_OFF_ALT_LOCK = 9;
	public final static int HARD_KEYMODE_SHIFT_ON_ALT_LOCK = 10;

	/**
	 * Parent input method service, set by initView; most methods dereference it.
	 */
	protected InputMethodBase mWnn;

	protected int mCurrentKeyMode;
	protected int mCurrentLanguage;

	protected KeyboardView mKeyboardView;
	protected ViewGroup mMainView;
	protected ViewGroup mSubView;

	protected boolean mDisableKeyInput = true;
	protected int mDisplayMode = PORTRAIT; // present screen orientation
											// 0: portrait, 1: landscape

	protected int mCurrentKeyboardType = 0; // keyboard type, see the layout
											// and KEYBOARD_* constants
	protected boolean mKeyPopupPreview = true;

	/**
	 * The last index is 0 when there is no composing text and 1 when there is. A null slot 1 makes
	 * every getter fall back to slot 0.
	 */
	protected LatinKeyboard[][][][][][] mKeyboard; // language, display mode,
													// keyboard type, shift,
													// keymode, input state

	public static int mCurrentSkin = 0;
	protected LatinKeyboard mCurrentKeyboard;
	protected String[] mCurrentCycleTable;
	protected int mCurrentSuggestionDictType = 0;
	protected int mShiftOn = KEYBOARD_SHIFT_OFF;
	protected int m123On = KEYBOARD_NUMBER_MODE_OFF;

	/**
	 * Last press times for double-tap detection: slot 0 is the mode toggle key, slot 1 is shift
	 * and slot 2 is key code 63. The initial -1 makes the first press differ from it by far more
	 * than 650 ms.
	 */
	protected long[] lastTouchTime = { -1, -1, -1, -1 };

	protected boolean mHardKeyboardHidden = true;
	/**
	 * True while composing layer 1 is empty. It selects slot 0 or slot 1 of the last table
	 * dimension.
	 */
	protected boolean mNoInput = true;
	protected boolean mCapsLock;
	protected int mVolume = 10;
	protected Vibrator mVibrator = null;
	/**
	 * Milliseconds passed to Vibrator.vibrate; overwritten from preferences when vibration is
	 * enabled.
	 */
	private int mVibratorDuration = 30;
	private boolean mOptSoundEnabled = true;
	/**
	 * Read by onFinish to decide whether a long press opens preferences; onPress clears it on
	 * every press.
	 */
	private boolean mOpenMenu = false;
	private boolean mDismissKeyboard = false;
	private int mPreviousKeyMode = 0;

	private int mImeOption = 0;

	public boolean mEmailField = false;
	public boolean mSpecialField = false;

	/**
	 * Double-tap progress for the mode toggle (turnSymShiftLocked) and for shift
	 * (turnShiftLocked). 0 means idle, 1 means the first tap came while the mode was ON, and 2
	 * means a second tap followed within 650 ms. onRelease turns state 2 into a lock.
	 */
	private int turnSymShiftLocked = 0;
	private int turnShiftLocked = 0;

	/**
	 * millisInFuture is the hold time before onFinish fires; onTick does nothing, so
	 * countDownInterval has no visible effect.
	 */
	public DefaultSoftKeyboard(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	protected void createKeyboards(InputMethodBase parent) {
		// Allocates only the array structure: 1 language, 2 orientations, 5 types, 2 shift states,
		// 7 modes and 2 input states. Every LatinKeyboard slot stays null until assigned; a null
		// lookup makes changeKeyboard do nothing.
		mKeyboard = new LatinKeyboard[1][2][5][2][7][2];
	}

	/**
	 * Finds the layout for the given shift state with every other index taken from the current
	 * state. Any out-of-range index or null row is caught and yields null, so callers check for
	 * null before changing state.
	 */
	protected LatinKeyboard getShiftChangeKeyboard(int shiftOn) {
		LatinKeyboard keyboard;
		LatinKeyboard[] kbd;
		keyboard = null;
		try {
			kbd = mKeyboard[mCurrentLanguage][mDisplayMode][mCurrentKeyboardType][shiftOn][mCurrentKeyMode];
			// Example: with composing text present (mNoInput false) and kbd[1] defined, the input
			// variant is returned; otherwise kbd[0] is returned.
			keyboard = ((!mNoInput) && (kbd[1] != null)) ? kbd[1] : kbd[0];
		} catch (Exception e) {
			keyboard = null;
		}
		return keyboard;
	}

	/**
	 * Same lookup as getShiftChangeKeyboard, but it varies the key mode and keeps the current
	 * shift state.
	 */
	protected LatinKeyboard getModeChangeKeyboard(int mode) {
		LatinKeyboard keyboard;
		LatinKeyboard[] kbd;
		keyboard = null;
		try {
			kbd = mKeyboard[mCurrentLanguage][mDisplayMode][mCurrentKeyboardType][mShiftOn][mode];
			keyboard = ((!mNoInput) && (kbd[1] != null)) ? kbd[1] : kbd[0];
		} catch (Exception e) {
			keyboard = null;
		}
		return keyboard;
	}

	/**
	 * Same lookup, but it varies the keyboard type.
	 */
	protected LatinKeyboard getTypeChangeKeyboard(int type) {
		LatinKeyboard keyboard;
		LatinKeyboard[] kbd;
		keyboard = null;
		try {
			kbd = mKeyboard[mCurrentLanguage][mDisplayMode][type][mShiftOn][mCurrentKeyMode];
			keyboard = ((!mNoInput) && (kbd[1] != null)) ? kbd[1] : kbd[0];
		} catch (Exception e) {
			keyboard = null;
		}
		return keyboard;
	}

	/**
	 * Unlike the other getters, it uses the given flag in place of mNoInput, so onUpdateState can
	 * ask for the variant before or after updating it.
	 */
	protected LatinKeyboard getKeyboardInputed(boolean inputed) {
		LatinKeyboard keyboard;
		LatinKeyboard[] kbd;
		keyboard = null;
		try {
			kbd = mKeyboard[mCurrentLanguage][mDisplayMode][mCurrentKeyboardType][mShiftOn][mCurrentKeyMode];
			keyboard = (inputed && (kbd[1] != null)) ? kbd[1] : kbd[0];
		} catch (Exception e) {
			keyboard = null;
		}
		return keyboard;
	}

	/**
	 * Cycles forward to the next key mode that has a base layout and shows it, first resetting
	 * shift to off.
	 */
	protected void toggleKeyMode() {
		LatinKeyboard kbd = null;
		mShiftOn = KEYBOARD_SHIFT_OFF;
		LatinKeyboard[][] keyboardList = mKeyboard[mCurrentLanguage][mDisplayMode][mCurrentKeyboardType][mShiftOn];

		// Wraps to 0 after the last mode and skips modes whose slot 0 is null. Example: with 7
		// modes and only 0 and 1 filled, mode 1 advances through 2..6, wraps, and lands on 0.
		do {
			if (++mCurrentKeyMode >= keyboardList.length)
				mCurrentKeyMode = 0;
		} while (keyboardList[mCurrentKeyMode][0] == null);

		kbd = ((!mNoInput) && (keyboardList[mCurrentKeyMode][1] != null)) ? keyboardList[mCurrentKeyMode][1]
				: keyboardList[mCurrentKeyMode][0];

		changeKeyboard(kbd);
		// Notifies the parent that the keyboard changed, using the same event that
		// changeKeyboardType sends.
		mWnn.onEvent(new KeyboardEvent(-268435441, 0));
	}

	/**
	 * Switches OFF to ON and ON to OFF; a locked state is left untouched. mShiftOn changes only if
	 * the target layout exists, but turning shift off clears mCapsLock either way.
	 */
	protected void toggleShiftLock() {
		LatinKeyboard newKeyboard;

		if (mShiftOn == KEYBOARD_SHIFT_OFF) {
			newKeyboard = getShiftChangeKeyboard(KEYBOARD_SHIFT_ON);
			if (newKeyboard != null) {
				mShiftOn = KEYBOARD_SHIFT_ON;
				changeKeyboard(newKeyboard);
			}
		} else if (mShiftOn == KEYBOARD_SHIFT_ON) {
			newKeyboard = getShiftChangeKeyboard(KEYBOARD_SHIFT_OFF);
			if (newKeyboard != null) {
				mShiftOn = KEYBOARD_SHIFT_OFF;
				changeKeyboard(newKeyboard);
			}
			mCapsLock = false;
		}
	}

	/**
	 * Applies only to the QWERTY type and swaps between the English alphabet and number modes. Any
	 * other mode or language leaves mode at -1, so nothing changes.
	 */
	protected void processAltKey() {
		LatinKeyboard kbd;
		int mode = -1;
		int keymode;

		if (mCurrentKeyboardType != KEYBOARD_QWERTY)
			return;

		keymode = mCurrentKeyMode;
		switch (mCurrentLanguage) {
		case LANG_EN:
			if (keymode == KEYMODE_EN_ALPHABET)
				mode = KEYMODE_EN_NUMBER;
			else if (keymode == KEYMODE_EN_NUMBER)
				mode = KEYMODE_EN_ALPHABET;
			break;
		default:
			break;
		}

		if (mode >= 0) {
			kbd = getModeChangeKeyboard(mode);
			if (kbd != null) {
				mCurrentKeyMode = mode;
				changeKeyboard(kbd);
			}
		}
	}

	/**
	 * Ignores any type other than KEYBOARD_QWERTY or KEYBOARD_12KEY. For an accepted type the
	 * parent is notified even when no layout exists and the type stays unchanged.
	 */
	public void changeKeyboardType(int type) {
		LatinKeyboard kbd;

		if ((type == KEYBOARD_QWERTY) || (type == KEYBOARD_12KEY)) {
			kbd = getTypeChangeKeyboard(type);
			if (kbd != null) {
				mCurrentKeyboardType = type;
				changeKeyboard(kbd);
			}
			mWnn.onEvent(new KeyboardEvent(-268435441, 0));
		}
	}

	/**
	 * Returns true only when a different keyboard object was installed. Shift and preview are
	 * applied again in both branches because mShiftOn or mKeyPopupPreview may have changed while
	 * the same keyboard stayed shown.
	 */
	protected boolean changeKeyboard(LatinKeyboard keyboard) {
		boolean changed = false;

		if (keyboard != null) {
			if (mCurrentKeyboard != keyboard) {
				mKeyboardView.setKeyboard(keyboard);
				mKeyboardView.setShifted(mShiftOn != KEYBOARD_SHIFT_OFF);
				
				mCurrentKeyboard = keyboard;
				mKeyboardView.setPreviewEnabled(mKeyPopupPreview);
				changed = true;
			} else {
				mKeyboardView.setShifted(mShiftOn != KEYBOARD_SHIFT_OFF);
				mKeyboardView.setPreviewEnabled(mKeyPopupPreview);
			}
		}
		return changed;
	}

	@Override
	public View initView(InputMethodBase parent, int width, int height) {
		View view;

		mImeOption = 0;
		mWnn = parent;
		// Picks the orientation index for mKeyboard from the current configuration.
		mDisplayMode = (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? LANDSCAPE
				: PORTRAIT;

		createKeyboards(parent);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mWnn);

		mCurrentSkin = 0;

		mVolume = pref.getInt("volume_settings", 10);
		String skinKey = "keyboard_android_default";
		// Resolves the keyboard view layout by name at run time; getIdentifier returns 0 when no
		// such layout exists.
		int id = mWnn.getResources().getIdentifier(skinKey, "layout",
				"com.brarivan");

		if (mKeyboardView != null)
			unbindViewReferences(mKeyboardView);
		mKeyboardView = (KeyboardView) mWnn.getLayoutInflater().inflate(id,
				null);

		mKeyboardView.setOnKeyboardActionListener(this);
		if (mMainView != null) {
			mMainView.removeView(mKeyboardView);
			unbindViewGroupReferences(mMainView);
		}
		// Cleared so that the next changeKeyboard call sets the keyboard on the newly inflated
		// view, even if it is the same LatinKeyboard object.
		mCurrentKeyboard = null;

		if (mSubView != null) {
			unbindViewGroupReferences(mSubView);
		}

		mSubView = (ViewGroup) parent.getLayoutInflater().inflate(
				R.layout.keyboard_default_sub, null);

		mMainView = (ViewGroup) parent.getLayoutInflater().inflate(
				R.layout.keyboard_default_main, null);
		if (mKeyboardView != null)
			mMainView.addView(mKeyboardView);
		view = mMainView;


		return view;
	}

	/**
	 * Colours the shift and alt labels of the sub view for a hardware modifier state. Lock states
	 * get lock backgrounds and the "on" states only a text colour; any unlisted value is drawn
	 * like HARD_KEYMODE_SHIFT_OFF_ALT_OFF.
	 */
	public void updateIndicator(int mode) {
		Resources res = mWnn.getResources();
		TextView shiftText = mSubView.findViewById(R.id.shift);
		TextView altText = mSubView.findViewById(R.id.alt);

		switch (mode) {
		case HARD_KEYMODE_SHIFT_LOCK_ALT_LOCK:
			shiftText.setTextColor(res
					.getColor(R.color.indicator_textcolor_caps_lock));
			altText.setTextColor(res
					.getColor(R.color.indicator_textcolor_alt_lock));
			shiftText.setBackgroundColor(res
					.getColor(R.color.indicator_background_lock_caps));
			altText.setBackgroundColor(res
					.getColor(R.color.indicator_background_lock_alt));
			break;
		case HARD_KEYMODE_SHIFT_OFF_ALT_LOCK:
			shiftText.setTextColor(res
					.getColor(R.color.indicator_textcolor_caps_off));
			altText.setTextColor(res
					.getColor(R.color.indicator_textcolor_alt_lock));
			shiftText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			altText.setBackgroundColor(res
					.getColor(R.color.indicator_background_lock_alt));
			break;
		case HARD_KEYMODE_SHIFT_ON_ALT_LOCK:
			shiftText.setTextColor(res
					.getColor(R.color.indicator_textcolor_caps_on));
			altText.setTextColor(res
					.getColor(R.color.indicator_textcolor_alt_lock));
			shiftText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			altText.setBackgroundColor(res
					.getColor(R.color.indicator_background_lock_alt));
			break;
		case HARD_KEYMODE_SHIFT_LOCK_ALT_ON:
			shiftText.setTextColor(res
					.getColor(R.color.indicator_textcolor_caps_lock));
			altText.setTextColor(res.getColor(R.color.indicator_textcolor_alt_on));
			shiftText.setBackgroundColor(res
					.getColor(R.color.indicator_background_lock_caps));
			altText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			break;
		case HARD_KEYMODE_SHIFT_OFF_ALT_ON:
			shiftText.setTextColor(res
					.getColor(R.color.indicator_textcolor_caps_off));
			altText.setTextColor(res.getColor(R.color.indicator_textcolor_alt_on));
			shiftText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			altText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			break;
		case HARD_KEYMODE_SHIFT_ON_ALT_ON:
			shiftText.setTextColor(res.getColor(R.color.indicator_textcolor_caps_on));
			altText.setTextColor(res.getColor(R.color.indicator_textcolor_alt_on));
			shiftText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			altText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			break;
		case HARD_KEYMODE_SHIFT_LOCK_ALT_OFF:
			shiftText.setTextColor(res
					.getColor(R.color.indicator_textcolor_caps_lock));
			altText.setTextColor(res
					.getColor(R.color.indicator_textcolor_alt_off));
			shiftText.setBackgroundColor(res
					.getColor(R.color.indicator_background_lock_caps));
			altText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			break;
		case HARD_KEYMODE_SHIFT_OFF_ALT_OFF:
			shiftText.setTextColor(res
					.getColor(R.color.indicator_textcolor_caps_off));
			altText.setTextColor(res
					.getColor(R.color.indicator_textcolor_alt_off));
			shiftText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			altText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			break;
		case HARD_KEYMODE_SHIFT_ON_ALT_OFF:
			shiftText.setTextColor(res.getColor(R.color.indicator_textcolor_caps_on));
			altText.setTextColor(res
					.getColor(R.color.indicator_textcolor_alt_off));
			shiftText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			altText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			break;
		default:
			shiftText.setTextColor(res
					.getColor(R.color.indicator_textcolor_caps_off));
			altText.setTextColor(res
					.getColor(R.color.indicator_textcolor_alt_off));
			shiftText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
			altText.setBackgroundColor(res
					.getColor(R.color.indicator_textbackground_default));
		}
	}

	@Override
	public View getCurrentView() {
		// Returns null until a keyboard has been installed, so the host shows nothing before then.
		return (mCurrentKeyboard == null) ? null : mMainView;
	}

	@Override
	public void onUpdateState(InputMethodBase parent) {
		LatinKeyboard newKeyboard = null;
		try {
			if (parent.mComposingText.size(ComposingText.LAYER1) == 0) {
				if (!mNoInput) {
					mNoInput = true;
					newKeyboard = getKeyboardInputed(false);
					if (mCurrentKeyboard != newKeyboard) {
						changeKeyboard(newKeyboard);
					}
				}
			} else {
				if (mNoInput) {
					mNoInput = false;
					newKeyboard = getKeyboardInputed(true);
					if (mCurrentKeyboard != newKeyboard) {
						changeKeyboard(newKeyboard);
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void setPreferences(SharedPreferences pref, EditorInfo editor) {
		try {
			if (pref.getBoolean("key_vibration", false)) {
				mVibrator = (Vibrator) mWnn
						.getSystemService(Context.VIBRATOR_SERVICE);
				mVibratorDuration = pref.getInt("vibration_duration", 30);
			} else {
				mVibrator = null;
			}
		} catch (Exception ex) {
			Log.d("BigButtonKeyboard", "NO VIBRATOR");
		}

		// Volume is refreshed only when sound is on; otherwise the value read in initView stays.
		mOptSoundEnabled = pref.getBoolean("key_sound", false);// Disabled by
																// default

		if (mOptSoundEnabled)
			mVolume = pref.getInt("volume_settings", 10);

		mCurrentKeyboardType = Integer
				.parseInt(pref.getString(
						mWnn.getString(R.string.SettingsKeyKeyboardLayout),
						"0"));
		mKeyPopupPreview = pref.getBoolean("popup_preview", true);
		mKeyboardView.setPreviewEnabled(mKeyPopupPreview);
	}

	@Override
	public void closing() {
		if (mKeyboardView != null) {
			mKeyboardView.closing();
			unbindViewReferences(mKeyboardView);
		}
		mDisableKeyInput = true;
	}

	@Override
	public void onDestroy() {

		if (mKeyboardView != null) {
			mKeyboardView.closing();
			unbindViewReferences(mKeyboardView);
		}
		if (mMainView != null) {
			unbindViewGroupReferences(mMainView);
		}
		if (mSubView != null) {
			unbindViewGroupReferences(mSubView);
		}
		// Only asks the runtime to collect the released views; collection is not guaranteed.
		System.gc();
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
		onSoundAndVibration();
		if(mDismissKeyboard){
			mWnn.hideWindow();
		}
		else{
			if (mOpenMenu) {
				mOpenMenu = false;
				mWnn.openPreferences();
			}
		}
	}

	@Override
	public void onRelease(int primaryCode) {

		// Cancelled first so that releasing before the timeout suppresses onFinish.
		cancel();
		
		// Completes a shift double tap. The second press left turnShiftLocked at 2 and mShiftOn
		// OFF; the release now locks shift, and the next block draws the locked icon.
		if(mCurrentKeyMode == KEYMODE_EN_ALPHABET && KEYCODE_QWERTY_SHIFT == primaryCode && turnShiftLocked == 2){
			mShiftOn = KEYBOARD_SHIFT_LOCKED;
		}

		if(mCurrentKeyMode == KEYMODE_EN_ALPHABET && KEYCODE_QWERTY_SHIFT == primaryCode){
			if(mShiftOn == KEYBOARD_SHIFT_LOCKED){
				changeKeyIcon(KEYCODE_QWERTY_SHIFT, true);
			}
			if(mShiftOn == KEYBOARD_SHIFT_OFF){
				changeKeyIcon(KEYCODE_QWERTY_SHIFT, false);
			}
		}

		// Completes a mode-toggle double tap the same way, locking number mode when the second
		// press set turnSymShiftLocked to 2.
		if(KEYMODE_EN_NUMBER == mCurrentKeyMode && KEYCODE_QWERTY_TOGGLE_MODE == primaryCode && turnSymShiftLocked == 2){
			m123On = KEYBOARD_NUMBER_MODE_LOCKED;
		}

		// Redraws the toggle key for the resulting state: ON shows the sticky "ABC" key, LOCKED
		// shows the locked icon, and OFF shows "?123".
		if (KEYMODE_EN_NUMBER == mCurrentKeyMode && KEYCODE_QWERTY_TOGGLE_MODE == primaryCode) {
			if(m123On == KEYBOARD_NUMBER_MODE_ON){
				changeKeyState(KEYCODE_QWERTY_TOGGLE_MODE, 0);
			}
			if(m123On == KEYBOARD_NUMBER_MODE_LOCKED){
				changeKeyState(KEYCODE_QWERTY_TOGGLE_MODE, 1);
			}
			if(m123On == KEYBOARD_NUMBER_MODE_OFF){
				CharSequence keyText = "?123";
				changeKeyText(KEYCODE_QWERTY_TOGGLE_MODE,keyText);
			}
		}

		// Pressing shift in number mode rebuilds the toggle key, so it is redrawn for the current
		// number-mode state.
		if(KEYMODE_EN_NUMBER == mCurrentKeyMode && KEYCODE_QWERTY_SHIFT == primaryCode ){
			if(m123On == KEYBOARD_NUMBER_MODE_LOCKED){
				changeKeyState(KEYCODE_QWERTY_TOGGLE_MODE, 1);
			}
			else{
				changeKeyState(KEYCODE_QWERTY_TOGGLE_MODE, 0);
			}
		}

	}

	@Override
	public void onPress(int primaryCode) {
		boolean turnSymShiftOn = false;
		onSoundAndVibration();
		mOpenMenu = false;
		mDismissKeyboard = false;
		
		//Lock Sym Keyboard
		if(KEYCODE_QWERTY_TOGGLE_MODE == primaryCode){
		long thisTime = System.currentTimeMillis();

		// Example: m123On ON, first press at 1000 ms takes the else branch and sets
		// turnSymShiftLocked to 1; second press at 1400 ms is 400 ms later, under 650, so m123On
		// becomes LOCKED and turnSymShiftLocked becomes 2.
		if (thisTime - lastTouchTime[0] < 650) {
              lastTouchTime[0] = thisTime;
              if (m123On == KEYBOARD_NUMBER_MODE_ON) {
                      m123On = KEYBOARD_NUMBER_MODE_LOCKED;
              }
              if(turnSymShiftLocked == 1){
                      turnSymShiftLocked = 2;
              }
		} else {

              start();
              turnSymShiftLocked = 0;
              lastTouchTime[0] = thisTime;
              // A single press while locked is marked for unlocking. The change to ON is applied
              // at the end of the method, so the key-state update below still sees LOCKED.
              if (m123On == KEYBOARD_NUMBER_MODE_LOCKED) {
                      turnSymShiftOn = true;
              }
              if(m123On == KEYBOARD_NUMBER_MODE_ON){
                      turnSymShiftLocked = 1;
              }
      }
		}
		//Shift lock on double tap outside number mode
		if(KEYCODE_QWERTY_SHIFT == primaryCode && KEYMODE_EN_NUMBER != mCurrentKeyMode){
			long thisTime = System.currentTimeMillis();

			if (thisTime - lastTouchTime[1] < 650) {
	                lastTouchTime[1] = thisTime;
	                // Trace: shift ON, first tap sets turnShiftLocked to 1; a second tap within
	                // 650 ms first makes mShiftOn LOCKED, then the turnShiftLocked check sets it
	                // OFF and turnShiftLocked to 2, and onRelease then locks it.
	                if (mShiftOn == KEYBOARD_SHIFT_ON) {
	                        mShiftOn = KEYBOARD_SHIFT_LOCKED;
	                }
	                if(turnShiftLocked == 1){
	                	mShiftOn = KEYBOARD_SHIFT_OFF;
	                    turnShiftLocked = 2;
	                }
			} else {

	                start();
	                turnShiftLocked = 0;
	                lastTouchTime[1] = thisTime;
	                if(mShiftOn == KEYBOARD_SHIFT_ON){
	                	turnShiftLocked = 1;
	                }
	                // A single press on a locked shift drops it back to ON.
	                if(mShiftOn == KEYBOARD_SHIFT_LOCKED){
	                	mShiftOn = KEYBOARD_SHIFT_ON;
	                }
	        }
		}
		
		//Settings on 63 code
		if (63 == primaryCode ) {
			long thisTime = System.currentTimeMillis();

			if ((thisTime - lastTouchTime[2]) < 650) {
				lastTouchTime[2] = thisTime;
							} else {
				mOpenMenu = true;
				start();
				lastTouchTime[2] = thisTime;
			}
		}
		
		//Start the timer for shift in number mode
		if (KEYCODE_QWERTY_SHIFT == primaryCode && KEYMODE_EN_NUMBER == mCurrentKeyMode){
			start();
		}

		//Show the locked shift icon
		if (KEYCODE_QWERTY_SHIFT == primaryCode && mShiftOn == KEYBOARD_SHIFT_LOCKED ) {
			changeKeyIcon(KEYCODE_QWERTY_SHIFT, true);
		}
		
		//No sticky key for symbols on first click
		if (KEYMODE_EN_NUMBER == mCurrentKeyMode && KEYCODE_QWERTY_TOGGLE_MODE == primaryCode) {
			if(m123On == KEYBOARD_NUMBER_MODE_LOCKED){
				changeKeyState(KEYCODE_QWERTY_TOGGLE_MODE, 1);
			}
			else{
				changeKeyState(KEYCODE_QWERTY_TOGGLE_MODE, 0);
			}
		}

		if (turnSymShiftOn) {
			m123On = KEYBOARD_NUMBER_MODE_ON;
		}


	}

	@Override
	public void onText(CharSequence text) {
	}

	public int getKeyMode() {
		return mCurrentKeyMode;
	}

	/**
	 * The mode becomes alphabet even if no layout is found; shift is reset and the view changes
	 * only when one exists.
	 */
	public void resetKeyboardModeToDefault() {
		mCurrentKeyMode = KEYMODE_EN_ALPHABET;
		LatinKeyboard keyboard = getModeChangeKeyboard(mCurrentKeyMode);

		if (keyboard != null) {
			mShiftOn = KEYBOARD_SHIFT_OFF;
			changeKeyboard(keyboard);
		}
	}

	/**
	 * Set by changeToNavigationKeyboard to the mode that was active before it switched.
	 */
	public int getPreviousKeyMode() {
		return mPreviousKeyMode;
	}

	public int getKeyboardType() {
		return mCurrentKeyboardType;
	}

	public int getSuggestionDictionaryType() {
		return mCurrentSuggestionDictType;
	}

	public void setHardKeyboardHidden(boolean hidden) {
		mHardKeyboardHidden = hidden;
	}

	public View getKeyboardView() {
		return mKeyboardView;
	}

	/**
	 * closing unbinds the keyboard view's listeners. Clearing mCurrentKeyboard makes
	 * changeKeyboard reinstall the same keyboard, while a null current keyboard leaves nothing
	 * installed.
	 */
	public void resetCurrentKeyboard() {
		closing();
		LatinKeyboard keyboard = mCurrentKeyboard;
		mCurrentKeyboard = null;
		changeKeyboard(keyboard);
	}

	/**
	 * Ignored outside alphabet mode, so mShiftOn keeps its value in the number and phone modes.
	 */
	public void setShiftState(int state) {
		if (mCurrentKeyMode == KEYMODE_EN_ALPHABET) {
			mKeyboardView.setShifted(state != KEYBOARD_SHIFT_OFF);
			mShiftOn = state;
		}
	}

	public int getShiftCurrentState() {
		return mShiftOn;
	}

	/**
	 * Edits key objects of the keyboard the view currently holds, in place: key 63 becomes ".com"
	 * and key 44 becomes "@" for email fields, and both revert otherwise. Icons are cleared so the
	 * labels show.
	 */
	public void changeEmailKeys(boolean email) {
		Keyboard curr_keyboard = mKeyboardView.getKeyboard();

		List<Keyboard.Key> keys = curr_keyboard.getKeys();
		for (int i = 0; i < keys.size(); i++) {

			if (keys.get(i).codes[0] == 63) {
				keys.get(i).label = email ? ".com" : "?";
				keys.get(i).icon = null;
			}

			if (keys.get(i).codes[0] == 44) {
				keys.get(i).label = email ? "@" : ",";
				keys.get(i).icon = null;
			}

		}

	}
	
	/**
	 * Changes only the first key with the code. imageID 0 makes it a sticky, lit "ABC" key; any
	 * other value shows the orientation-specific locked icon with no label and clears sticky and
	 * on.
	 */
	public void changeKeyState(int keyCode, int imageID) {

		Keyboard curr_keyboard = mKeyboardView.getKeyboard();
		List<Keyboard.Key> keys = curr_keyboard.getKeys();

		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).codes[0] == keyCode) {
				if (imageID == 0) {
					keys.get(i).sticky = true;
					keys.get(i).on = true;
					keys.get(i).label = "ABC";
					keys.get(i).icon = null;
				} else {
					Drawable drawable;
					Resources r = mWnn.getResources();
					drawable = (mDisplayMode == LANDSCAPE) ? r.getDrawable(R.drawable.land_sym_keyboard_toggle_locked)
							: r.getDrawable(R.drawable.sym_keyboard_toggle_locked);
					keys.get(i).icon = drawable;
					keys.get(i).label = null;
					keys.get(i).sticky = false;
					keys.get(i).on = false;
				}
				break;
			}
		}

	}

	/**
	 * For shift, a locked key is non-sticky and unlit with the locked icon, while an unlocked key
	 * is sticky and keeps its previous lit state. For the mode toggle, the label is cleared, then
	 * set to "?123" in alphabet mode. The loop does not stop after a toggle key, so every key with
	 * that code is changed.
	 */
	public void changeKeyIcon(int keyCode, boolean bLocked) {

		Keyboard curr_keyboard = mKeyboardView.getKeyboard();
		List<Keyboard.Key> keys = curr_keyboard.getKeys();

		
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).codes[0] == keyCode) {
				Drawable dr;
				Resources r = mWnn.getResources();

				boolean on = keys.get(i).on;

				keys.get(i).label = null;
				if(keyCode == KEYCODE_QWERTY_SHIFT){
					if (!bLocked) {
						dr = r.getDrawable(R.drawable.sym_keyboard_shift);
					} else {
						dr = (mDisplayMode == LANDSCAPE) ? r
								.getDrawable(R.drawable.land_sym_keyboard_shift_locked)
								: r.getDrawable(R.drawable.sym_keyboard_shift_locked);
					}

					keys.get(i).icon = dr;
					keys.get(i).sticky = !bLocked;
					if (bLocked) {
						keys.get(i).on = false;
					} else {
						keys.get(i).on = on;
					}
					break;
				}
				if(keyCode == KEYCODE_QWERTY_TOGGLE_MODE){
					keys.get(i).sticky = false;
					if(mCurrentKeyMode == KEYMODE_EN_ALPHABET){
						keys.get(i).label = "?123";
					}
				}
			}
		}

	}

	/**
	 * Replaces the labels of space, backspace and close keys with their drawables; every matching
	 * key is changed, not only the first.
	 */
	public void changeKeyIcons() {
		Keyboard curr_keyboard = mKeyboardView.getKeyboard();
		List<Keyboard.Key> keys = curr_keyboard.getKeys();
		for (int i = 0; i < keys.size(); i++) {
			int keyCode = keys.get(i).codes[0];

			Drawable dr;
			Resources r = mWnn.getResources();

			// Space changes
			if (keyCode == KEYCODE_SPACE) {

				keys.get(i).label = null;

				dr = r.getDrawable(R.drawable.key_qwerty_space);

				keys.get(i).icon = dr;
			}

			// Back Key changes
			if (keyCode == KEYCODE_QWERTY_BACKSPACE) {

				keys.get(i).label = null;

				dr = r.getDrawable(R.drawable.sym_keyboard_delete);

				keys.get(i).icon = dr;
			}

			// Close changes
			if (keyCode == KEYCODE_QWERTY_CLOSE) {

				keys.get(i).label = null;

				dr = r.getDrawable(R.drawable.sym_keyboard_done);

				keys.get(i).icon = dr;
			}
		}
	}

	/**
	 * Relabels keys whose code is between 97 and 122 using the code minus 32 when keyCase is true,
	 * otherwise the code itself. Example: code 100 is labelled with char 68 when true and char 100
	 * when false. Icons are dropped so the labels show.
	 */
	public void changeKeyboardKeysCase(boolean keyCase) {

		int codeShift = 0;
		Keyboard curr_keyboard = mKeyboardView.getKeyboard();

		if (keyCase == false) {
			codeShift = 0;
		} else {
			codeShift = 32;
		}

		List<Keyboard.Key> keys = curr_keyboard.getKeys();
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).codes[0] > 96 && keys.get(i).codes[0] < 123) {
				keys.get(i).icon = null;
				keys.get(i).iconPreview = null;

				keys.get(i).label = Character.toString((char) (keys.get(i).codes[0]
						- codeShift));
			}
		}
	}

	/**
	 * Sets text on the first key with the code only and removes its icon so the text shows.
	 */
	public void changeKeyText(int keyCode, CharSequence text) {

		Keyboard curr_keyboard = mKeyboardView.getKeyboard();

		List<Keyboard.Key> keys = curr_keyboard.getKeys();

		for (int i = 0; i < keys.size(); i++) {

			if (keys.get(i).codes[0] == keyCode) {
				keys.get(i).icon = null;
				keys.get(i).label = text;
				break;
			}

		}

	}

	/**
	 * With sound enabled, mWnn must be a KeyboardEN or the cast throws. Vibration errors are
	 * swallowed so feedback never interrupts key handling.
	 */
	public void onSoundAndVibration() {
		if (mOptSoundEnabled)
			((KeyboardEN) mWnn).playSound(mVolume);
		if (mVibrator != null) {
			try {
				mVibrator.vibrate(mVibratorDuration);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A locked shift is lowered to ON before the lookup, because the shift dimension only indexes
	 * 0 and 1. The previous mode is saved and suggestions are hidden only when the target layout
	 * exists.
	 */
	public void changeToNavigationKeyboard(int mode) {

		LatinKeyboard kbd = null;

		if (mShiftOn == KEYBOARD_SHIFT_LOCKED) {
			mShiftOn = KEYBOARD_SHIFT_ON;
		}

		kbd = getModeChangeKeyboard(mode);
		if (kbd != null) {
			mWnn.setCandidatesViewShown(false);
			mPreviousKeyMode = mCurrentKeyMode;
			mCurrentKeyMode = mode;
			changeKeyboard(kbd);
		}

	}

	/**
	 * Walks the tree depth first, clearing listeners on each child before removing all children. A
	 * failure in removeAllViews is ignored.
	 */
	private static void unbindViewGroupReferences(ViewGroup viewGroup) {
		int nrOfChildren = viewGroup.getChildCount();
		for (int i = 0; i < nrOfChildren; i++) {
			View view = viewGroup.getChildAt(i);
			unbindViewReferences(view);
			if (view instanceof ViewGroup)
				unbindViewGroupReferences((ViewGroup) view);
		}
		try {
			viewGroup.removeAllViews();
		} catch (Throwable mayHappen) {
		}
	}

	/**
	 * Each setter is wrapped separately so one failure does not skip the rest. Clearing the
	 * background's callback stops the drawable from referring back to the view.
	 */
	private static void unbindViewReferences(View view) {
		// Clear the listeners and the background drawable callback

		try {
			view.setOnClickListener(null);
		} catch (Throwable t) {
		}
		try {
			view.setOnCreateContextMenuListener(null);
		} catch (Throwable t) {
		}
		try {
			view.setOnFocusChangeListener(null);
		} catch (Throwable t) {
		}
		try {
			view.setOnKeyListener(null);
		} catch (Throwable t) {
		}
		try {
			view.setOnLongClickListener(null);
		} catch (Throwable t) {
		}
		try {
			view.setOnClickListener(null);
		} catch (Throwable t) {
		}

		Drawable d = view.getBackground();
		if (d != null) {
			d.setCallback(null);
		}
	}

	/**
	 * Restores the default shift and toggle icons in alphabet mode, then the space, backspace and
	 * close icons. With a keyboard installed, it reapplies the IME options stored by
	 * setImeOptionState and the enter key appearance.
	 */
	public void ChangeKeyIconsBasedOnSkins() {
		if (mCurrentKeyMode == KEYMODE_EN_ALPHABET) {
			changeKeyIcon(KEYCODE_QWERTY_SHIFT, false);
			changeKeyIcon(KEYCODE_QWERTY_TOGGLE_MODE, false);
		}
		changeKeyIcons();
		if (mCurrentKeyboard != null) {
			mCurrentKeyboard.setImeOptions(mWnn.getResources(), mImeOption, mCurrentSkin);
			UpdateEnterKeyIcons(mImeOption);
		}

	}
	
	/**
	 * Only stored here; ChangeKeyIconsBasedOnSkins applies it later.
	 */
	public void setImeOptionState(int imeOption) {
		mImeOption = imeOption;
	}



	/**
	 * Restyles only the first enter key. IME_FLAG_NO_ENTER_ACTION is part of the mask, so a field
	 * that sets it never matches an action case and gets the default enter icon; for example,
	 * IME_ACTION_SEARCH alone shows the search icon, but with that flag shows the enter icon.
	 */
	public void UpdateEnterKeyIcons(int imeOption) {
		Keyboard curr_keyboard = mKeyboardView.getKeyboard();
		List<Keyboard.Key> keys = curr_keyboard.getKeys();
		for (int i = 0; i < keys.size(); i++) {
			int keyCode = keys.get(i).codes[0];
			Resources res = mWnn.getResources();

			if (keyCode == KEYCODE_QWERTY_ENTER) {
				keys.get(i).label = null;
				switch (imeOption & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
				case EditorInfo.IME_ACTION_GO:
					keys.get(i).iconPreview = null;
					keys.get(i).icon = null;
					keys.get(i).label = res.getText(R.string.label_go_key);
					break;
				case EditorInfo.IME_ACTION_NEXT:
					keys.get(i).iconPreview = null;
					keys.get(i).icon = null;
					keys.get(i).label = res.getText(R.string.label_next_key);
					break;
				case EditorInfo.IME_ACTION_SEARCH:
					keys.get(i).icon = res.getDrawable(R.drawable.sym_keyboard_search);
					keys.get(i).label = null;
					break;
				case EditorInfo.IME_ACTION_SEND:
					keys.get(i).iconPreview = null;
					keys.get(i).icon = null;
					keys.get(i).label = res.getText(R.string.label_send_key);
					break;
				default:
					keys.get(i).icon = res.getDrawable(R.drawable.key_qwerty_enter);
					keys.get(i).label = null;
					break;
				}
				break;
			}
		}
	}

}
