/*
 * Runs the English keyboard service under Robolectric and drives it the way Android would. start
 * creates the service and binds a new EditText field, press feeds keys through the keyboard's
 * onPress, onKey and onRelease, and hardKey sends hardware key events to the service. Each test
 * then checks the field's text or the keys of the shown keyboard, found by their codes and labels.
 * Settings must be committed before start, since they are read when the view starts.
 */
package com.brarivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.brarivan.en.DefaultSoftKeyboardEN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KeyboardENTest {
	private EditText field;
	private KeyboardEN ime;
	private DefaultSoftKeyboardEN keyboard;

	/** Creates the keyboard as Android does and binds it to a new field. */
	private void start(int inputType, int imeOptions) {
		// create() runs the service's onCreate, and the cast requires the manager it makes to be a
		// DefaultSoftKeyboardEN.
		ime = Robolectric.buildService(KeyboardEN.class).create().get();
		keyboard = (DefaultSoftKeyboardEN) ime.mInputViewManager;
		edit(inputType, imeOptions);
	}

	/** Binds the keyboard to a new field and shows it, as Android does when the user taps one. */
	private void edit(int inputType, int imeOptions) {
		// The field is bound first and the view started after, the same order as onStartInput then
		// onStartInputView.
		ime.onStartInputView(bind(inputType, imeOptions), false);
	}

	/** Starts a new field as Android does for each field it focuses, the keyboard not shown. */
	private EditorInfo bind(int inputType, int imeOptions) {
		// windowFocusChanged(true) gives the activity window focus, so the field can take focus
		// before its connection is made.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
		field = new EditText(activity);
		field.setInputType(inputType);
		field.setImeOptions(imeOptions);
		activity.setContentView(field);
		field.requestFocus();
		EditorInfo info = new EditorInfo();
		// onCreateInputConnection fills info from the field: the inputType and imeOptions set
		// above, plus any flags the field adds itself.
		InputConnection ic = field.onCreateInputConnection(info);
		// doStartInput is not public, so it is called by reflection; it leads to onStartInput,
		// which keeps this connection as the current one.
		ReflectionHelpers.callInstanceMethod(ime, "doStartInput",
				ClassParameter.from(InputConnection.class, ic), ClassParameter.from(EditorInfo.class, info),
				ClassParameter.from(boolean.class, false));
		return info;
	}

	private SharedPreferences.Editor settings() {
		// These writes go to the same default preferences the service reads, so commit them before
		// start or edit.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	private void press(int... codes) {
		for (int code : codes) {
			// This is the same order a KeyboardView uses. Idling the main looper runs any work the
			// key posted before the next key is pressed.
			keyboard.onPress(code);
			keyboard.onKey(code, new int[] { code });
			keyboard.onRelease(code);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits past a double tap, which the keyboard times by the wall clock. */
	private void later() throws InterruptedException {
		Thread.sleep(700);
	}

	private void type(String text) {
		for (char c : text.toCharArray()) {
			// Each char is pressed as its own key code, so 'a' presses code 97.
			press(c);
		}
	}

	private Keyboard shown() {
		// getKeyboardView is cast to KeyboardView to read the keyboard now attached.
		return ((KeyboardView) keyboard.getKeyboardView()).getKeyboard();
	}

	/** The labels of the shown keyboard's keys, from the first key, as one string. */
	private String labels(int count) {
		StringBuilder buf = new StringBuilder();
		// This takes the first count keys in layout order; subList throws if the keyboard has
		// fewer.
		for (Keyboard.Key key : shown().getKeys().subList(0, count)) {
			buf.append(key.label);
		}
		return buf.toString();
	}

	private Keyboard.Key key(int code) {
		for (Keyboard.Key key : shown().getKeys()) {
			if (key.codes[0] == code) {
				return key;
			}
		}
		// The result is null when the shown keyboard has no key with that first code, so a caller
		// reading its label fails.
		return null;
	}

	private String text() {
		return field.getText().toString();
	}

	@Test
	public void startShowsTheLettersInUpperCase() {
		start(InputType.TYPE_CLASS_TEXT, 0);
		// Labels are upper case under the default style, even though unshifted letters type lower
		// case.
		assertEquals("QWERTYUIOP", labels(10));
		assertEquals(35, shown().getKeys().size());
	}

	@Test
	public void typingWordsAndPunctuation() {
		start(InputType.TYPE_CLASS_TEXT, 0);
		type("hi there");
		assertEquals("hi there", text());
		type("  ");
		// The second space turns into a period and a space: "hi there " plus " " gives "hi there.
		// ".
		assertEquals("hi there. ", text());
		type("now ,");
		// A comma after a space takes that space's place, so "now ," ends as "now,".
		assertEquals("hi there. now,", text());
	}

	@Test
	public void backspaceDeletesTheCharacterBeforeTheCursor() {
		start(InputType.TYPE_CLASS_TEXT, 0);
		type("hi");
		// -100 is pressed once and removes only the last character.
		press(-100);
		assertEquals("h", text());
	}

	@Test
	public void enterEndsTheSentenceOnANewLine() {
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
		type("hi");
		press(-101);
		// In a multi-line field the enter key ends the sentence with a period before the newline.
		assertEquals("hi.\n", text());
	}

	@Test
	public void enterPerformsTheFieldsAction() {
		start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO);
		int[] action = { -1 };
		field.setOnEditorActionListener((v, actionId, event) -> {
			action[0] = actionId;
			return true;
		});
		type("hi");
		press(-101);
		// With IME_ACTION_GO, the field's listener receives the action and no newline is typed.
		assertEquals(EditorInfo.IME_ACTION_GO, action[0]);
		assertEquals("hi", text());
		assertEquals("Go", key(-101).label);
	}

	@Test
	public void enterKeyFollowsTheFieldsAction() {
		start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT);
		assertEquals("Next", key(-101).label);
		start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEND);
		assertEquals("Send", key(-101).label);
		start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
		// getCreatedFromResId gives the resource the icon was loaded from.
		assertEquals(R.drawable.sym_keyboard_search, shadowOf(key(-101).icon).getCreatedFromResId());
		// Even with IME_ACTION_GO, a multi-line field gets the enter icon rather than a label.
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_GO);
		assertEquals(R.drawable.key_qwerty_enter, shadowOf(key(-101).icon).getCreatedFromResId());
	}

	@Test
	public void recordedSpeechIsTyped() throws Exception {
		start(InputType.TYPE_CLASS_TEXT, 0);
		// The receiver joins the recognized words with spaces and adds one after the last word.
		ime.sendBroadcast(new Intent("BROADCAST_RECORDED_SPEECH")
				.putStringArrayListExtra("SPEECH", new ArrayList<String>(Arrays.asList("good", "morning"))));
		ShadowLooper.idleMainLooper();
		assertEquals("good morning ", text());
		// Before Android 13 only this app's signature permission keeps other apps' broadcasts out.
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is lowered only while the second service is created and is restored in finally,
		// so no other test sees the change.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
		try {
			ime = Robolectric.buildService(KeyboardEN.class).create().get();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		List<ShadowApplication.Wrapper> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
		// The receiver registered last is the one the second service just registered.
		String permission = receivers.get(receivers.size() - 1).broadcastPermission;
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, ime.getPackageManager().getPermissionInfo(permission, 0).protectionLevel);
	}

	private int iconOf(int code) {
		return shadowOf(key(code).icon).getCreatedFromResId();
	}

	@Test
	public void shiftOnceThenLocked() throws InterruptedException {
		start(InputType.TYPE_CLASS_TEXT, 0);
		// One tap shifts one letter, so "ab" types "Ab".
		press(-1);
		type("ab");
		later();
		// After the wait, two quick taps lock shift and "cd" types "CD"; a later single tap
		// unlocks it, so "e" is lower case.
		press(-1, -1);
		assertEquals(R.drawable.sym_keyboard_shift_locked, iconOf(-1));
		type("cd");
		later();
		press(-1);
		type("e");
		assertEquals("AbCDe", text());
		assertEquals(R.drawable.sym_keyboard_shift, iconOf(-1));
	}

	@Test
	public void symbolsTapAndSpaceBringTheLettersBack() throws InterruptedException {
		start(InputType.TYPE_CLASS_TEXT, 0);
		// -114 opens the symbols, whose toggle key then reads "ABC"; shift switches between the
		// two symbol pages.
		press(-114);
		assertEquals("1234567890", labels(10));
		assertEquals("ABC", key(-114).label);
		press(-1);
		assertEquals("~`|\\{}[]<>", labels(10));
		press(-1);
		// Typing a space after a symbol returns to the letters.
		type("1 ");
		assertEquals("QWERTYUIOP", labels(10));
		press(-114);
		press('2');
		// The wait keeps the next tap from counting as a double tap, so that tap only returns to
		// the letters.
		later();
		press(-114);
		assertEquals("QWERTYUIOP", labels(10));
		assertEquals("1 2", text());
	}

	@Test
	public void symbolsLockedByDoubleTap() throws InterruptedException {
		start(InputType.TYPE_CLASS_TEXT, 0);
		// A double tap locks the symbols, and a space then no longer brings the letters back.
		press(-114, -114);
		assertEquals(R.drawable.sym_keyboard_toggle_locked, iconOf(-114));
		type("1 ");
		assertEquals("1234567890", labels(10));
		later();
		press(-114);
		assertEquals("QWERTYUIOP", labels(10));
	}

	@Test
	public void layoutSettingChoosesTheLetters() {
		// Setting "1" picks QWERTZ and "2" picks AZERTY, in the order of LETTER_LAYOUTS.
		settings().putString("keyboard_layout", "1").commit();
		start(InputType.TYPE_CLASS_TEXT, 0);
		assertEquals("QWERTZUIOP", labels(10));
		settings().putString("keyboard_layout", "2").commit();
		start(InputType.TYPE_CLASS_TEXT, 0);
		assertEquals("AZERTYUIOP", labels(10));
	}

	@Test
	public void styleSettingGivesLowerCaseLabels() {
		settings().putString("keyboard_style", "1").commit();
		start(InputType.TYPE_CLASS_TEXT, 0);
		// Style "1" shows lower-case labels.
		assertEquals("qwertyuiop", labels(10));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsTheLandscapeLockedIcons() {
		start(InputType.TYPE_CLASS_TEXT, 0);
		press(-1, -1);
		assertEquals(R.drawable.land_sym_keyboard_shift_locked, iconOf(-1));
		press(-114, -114);
		assertEquals(R.drawable.land_sym_keyboard_toggle_locked, iconOf(-114));
	}

	@Test
	public void phoneFieldTypesDigitsOnTheKeypad() {
		start(InputType.TYPE_CLASS_PHONE, 0);
		// The phone keypad reads as key mode 2 and the letters as 0.
		assertEquals(2, keyboard.getKeyMode());
		assertEquals("123", labels(3));
		type("5#");
		assertEquals("5#", text());
		// A new field of another class brings the letters back, since the key mode is picked again
		// on each start.
		edit(InputType.TYPE_NULL, 0);
		assertEquals(0, keyboard.getKeyMode());
		assertEquals("QWERTYUIOP", labels(10));
	}

	@Test
	public void emailFieldHasComAndAtKeys() {
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0);
		assertEquals(".com", key(63).label);
		assertEquals("@", key(44).label);
		type("me?,");
		// '?' and ',' type ".com" and "@" in the e-mail field, and get their own labels back in a
		// plain text field.
		assertEquals("me.com@", text());
		edit(InputType.TYPE_CLASS_TEXT, 0);
		assertEquals("?", key(63).label);
		assertEquals(",", key(44).label);
	}

	@Test
	public void holdingQuestionMarkOpensTheSettings() throws InterruptedException {
		start(InputType.TYPE_CLASS_TEXT, 0);
		press('?');
		// Idling for one second runs whatever the tap posted; a quick press and release types '?'
		// and opens nothing.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("?", text());
		assertNull(shadowOf(ime).getNextStartedActivity());
		later();
		// onPress without onRelease, followed by 700 ms of the looper's clock, lets the hold fire
		// and start KeyboardPreferences.
		keyboard.onPress('?');
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertEquals(KeyboardPreferences.class.getName(), shadowOf(ime).getNextStartedActivity().getComponent().getClassName());
	}

	/** Stands in for the system's side of the service: records each request to hide the keyboard. */
	private boolean[] hideRequests() {
		boolean[] requested = { false };
		// mPrivOps is the service's link to the system; the replacement records every
		// hideMySoftInput call.
		InputMethodPrivilegedOperations ops = ReflectionHelpers.getField(ime, "mPrivOps");
		ops.set(new IInputMethodPrivilegedOperations.Default() {
			@Override
			public void hideMySoftInput(ImeTracker.Token token, int flags, int reason, AndroidFuture future) {
				requested[0] = true;
				// Completing the future answers the call, as the system side would.
				future.complete(null);
			}
		});
		return requested;
	}

	@Test
	public void closeKeyHidesTheKeyboard() {
		start(InputType.TYPE_CLASS_TEXT, 0);
		boolean[] hidden = hideRequests();
		// -105 is the close key, whose handling ends in requestHideSelf.
		press(-105);
		assertTrue(hidden[0]);
	}

	@Test
	public void feedbackSettings() {
		// All three settings are committed before start, because the service reads them when it
		// starts.
		settings().putBoolean("key_sound", true).putBoolean("key_vibration", true).putBoolean("popup_preview", false).commit();
		start(InputType.TYPE_CLASS_TEXT, 0);
		press('a');
		SoundManager sound = ReflectionHelpers.getField(ime, "mSoundManager");
		// A key press plays R.raw.click and vibrates for 30 ms, and the preview popup stays off.
		assertTrue(shadowOf(sound.soundPool).wasResourcePlayed(R.raw.click));
		assertEquals(30, shadowOf((Vibrator) ime.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertFalse(((KeyboardView) keyboard.getKeyboardView()).isPreviewEnabled());
	}

	@Test
	public void configurationChangeResetsTheKeyMode() {
		start(InputType.TYPE_CLASS_TEXT, 0);
		press(-114);
		// The key mode returns to the letters (0) once the window hides after a configuration
		// change.
		ime.onConfigurationChanged(ime.getResources().getConfiguration());
		ime.hideWindow();
		assertEquals(0, keyboard.getKeyMode());
	}

	/** Presses and releases a key of a hardware keyboard. */
	private boolean hardKey(int keyCode) {
		// This returns whether onKeyDown consumed the key; the key-up is always sent too.
		boolean handled = ime.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		ime.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		return handled;
	}

	@Test
	public void hardwareKeysType() {
		start(InputType.TYPE_CLASS_TEXT, 0);
		hardKey(KeyEvent.KEYCODE_A);
		hardKey(KeyEvent.KEYCODE_B);
		hardKey(KeyEvent.KEYCODE_1);
		assertEquals("ab1", text());
	}

	@Test
	public void hardwareKeysTypeWithoutTheOnScreenKeyboard() {
		// Only bind runs here and never onStartInputView, so hardware keys type with no keyboard
		// view started.
		ime = Robolectric.buildService(KeyboardEN.class).create().get();
		bind(InputType.TYPE_CLASS_TEXT, 0);
		EditText first = field;
		hardKey(KeyEvent.KEYCODE_H);
		hardKey(KeyEvent.KEYCODE_I);
		// A tapped shift capitalizes the next letter only.
		hardKey(KeyEvent.KEYCODE_SHIFT_LEFT);
		hardKey(KeyEvent.KEYCODE_A);
		assertEquals("hiA", text());
		// Binding a second field moves the connection, and the first field keeps its text.
		bind(InputType.TYPE_CLASS_TEXT, 0);
		hardKey(KeyEvent.KEYCODE_B);
		assertEquals("b", text());
		assertEquals("hiA", first.getText().toString());
	}

	private void assertIndicator(int id, int textColor, int background) {
		// mSubView holds the shift and alt indicators; each check reads the text color and the
		// ColorDrawable background color.
		TextView view = keyboard.mSubView.findViewById(id);
		assertEquals(ime.getColor(textColor), view.getCurrentTextColor());
		assertEquals(ime.getColor(background), ((ColorDrawable) view.getBackground()).getColor());
	}

	@Test
	public void hardwareShiftAndAltAreSticky() {
		start(InputType.TYPE_CLASS_TEXT, 0);
		hardKey(KeyEvent.KEYCODE_SHIFT_LEFT);
		// One shift tap shows caps_on, which clears after one letter types "A".
		assertIndicator(R.id.shift, R.color.indicator_textcolor_caps_on, R.color.indicator_textbackground_default);
		hardKey(KeyEvent.KEYCODE_A);
		hardKey(KeyEvent.KEYCODE_B);
		assertEquals("Ab", text());
		assertIndicator(R.id.shift, R.color.indicator_textcolor_caps_off, R.color.indicator_textbackground_default);
		hardKey(KeyEvent.KEYCODE_SHIFT_LEFT);
		// Two taps lock shift, leaving mHardShift at 2 and showing the lock background.
		hardKey(KeyEvent.KEYCODE_SHIFT_LEFT);
		assertEquals(2, (int) ReflectionHelpers.getField(ime, "mHardShift"));
		assertIndicator(R.id.shift, R.color.indicator_textcolor_caps_lock, R.color.indicator_background_lock_caps);
		hardKey(KeyEvent.KEYCODE_ALT_LEFT);
		assertIndicator(R.id.alt, R.color.indicator_textcolor_alt_on, R.color.indicator_textbackground_default);
		hardKey(KeyEvent.KEYCODE_ALT_LEFT);
		assertIndicator(R.id.alt, R.color.indicator_textcolor_alt_lock, R.color.indicator_background_lock_alt);
		// From the locked states, one more tap of each key turns it off.
		hardKey(KeyEvent.KEYCODE_SHIFT_LEFT);
		hardKey(KeyEvent.KEYCODE_ALT_LEFT);
		assertIndicator(R.id.shift, R.color.indicator_textcolor_caps_off, R.color.indicator_textbackground_default);
		assertIndicator(R.id.alt, R.color.indicator_textcolor_alt_off, R.color.indicator_textbackground_default);
	}

	@Test
	public void hardwareShiftHeldWhileTypingDropsOnRelease() {
		start(InputType.TYPE_CLASS_TEXT, 0);
		ime.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		// The A key-down carries META_SHIFT_ON, as a real key pressed while shift is held does.
		ime.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
		ime.onKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
		// Once shift is released after being used with a key, it no longer applies, so B types
		// lower case.
		hardKey(KeyEvent.KEYCODE_B);
		assertEquals("Ab", text());
	}

	@Test
	public void hardwareBackHidesTheKeyboardAndArrowsGoToTheField() {
		start(InputType.TYPE_CLASS_TEXT, 0);
		boolean[] hidden = hideRequests();
		// An arrow key is not consumed, so it goes on to the field.
		assertFalse(hardKey(KeyEvent.KEYCODE_DPAD_LEFT));
		// Shown, as showWindow leaves it; showing it for real takes a window token from the system.
		ReflectionHelpers.setField(ime, "mDecorViewVisible", true);
		// Back is consumed, and the service asks the system to hide the keyboard.
		assertTrue(hardKey(KeyEvent.KEYCODE_BACK));
		assertTrue(hidden[0]);
	}
}
