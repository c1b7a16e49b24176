/*
 * Connects Android's input method lifecycle to a keyboard engine and its view manager. Key events
 * and lifecycle points become KeyboardEvent objects handed to the abstract onEvent, while view and
 * settings work goes to mInputViewManager. onStartInput stores the field's connection for every
 * field. onStartInputView then resets direct input and passes the settings and the field's
 * EditorInfo to the manager. Subclasses supply onEvent, openPreferences and mInputViewManager,
 * which these lifecycle methods use without a null check.
 */
package com.brarivan;

import android.inputmethodservice.InputMethodService;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The input method service that joins the keyboard engine (onEvent) to its InputViewManager.
 */
public abstract class InputMethodBase extends InputMethodService {

	protected ComposingText mComposingText;
	protected InputViewManager mInputViewManager;
	protected InputConnection mInputConnection;

	/** The field takes raw key events instead of text */
	protected boolean mDirectInputMode;
	protected boolean mAutoHideMode;
	/** The keyboard is to be reset when its window next hides */
	protected boolean mForceClose;
	protected boolean mConcatenatedCandidate;
	protected int mPreviousInputCharCode;

	protected int mScreenWidth;
	protected int mScreenHeight;

	/**
	 * Handles an event of the keyboard.
	 * 
	 * @return whether the event was consumed
	 */
	public abstract boolean onEvent(KeyboardEvent ev);

	public abstract void openPreferences();

	@Override
	public View onCreateInputView() {
		// The size comes from mScreenWidth and mScreenHeight, which stay 0 unless a subclass sets
		// them before the view is created.
		return mInputViewManager.initView(this, mScreenWidth, mScreenHeight);
	}

	/** Creates the keyboard's views when Android first starts a field, before it is shown. */
	@Override
	public void onInitializeInterface() {
		super.onInitializeInterface();
		// The event carries character 0, so its chars hold one U+0000 char.
		onEvent(new KeyboardEvent(-268435428, 0));
	}

	/** Android starts each field here, whether or not the on-screen keyboard is shown. */
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		// The connection is kept until the next onStartInput replaces it, so hardware keys reach
		// the current field even when the keyboard view is never started.
		mInputConnection = getCurrentInputConnection();
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		// The flag is cleared each time the view starts, so a raw-key mode from an earlier field
		// does not carry into this one.
		mDirectInputMode = false;
		mInputViewManager.setPreferences(PreferenceManager.getDefaultSharedPreferences(this), attribute);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The || short-circuits: super.onKeyDown runs only when onEvent returns false, so the
		// service's default handling applies only to events the engine leaves.
		return onEvent(new KeyboardEvent(-268435449, event)) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up always goes on to super, whatever onEvent returns.
		onEvent(new KeyboardEvent(-268435425, event));
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The manager is torn down after the service's own destruction has run.
		mInputViewManager.onDestroy();
	}
}
