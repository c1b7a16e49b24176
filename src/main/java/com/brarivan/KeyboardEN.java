/*
 * Runs an English soft and hardware keyboard input method: key events arrive in onEvent, which
 * sends them either to processKeyEvent for hardware keys or to insertCharToComposingText for typed
 * characters. Text passes through mComposingText and is committed to mInputConnection by
 * commitText, which expands contractions typed without an apostrophe. Sticky hardware shift and
 * alt states live in mHardShift and mHardAlt; they change on key down and key up, and each change
 * is mirrored by updateMetaKeyStateDisplay. onStartInputView and fitInputType set the per-field
 * options (double space to period, Enter adds a period, auto caps, auto-hide) before any typing is
 * handled. A speech broadcast receiver is registered in onCreate and unregistered in onDestroy,
 * and it commits recognized phrases directly.
 */
package com.brarivan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.brarivan.en.DefaultSoftKeyboardEN;

import java.util.ArrayList;

/**
 * The service holds one instance-wide state. The composing buffer, the hard meta states and the
 * previous event code are shared by every handler, so onEvent is synchronized.
 */
public class KeyboardEN extends InputMethodBase {
	/**
	 * Checked against EditorInfo.inputType in fitInputType; when this bit is set,
	 * double-space-to-period and auto caps are turned off.
	 */
	public static final int TYPE_TEXT_FLAG_NO_SUGGESTIONS = 0x00080000;

	/**
	 * Passed as both timing arguments of the DefaultSoftKeyboardEN built in the instance
	 * initializer.
	 */
	private static final long LONG_PRESS_DURATION = 700l;

	/**
	 * Set by the instance initializer, so it refers to the instance constructed most recently, not
	 * necessarily the one the system is running.
	 */
	private static KeyboardEN mSelf = null;
	
	private static final char[] SPACE = { ' ' };
	//For handling 2 Spaces
	private static final boolean FIX_CURSOR_TEXT_END = true;
	/**
	 * Code of the last key event that recorded itself. Separator and Enter handling compare it
	 * with the space key code to decide whether to remove a trailing space.
	 */
	private int mPreviousEventCode;
	
	/**
	 * Hardware shift state: 0 is off, 1 is one-shot, 2 is locked. It indexes mShiftKeyToggle and
	 * cycles 0→1→2→0 on each fresh shift press.
	 */
	private int mHardShift;
	// Meta states for none, shift and locked shift
	private static final int[] mShiftKeyToggle = new int[] { 0, KeyEvent.META_SHIFT_ON, 0x100 };
	/**
	 * Becomes false once a character has used a one-shot shift. onKeyUpEvent then clears
	 * mHardShift when the physical shift key is released.
	 */
	private boolean mShiftPressing;
	/**
	 * Hardware alt state with the same 0/1/2 cycle as mHardShift; it indexes mAltKeyToggle.
	 */
	private int mHardAlt;
	private boolean mAltPressing;
	// Meta states for none, alt and locked alt
	private static final int[] mAltKeyToggle = new int[] { 0, KeyEvent.META_ALT_ON, 0x200 };
	/**
	 * A hardware character that resolves to this value under shift and alt is swallowed instead of
	 * being inserted.
	 */
	private static final int PRIVATE_AREA_CODE = 0xEF00;
	private SoundManager mSoundManager;

	protected SpannableStringBuilder mDisplayText;

	/**
	 * When true, Enter may append a period after the last word. fitInputType rewrites it for each
	 * field.
	 */
	private boolean mOptEnterPeriod;

	/**
	 * When true, a space typed after "letter or digit followed by a space" becomes ". ".
	 * fitInputType rewrites it for each field.
	 */
	private boolean mOptTwoSpaces;
	//Private Variables initialization
	{
		// Runs before either constructor body, so both constructors get a fresh composing buffer,
		// soft keyboard manager and default options.
		mSelf = this;
		mComposingText = new ComposingText();
		mInputViewManager = new DefaultSoftKeyboardEN(LONG_PRESS_DURATION, LONG_PRESS_DURATION);
		mDisplayText = new SpannableStringBuilder();
		mAutoHideMode = true;
		mOptEnterPeriod = true;
		mOptTwoSpaces = true;
	}

	/**
	 * Open the preferences
	 */
	@Override
	public void openPreferences() {
		// Starts the preferences activity from the service context. FLAG_ACTIVITY_NEW_TASK is
		// required because a service has no task of its own, and CLEAR_TOP reuses an existing
		// instance.
		Intent intent = new Intent("android.intent.action.MAIN", null);
		intent.addCategory("android.intent.category.LAUNCHER");
		ComponentName cn = new ComponentName("com.brarivan",
				"com.brarivan.KeyboardPreferences");
		intent.setComponent(cn);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}


	/**
	 * ContextWrapper Constructor
	 */
	public KeyboardEN(Context context) {
		// Attaches the context after the field initializers have run, which gives service methods
		// such as getResources a base context.
		this();
		attachBaseContext(context);
	}


	/**
	 * Default Constructor
	 */
	public KeyboardEN() {
	}

	/**
	 * Get this instance
	 * 
	 * @return this instance
	 */
	public static KeyboardEN getInstance() {
		return mSelf;
	}

	/**
	 * Adds the apostrophe to known contractions typed without it.
	 */
	private String correctWordIfNeeded(String candidate) {
		// An empty candidate is returned unchanged, which avoids charAt(-1) below.
		if (candidate.length() == 0)
			return candidate;
		// Matching uses the trimmed word, but the trailing-whitespace test reads the untrimmed
		// text. That way "dont " keeps a single trailing space after correction; a tab is replaced
		// by a space.
		String tempCandidate = candidate.trim();
		char ch = candidate.charAt(candidate.length() - 1);
		final String trailingSeparator = (ch == SPACE[0] || ch == '\t') ? " "
				: "";

		// The word is wrapped in spaces so that only whole list entries match. Words in this list
		// get the apostrophe before their last two letters, for example "theyll" gives "they" +
		// "'" + "ll" = "they'll".
		if (((" theyll theyre maam youll theyve weve youve youre couldve wouldve shouldve ")
				.indexOf(" "
						+ tempCandidate.toLowerCase()
						+ " ")) > -1) {
			candidate = tempCandidate.substring(0, tempCandidate.length() - 2)
					+ "'"
					+ tempCandidate.substring(tempCandidate.length() - 2,
							tempCandidate.length()) + trailingSeparator;
		} else if (((" heres hed hasnt ones "
				+ "twos threes someones everyones neithers anothers thats youd theres "
				+ "mightnt mustnt " + "doesnt hes shes whos whats wheres whens whos whys "
				+ "werent hadnt havent wasnt isnt arent cant wont dont wouldnt couldnt "
				+ "shouldnt didnt shant mightnt ")
				.indexOf(" "
						+ tempCandidate.toLowerCase()
						+ " ")) > -1) {
			// Words in this list get the apostrophe before their last letter, for example "dont "
			// gives "don" + "'" + "t" + " " = "don't ".
			candidate = tempCandidate.substring(0, tempCandidate.length() - 1)
					+ "'"
					+ tempCandidate.substring(tempCandidate.length() - 1,
							tempCandidate.length()) + trailingSeparator;
		} else if ((" im ive ".indexOf(" "
				+ (tempCandidate.toLowerCase()) + " ")) > -1) {
			candidate = "I'"
					+ tempCandidate.substring(1, tempCandidate.length())
					+ trailingSeparator;
		}
		return candidate;
	}

	/**
	 * Routes typed characters along three paths: whitespace (with double-space handling), word
	 * separators (which remove a space left by the space key), and everything else. Every path
	 * commits at once rather than leaving text composing.
	 */
	private void insertCharToComposingText(char[] chars) {
		mConcatenatedCandidate = false;
		StrSegment seg = new StrSegment(chars);
		// Only the first character decides the path, so a multi-character segment that begins with
		// a space is treated as whitespace.
		if(chars[0] == SPACE[0] || chars[0] == '\t') {
			//For Double Space
			CharSequence str = mInputConnection.getTextBeforeCursor(2, 0);
			// Double-space rule: when the two characters before the cursor are a letter or digit
			// followed by a space and nothing is composing, the space is swapped for ". ". For
			// example "word " plus a space gives "word. ".
			if (mOptTwoSpaces  && mComposingText.size(ComposingText.LAYER1) == 0 
					&& str !=null && str.length()==2 &&
					( Character.isLetter(str.toString().charAt(0)) || Character.isDigit(str.toString().charAt(0))) 
					&& str.toString().charAt(1) == ' ') {
				mInputConnection.deleteSurroundingText(1, 0);
				commitText(". ");
			} else {
				// Each whitespace character is added to the buffer and then committed through
				// commitText(int), so the committed text passes through correctWordIfNeeded.
				for(int i=0;i<seg.string.length();i++) {
					StrSegment tmp_seg = new StrSegment(Character.toString(seg.string.charAt(i)));
					mComposingText.insertStrSegment(0, 1, tmp_seg);
				}
				commitText(1);
				mComposingText.clear();
			}
			
		} else if (mWordSeparators.contains(seg.string)) {
			//Check if Previous was SPACE BAR
			CharSequence str = mInputConnection.getTextBeforeCursor(1, 0);
			// If the space key was the previous event and left a space before the cursor, that
			// space is deleted so punctuation sits against the word: "word " followed by "," gives
			// "word,".
			if (str !=null && str.length()==1 && str.toString().charAt(0) == ' ' && mPreviousEventCode == -268435445) {
				mInputConnection.deleteSurroundingText(1, 0);
			}
			StrSegment tmp_seg = new StrSegment(Character.toString(seg.string.charAt(0)));
			mComposingText.insertStrSegment(0, 0, tmp_seg);
			commitText(1);
			mComposingText.clear();
		} else {
			// Letters, or anything typed while text is composing, go through the composing buffer.
			// updateComposingText then commits and clears it immediately.
			if (mComposingText.size(ComposingText.LAYER1) != 0 || Character.isLetter(seg.string.charAt(0))) { 
				for(int i=0;i<seg.string.length();i++) {
					StrSegment tmp_seg = new StrSegment(Character.toString(seg.string.charAt(i)));
					mComposingText.insertStrSegment(0, ComposingText.LAYER1, tmp_seg);
				}
				updateComposingText(ComposingText.LAYER1);
			} else {
				// Non-letters typed with an empty buffer, such as digits or symbols, are committed
				// raw and skip word correction.
				commitText(seg.string);
				mComposingText.clear();
			}
		}
	}

	/**
	 * Inserts the given character code unless it is zero.
	 * 
	 * @param charcode
	 * @return whether a character was inserted
	 */
	private boolean insertCharToComposingText(int charcode) {
		// A zero code, which getUnicodeChar returns for keys with no character, is ignored and
		// reported as not inserted.
		boolean inserted = false;
		if (charcode != 0) {
			insertCharToComposingText(Character.toChars(charcode));
			inserted = true;
		}
		return inserted;
	}

	/**
	 * Returns 1 when the editor reports a non-zero caps mode at the cursor and 0 otherwise.
	 * processKeyEvent uses this to auto-capitalize hardware letters.
	 */
	protected int getShiftKeyState(EditorInfo editor) {
		int ret = 0;

		if (getCurrentInputConnection().getCursorCapsMode(editor.inputType) != 0) {
			ret = 1;
		}

		return ret;
	}

	/**
	 * Main initialization of the input method component. Be sure to call to
	 * super class.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Replaces the built-in separator default with the resource set before any key is handled.
		mWordSeparators = getResources().getString(R.string.en_word_separators);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BROADCAST_RECORDED_SPEECH");
		// From API 33 the receiver is registered as not exported. Older releases instead require
		// senders to hold the named permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mSpeechReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mSpeechReceiver, intentFilter, "com.brarivan.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		mSoundManager = new SoundManager(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The sound manager is nulled after disposal, so playSound turns into a no-op after
		// destruction.
		mSoundManager.dispose();
		mSoundManager = null;
		unregisterReceiver(mSpeechReceiver);

	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.inputmethodservice.InputMethodService#onCreateInputView()
	 */
	@Override
	public View onCreateInputView() {
		// Tells the soft keyboard whether a hardware keyboard is usable before the base class
		// builds the view: the device has none, or it is hidden.
		boolean isHardKeyboardHidden = (getResources().getConfiguration().keyboard ==Configuration.KEYBOARD_NOKEYS ||
				getResources().getConfiguration().hardKeyboardHidden ==Configuration.HARDKEYBOARDHIDDEN_YES);
		((DefaultSoftKeyboardEN)mInputViewManager).setHardKeyboardHidden(isHardKeyboardHidden);
		return super.onCreateInputView();
	}

	private String mWordSeparators = ".,;:!?";
	private boolean mAutoCaps = false;
	private int mKeyboardStyle = 0;
	private boolean mEnableAutoHideKeyboard = true;
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.inputmethodservice.InputMethodService#onStartInputView(android
	 * .view.inputmethod.EditorInfo, boolean)
	 */
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		// Makes the next onUpdateSelection return early, so the selection report that comes with a
		// new input session does not touch the composing buffer.
		isStarting = true;
		// In phone key mode, an editor whose inputType is 0 clears the buffer, restores the
		// alphabet layout and hides the keyboard. It returns before the base class or the options
		// are set up.
		if (((DefaultSoftKeyboardEN) mInputViewManager).getKeyMode() == DefaultSoftKeyboard.KEYMODE_EN_PHONE) {
			final EditorInfo ei = getCurrentInputEditorInfo();
			if ((ei != null)) {
				if(ei.inputType ==0) {
					mComposingText.clear();
					((DefaultSoftKeyboardEN) mInputViewManager).ChangeToAlphabetIfNeeded();
					mInputViewManager.closing();
					requestHideSelf(0);
					return;
				}
			}
		}

		super.onStartInputView(attribute, restarting);

		// Sticky shift and alt never carry over from one field to the next.
		mHardShift = 0;
		mHardAlt = 0;
		updateMetaKeyStateDisplay();

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Auto caps is read from the "two_spaces" preference. fitInputType may then overwrite it
		// along with the other per-field options, so this order must stay.
		mAutoCaps = pref.getBoolean("two_spaces", true);
		//Fit keyboard
		fitInputType(pref, attribute);
		// Clearing after fitInputType ensures the new field starts with nothing composing before
		// the keyboard case and icons are reset.
		mComposingText.clear();

		((DefaultSoftKeyboard) mInputViewManager).resetCurrentKeyboard();
		((DefaultSoftKeyboard) mInputViewManager).changeKeyboardKeysCase(mKeyboardStyle!=1);
		((DefaultSoftKeyboard) mInputViewManager).ChangeKeyIconsBasedOnSkins();

	}

	/* (non-Javadoc)
	 * @see android.inputmethodservice.InputMethodService#hideWindow()
	 */
	@Override
	public void hideWindow() {
		// Marks the next selection update to be skipped, and drops uncommitted composing text
		// before the window goes away.
		isStarting = true;
		mComposingText.clear();
		mInputViewManager.onUpdateState(this);
		mInputViewManager.closing();
		// Set by onConfigurationChanged. The keyboard returns to its previous layout once, on the
		// first hide after a configuration change.
		if (mForceClose) {
			mForceClose = false;
			((DefaultSoftKeyboardEN) mInputViewManager).resetToPrevious();
		}
		super.hideWindow();
	}
	boolean isStarting = false;
	/* (non-Javadoc)
	 * @see android.inputmethodservice.InputMethodService#onUpdateSelection(int, int, int, int, int, int)
	 */
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd) {
		// Consumes exactly one selection update after a start or hide. Later updates go to the
		// base class and then flush any composing text.
		if (isStarting) {
			isStarting =false;
			return;
		}
		super.onUpdateSelection(oldSelStart, oldSelEnd,
				newSelStart, newSelEnd,
				candidatesStart, candidatesEnd);
		if (this.mComposingText.size(ComposingText.LAYER1) != 0) {
			this.updateComposingText(ComposingText.LAYER1);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// Composing text is committed before the configuration change so it is not lost when
			// the view is rebuilt. Any exception is swallowed and leaves the flag unset.
			if (this.mComposingText.size(ComposingText.LAYER1) > 0) {
				this.commitText(ComposingText.LAYER1);
			}
			super.onConfigurationChanged(newConfig);
			this.mForceClose = true;
		} catch (Exception e) {

		}
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		mScreenWidth = wm.getDefaultDisplay().getWidth();

		mScreenHeight = wm.getDefaultDisplay().getHeight();

		boolean ret = false;

		// Screens no larger than 500 by 500 pixels always run fullscreen. Larger screens defer to
		// the base class and fall back to false if it throws.
		if ((mScreenHeight <= 500) &&
				(mScreenWidth <= 500)) {
			ret = true;
		} else {
			try {
				ret = super.onEvaluateFullscreenMode();
			} catch (Exception e) {
			}
		}

		return ret;
	}

	@Override
	synchronized public boolean onEvent(KeyboardEvent ev) {
		boolean ret = false;

		switch (ev.code) {
		case -268435441:
			ret = false;
			break;

		// Flushes any composing text through updateComposingText and reports the event as handled.
		case -268435431:
			updateComposingText(ComposingText.LAYER1);
			ret = true;
			break;

		// Rebuilds and installs the input view, which runs the hardware-keyboard check in
		// onCreateInputView again.
		case -268435428:
			final View view = onCreateInputView();
			setInputView(view);
			ret = true;
			break;

		// hard key released
		case -268435425:
			// Key releases go to onKeyUpEvent, which resets one-shot meta states that were used
			// while the key was held.
			onKeyUpEvent(ev.keyEvent);
			ret = true;
			break;

		default: {		
			this.dismissPopupKeyboard();
			final KeyEvent keyEvent = ev.keyEvent;
			// In direct input mode, set by fitInputType for TYPE_NULL fields, only this event code
			// is forwarded as a raw down and up key pair, and every event reports false.
			if (mDirectInputMode == true) {
				if((ev.code == -268435442) && (mInputConnection != null) ) {
					mInputConnection.sendKeyEvent(keyEvent);
					mInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEvent.getKeyCode()));
				}
				ret = false;
			}else {
				switch (ev.code) {
				case -268435450: {
					final EditorInfo edit = getCurrentInputEditorInfo();
					// Phone fields get characters committed as typed, with no composing,
					// correction or double-space rules, and the previous event code is not
					// updated.
					if (edit.inputType == InputType.TYPE_CLASS_PHONE) {
						commitText(new String(ev.chars));
					} else {
						insertCharToComposingText(ev.chars);
						mPreviousEventCode = ev.code;
						mPreviousInputCharCode = ev.chars[0];
						ret = true;
					}
					break;
				}
				case -268435449:
					ret = false;
					switch (ev.keyEvent.getKeyCode()) {
					case KeyEvent.KEYCODE_SHIFT_LEFT:
					case KeyEvent.KEYCODE_SHIFT_RIGHT: {
						// Auto-repeat events do not advance the state, so holding shift keeps its
						// current state. Three separate presses go on, locked, off.
						if (ev.keyEvent.getRepeatCount() == 0) {
							++mHardShift;
							if (mHardShift > 2) {
								mHardShift = 0;
							}
						}
						mShiftPressing = true;
						updateMetaKeyStateDisplay();
						ret = true;
						break;
					}
					case KeyEvent.KEYCODE_ALT_LEFT:
					case KeyEvent.KEYCODE_ALT_RIGHT: {
						if (ev.keyEvent.getRepeatCount() == 0) {
							++mHardAlt;
							if (mHardAlt > 2)
								mHardAlt = 0;
						}
						mAltPressing = true;
						updateMetaKeyStateDisplay();
						ret = true;
						break;
					}
					// Back goes to processKeyEvent, where it either discards composing text or
					// closes the keyboard, and it is recorded as the previous event.
					case KeyEvent.KEYCODE_BACK:
						ret = processKeyEvent(ev.keyEvent);
						mPreviousEventCode = ev.code;
						break;
					// Arrow keys skip the flush so processKeyEvent can still see a non-empty
					// buffer and move the cursor itself.
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
						ret = processKeyEvent(ev.keyEvent);
						break;
					// Any other hardware key flushes composing text first, so the key acts on
					// committed text.
					default: {
						updateComposingText(ComposingText.LAYER1);
						ret = processKeyEvent(ev.keyEvent);
						mPreviousEventCode = ev.code;
						break;
					}
					}
					break;

				// space key
				case -268435445: {
					// Records the space key so a later separator or Enter can delete the space it
					// left. Unless the event only moved the cursor, the keyboard returns to the
					// alphabet layout.
					mPreviousEventCode = ev.code;
					this.updateComposingText(ComposingText.LAYER1);
					final DefaultSoftKeyboardEN inputManager = (DefaultSoftKeyboardEN) this.mInputViewManager;
					if (!ev.cursorChange) {
						inputManager.ChangeToAlphabetIfNeeded();
					}
					break;
				}
				case -268435442: {
					// Delete commits any composing text rather than erasing from it; with an empty
					// buffer nothing happens here and the event is not consumed.
					if (KeyEvent.KEYCODE_DEL == ev.keyEvent.getKeyCode()) {
						if (mComposingText.size(ComposingText.LAYER1) > 0) {
							this.commitText(ComposingText.LAYER1);
							this.mComposingText.clear();
							this.updateComposingText(ComposingText.LAYER1);
						}
					} else if (KeyEvent.KEYCODE_ENTER == ev.keyEvent.getKeyCode()
							&& mComposingText.size(ComposingText.LAYER1) > 0) {
						commitText(ComposingText.LAYER1);
						this.mComposingText.clear();
						if (mOptEnterPeriod) 
							commitText(".");
						sendKeyChar('\n');
					} else if (KeyEvent.KEYCODE_ENTER == ev.keyEvent.getKeyCode()) {
						// With an empty buffer, a period is added when the previous key was space
						// or the character before the cursor is a letter or digit. For example
						// "hello " then Enter gives "hello." and a newline. The trailing space is
						// removed only in the space case.
						if (mOptEnterPeriod) {
							CharSequence str = mInputConnection.getTextBeforeCursor(1, 0);
							final boolean check_content = str !=null && str.length()==1 && 
							(Character.isLetter(str.toString().charAt(0)) 
									|| Character.isDigit(str.toString().charAt(0)));
							if (mPreviousEventCode == -268435445 || check_content) {
								//to remove previous space
								if (str !=null && str.length()==1 && str.toString().charAt(0) == ' ') {
									mInputConnection.deleteSurroundingText(1, 0);
								}
								commitText(".");
							}
						}
						sendKeyChar('\n');
					} else {
						// Other keys flush and try processKeyEvent. If it does not handle them,
						// they are sent to the editor as a synthesized down and up pair, so they
						// are always consumed.
						updateComposingText(ComposingText.LAYER1);
						ret = processKeyEvent(ev.keyEvent);
						if (ret == false) {
							mInputConnection.sendKeyEvent(ev.keyEvent);
							mInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,ev.keyEvent.getKeyCode()));
							ret = true;
						}
						mPreviousEventCode = ev.code;
					}
					break;

				}
				// Commits and clears composing text; the event is still reported as not consumed.
				case -268435439:
					this.commitText(ComposingText.LAYER1);
					this.mComposingText.clear();
					this.updateComposingText(ComposingText.LAYER1);
					break;
				}
				break;
			}
		}
		}

		return ret;
	}

	@Override
	public void sendKeyChar(char charCode) {
		// Only newline is acted on: the editor action is tried first, and a raw Enter key pair is
		// sent only when no action applies. Other characters produce nothing here.
		if (charCode == '\n' && !sendDefaultEditorAction(true)) {
			this.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
		}
	}

	@Override
	public boolean sendDefaultEditorAction(boolean fromEnterKey) {
		boolean ret = true;
		final EditorInfo ei = getCurrentInputEditorInfo();
		// An action runs only when the editor exists and declares one. Enter must also not be
		// excluded by IME_FLAG_NO_ENTER_ACTION. It returns true even if no connection is available
		// to perform it.
		if ((ei != null)
				&& ((!fromEnterKey) || ((EditorInfo.IME_FLAG_NO_ENTER_ACTION & ei.imeOptions) == 0))
				&& (EditorInfo.IME_ACTION_NONE != (ei.imeOptions & EditorInfo.IME_MASK_ACTION))) {
			final InputConnection ic = getCurrentInputConnection();
			if (ic != null) {
				ic.performEditorAction(ei.imeOptions & EditorInfo.IME_MASK_ACTION);
			}
		} else {
			ret = false;
		}

		return ret;
	}

	@Override
	public void sendDownUpKeyEvents(int keyEventCode) {
		final InputConnection ic = getCurrentInputConnection();
		if (null != ic) {
			// Both events share one down time, and the up event takes a fresh event time. The
			// editor therefore sees them as one press.
			final long eventTime = SystemClock.uptimeMillis();
			ic.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyEventCode, 0, 0, 0, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD
					| KeyEvent.FLAG_KEEP_TOUCH_MODE));
			ic.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, keyEventCode, 0,
					0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
		}

	}

	private boolean processKeyEvent(KeyEvent ev) {
		boolean handled = false;
		int key = ev.getKeyCode();
		final EditorInfo edit = this.getCurrentInputEditorInfo();
		// Printing keys produce characters. Space, Sym and the navigation keys are handled in the
		// branches below, and unhandled keys return false so onEvent can forward them.
		if (ev.isPrintingKey()) {
			// When shift and alt are both active, sticky or held, the combined character is
			// resolved first. Keys with no such character, dead accents or the private-area value
			// are swallowed after releasing one-shot states.
			if ( ((mHardShift > 0 && mHardAlt > 0) ) ||
					(ev.isAltPressed() && ev.isShiftPressed()) ) {
				final int tmpUnicodeChar = ev.getUnicodeChar(KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON);

				if (tmpUnicodeChar == 0 || 0 != (KeyCharacterMap.COMBINING_ACCENT & tmpUnicodeChar)
						|| PRIVATE_AREA_CODE == tmpUnicodeChar) {
					if (mHardShift == 1)
						mShiftPressing = false;

					if (mHardAlt == 1)
						mAltPressing = false;

					if ((!ev.isAltPressed()) && mHardAlt == 1)
						mHardAlt = 0;

					if ((!ev.isShiftPressed()) && mHardShift == 1)
						mHardShift = 0;

					if (!ev.isShiftPressed() && !ev.isAltPressed())
						this.updateMetaKeyStateDisplay();
					return true;
				}
			}

			// With no sticky meta state, auto caps can uppercase letters. mHardShift is 0 here, so
			// the test means "caps mode is on". It applies to A–Z only, leaving digits and symbols
			// unshifted.
			if ( (mHardShift == 0) && (mHardAlt == 0) ) {
				final int shiftstate = mAutoCaps ? getShiftKeyState(edit) : 0;
				if(mHardShift!=shiftstate && (key>=KeyEvent.KEYCODE_A && key<=KeyEvent.KEYCODE_Z))
					this.insertCharToComposingText(ev.getUnicodeChar(KeyEvent.META_SHIFT_ON));
				else 
					this.insertCharToComposingText(ev.getUnicodeChar());
			} else {
				// Sticky states index the toggle tables, for example shift 2 and alt 0 take
				// mShiftKeyToggle[2] with no alt bits.
				this.insertCharToComposingText(ev.getUnicodeChar(mShiftKeyToggle[mHardShift] | mAltKeyToggle[mHardAlt]));

				// One-shot states are spent by this character. They reset now unless the physical
				// key is still held, in which case onKeyUpEvent resets them on release; locked
				// states stay.
				if (mHardShift == 1)
					mShiftPressing = false;

				if (mHardAlt == 1)
					mAltPressing = false;

				if ((!ev.isAltPressed()) && mHardAlt == 1)
					mHardAlt = 0;

				if ((!ev.isShiftPressed()) && mHardShift == 1)
					mHardShift = 0;

				if (!ev.isShiftPressed() && !ev.isAltPressed())
					this.updateMetaKeyStateDisplay();

			}

			// Phone fields flush each character at once rather than leaving it in the buffer.
			if (edit.inputType == InputType.TYPE_CLASS_PHONE) {
				this.commitText(ComposingText.LAYER1);
				this.mComposingText.clear();
			}
			handled = true;
		} else if (key == KeyEvent.KEYCODE_SPACE) {

			// Alt+Space flushes composing text and drops alt instead of typing a space. Otherwise
			// the space follows the double-space rule in insertCharToComposingText.
			if (ev.isAltPressed()) {
				this.commitText(ComposingText.LAYER1);
				this.mComposingText.clear();
				this.updateComposingText(ComposingText.LAYER1);
				mHardAlt = 0;
				this.updateMetaKeyStateDisplay();
			} else {
				this.insertCharToComposingText(SPACE);
			}

			handled = true;
		} else {
			// Sym commits composing text and cancels alt, then falls through to the checks below.
			if (key == KeyEvent.KEYCODE_SYM) {
				this.commitText(ComposingText.LAYER1);
				this.mComposingText.clear();
				this.updateComposingText(ComposingText.LAYER1);
				mHardAlt = 0;
				this.updateMetaKeyStateDisplay();
			}

			// These actions apply only while text is composing. Elsewhere in this class the buffer
			// is committed right after each insert, so this branch runs only when a key arrives
			// with text still composing.
			if (mComposingText.size(ComposingText.LAYER1) > 0) {
				switch (key) {
				// The Enter key is sent before the composing text and period are committed. The
				// keyboard hides only when auto-hide is on, which fitInputType enables for text
				// password fields.
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER: 
					mInputConnection.sendKeyEvent(ev);
					mInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, ev.getKeyCode()));
					commitText(ComposingText.LAYER1);
					this.mComposingText.clear();
					if (mOptEnterPeriod) 
						commitText(".");
					if(mEnableAutoHideKeyboard) {
						mInputViewManager.closing();
						requestHideSelf(0);
					}
					handled = true;
					break;
				case KeyEvent.KEYCODE_BACK:
					this.mComposingText.clear();
					mInputViewManager.closing();
					requestHideSelf(0);
					break;
				case KeyEvent.KEYCODE_DEL:
					this.mComposingText.delete(ComposingText.LAYER1, false);
					this.updateComposingText(ComposingText.LAYER1);
					handled = true;
					break;
				// Moves the caret one place right of the current selection start, as read from
				// extracted text. The key is consumed even when no extracted text is available.
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				{
					final ExtractedTextRequest editorTextRequest = new ExtractedTextRequest();
					editorTextRequest.hintMaxLines = 1;

					ExtractedText extractedText = mInputConnection.getExtractedText(editorTextRequest, 0);

					if (extractedText != null)
					{
						int startPosition = extractedText.selectionStart;
						startPosition++;
						mInputConnection.setSelection(startPosition, startPosition);
					}
					handled =true;
					break;
				}
				case KeyEvent.KEYCODE_DPAD_LEFT: {
					final ExtractedTextRequest editorTextRequest = new ExtractedTextRequest();
					editorTextRequest.hintMaxLines = 1;

					ExtractedText extractedText = mInputConnection.getExtractedText(editorTextRequest, 0);

					if (extractedText != null)
					{
						int startPosition = extractedText.selectionStart;
						// At the start of the text the caret stays put, yet the key still counts
						// as handled.
						if (startPosition > 0)
						{
							startPosition--;
							mInputConnection.setSelection(startPosition, startPosition);
						}
					}
					handled =true;
					break;
				}
				default:
					break;
				}

			} else {
				// With an empty buffer, Enter and Back only hide the keyboard. When auto-hide is
				// off or the view is not shown, they are left unhandled for the caller.
				switch (key) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					if(mEnableAutoHideKeyboard) {
						mInputViewManager.closing();
						requestHideSelf(0);
						handled =true;
					}
					break;
				case KeyEvent.KEYCODE_BACK:
				{
					// Releases the soft backspace key before closing, so no key stays drawn as
					// pressed.
					if (isInputViewShown()) {
						((DefaultSoftKeyboard) mInputViewManager).onRelease(DefaultSoftKeyboard.KEYCODE_QWERTY_BACKSPACE);
						mInputViewManager.closing();
						requestHideSelf(0);
						handled =true;
					}
					break;
				}
				default:
					break;
				}
			}
		}
		return handled;
	}

	/**
	 * Update the composing text.
	 * 
	 * @param layer
	 *          layer of composing text to update.
	 */
	private void updateComposingText(int layer) {
		// Commits the given layer through correctWordIfNeeded and empties the buffer. Nothing
		// stays composing after this call.
		this.commitText(layer);
		this.mComposingText.clear();

	}

	/**
	 * Commit the composing text to the input connection
	 * 
	 * @param layer
	 *          text layer to be committed from composing text.
	 */
	private void commitText(int layer) {
		// Every commit from the buffer passes through contraction correction, with the cursor
		// placed after the inserted text.
		final String candidate = mComposingText.toString(layer);
		mInputConnection.commitText(correctWordIfNeeded(candidate), 1);
	}

	/**
	 * Commit the composing text to the input connection
	 *
	 * @param str
	 *          text to be committed.
	 */
	private void commitText(String str) {
		mInputConnection.commitText(str, 1);
	}

	protected void dismissPopupKeyboard() {
		final DefaultSoftKeyboardEN kbd = (DefaultSoftKeyboardEN) this.mInputViewManager;
		if (kbd != null)
			kbd.dismissPopupKeyboard();
	}

	private void updateMetaKeyStateDisplay() {
		// Maps each of the nine shift/alt combinations (0, 1 or 2 each) to its indicator mode.
		// Values outside 0–2 keep the off/off default.
		int state = DefaultSoftKeyboard.HARD_KEYMODE_SHIFT_OFF_ALT_OFF;
		// Indicator mode for each shift/alt combination
		if ((mHardShift == 0) && (mHardAlt == 0))
			state = DefaultSoftKeyboard.HARD_KEYMODE_SHIFT_OFF_ALT_OFF;
		else if ((mHardShift == 1) && (mHardAlt == 0))
			state = DefaultSoftKeyboard.HARD_KEYMODE_SHIFT_ON_ALT_OFF;
		else if ((mHardShift == 2) && (mHardAlt == 0))
			state = DefaultSoftKeyboard.HARD_KEYMODE_SHIFT_LOCK_ALT_OFF;
		else if ((mHardShift == 0) && (mHardAlt == 1))
			state = DefaultSoftKeyboard.HARD_KEYMODE_SHIFT_OFF_ALT_ON;
		else if ((mHardShift == 0) && (mHardAlt == 2))
			state = DefaultSoftKeyboard.HARD_KEYMODE_SHIFT_OFF_ALT_LOCK;
		else if ((mHardShift == 1) && (mHardAlt == 1))
			state = DefaultSoftKeyboard.HARD_KEYMODE_SHIFT_ON_ALT_ON;
		else if ((mHardShift == 1) && (mHardAlt == 2))
			state = DefaultSoftKeyboard.HARD_KEYMODE_SHIFT_ON_ALT_LOCK;
		else if ((mHardShift == 2) && (mHardAlt == 1))
			state = DefaultSoftKeyboard.HARD_KEYMODE_SHIFT_LOCK_ALT_ON;
		else if ((mHardShift == 2) && (mHardAlt == 2))
			state = DefaultSoftKeyboard.HARD_KEYMODE_SHIFT_LOCK_ALT_LOCK;

		((DefaultSoftKeyboard) this.mInputViewManager).updateIndicator(state);
	}

	private void onKeyUpEvent(KeyEvent ev) {

		final int key = ev.getKeyCode();

		// A shift release resets shift only after a character used it while it was held. For
		// example: hold shift, type "a", release, and shift returns to off. A plain tap keeps its
		// one-shot or locked state.
		if (mShiftPressing == false) {
			if (key == KeyEvent.KEYCODE_SHIFT_LEFT || key == KeyEvent.KEYCODE_SHIFT_RIGHT) {
				mHardShift = 0;
				mShiftPressing = true;
				updateMetaKeyStateDisplay();
			}
		}

		if (mAltPressing == false) {
			if (key == KeyEvent.KEYCODE_ALT_LEFT || key == KeyEvent.KEYCODE_ALT_RIGHT) {
				mHardAlt = 0;
				mAltPressing = true;
				updateMetaKeyStateDisplay();
			}
		}

	}
	private void fitInputType(SharedPreferences preference, EditorInfo info) {
		// TYPE_NULL fields switch to direct input mode. This method only ever sets that flag to
		// true and leaves the other options unchanged.
		if(info.inputType == InputType.TYPE_NULL) 
			mDirectInputMode = true;
		else {			
			// Auto-hide is off by default and turned back on only for the exact text-password
			// class-and-variation pair below.
			mEnableAutoHideKeyboard = false;
			// Both the double-space and the Enter-period options start from the "two_spaces"
			// preference, which defaults to true.
			mOptTwoSpaces = mOptEnterPeriod = preference.getBoolean("two_spaces", true); 
			// The keyboard style preference is stored as a string and parsed as an int. A value of
			// 1 selects the key case chosen in onStartInputView.
			mKeyboardStyle = Integer.parseInt(preference.getString(getString(R.string.SettingsKeyboardStyle), "0"));
			switch(info.inputType & (InputType.TYPE_MASK_CLASS|InputType.TYPE_MASK_VARIATION)) { 
			case InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD: {
				mEnableAutoHideKeyboard = true;
			}
			break;

			default:
				break;
			}
			// Password, email, person-name, URI and no-suggestions text fields turn off
			// double-space and auto caps. Single-line text fields also turn off the Enter period.
			switch(info.inputType & InputType.TYPE_MASK_CLASS) {
			case InputType.TYPE_CLASS_TEXT: {
				int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
				if((variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) || (variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
					mOptTwoSpaces = mAutoCaps =false;
				}

				if ((variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) 
						|| (variation == InputType.TYPE_TEXT_VARIATION_PERSON_NAME)) {
					mOptTwoSpaces = mAutoCaps =false;
				}

				if (variation == InputType.TYPE_TEXT_VARIATION_URI) {
					mOptTwoSpaces = mAutoCaps =false;
				}
				if ((info.inputType & TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) {
					mOptTwoSpaces = mAutoCaps =false;
				}
				if ((info.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
					mOptEnterPeriod = false;
				}
			}
			break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Commits every recognized phrase from the broadcast with a trailing space. The connection is
	 * fetched again before each commit, because the broadcast can arrive outside a key event.
	 */
	private final BroadcastReceiver mSpeechReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("BROADCAST_RECORDED_SPEECH"))
			{
				ArrayList<String> matches = intent.getStringArrayListExtra("SPEECH");
				for (int i = 0; i < matches.size(); i++)
				{
					String str = matches.get(i);
					mInputConnection = getCurrentInputConnection();
					commitText(str + " ");
				}
			}
		}
	};
	 public String getTextToConcatenateWithCharacter()
	    {
	        String res = null;
	        int count = 1;
	        CharSequence str = mInputConnection.getTextBeforeCursor(count, 0);
	        // Widens the window one character at a time while the newest character at the front is
	        // a letter and the editor returned the full count. The result is the run of letters
	        // just before the cursor, for example "ab cd|" gives "cd". With no letter there, it
	        // returns null.
	        while(str != null && str.length() > 0 && Character.isLetter(str.toString().charAt(0)) && (count == str.toString().length())) {
	            res = str.toString();
	            count++;
	            str = mInputConnection.getTextBeforeCursor(count, 0);
	        }
	        return res;
	    }
	public void playSound(int keyCode) {
		// Skipped when the sound manager is absent, for example after onDestroy has released it.
		if(mSoundManager != null)
			mSoundManager.play(keyCode);
	}
}
