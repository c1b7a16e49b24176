package com.brarivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * A fresh activity is built for each test method, since JUnit makes a new instance per test.
	 */
	private final KeyboardPreferences settings = Robolectric.buildActivity(KeyboardPreferences.class).setup().get();

	private <T extends Preference> T preference(Class<T> type) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Only the top-level entries are searched; the first of the type is returned, or null if
		// none matches.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (type.isInstance(screen.getPreference(i))) {
				return type.cast(screen.getPreference(i));
			}
		}
		return null;
	}

	@Test
	public void settingsLandWhereTheKeyboardReadsThem() {
		ListPreference layout = (ListPreference) settings.findPreference(settings.getString(R.string.SettingsKeyKeyboardLayout));
		assertEquals("[QWERTY, QWERTZ, AZERTY]", Arrays.toString(layout.getEntries()));
		// List values are stored as strings, so the layout becomes "2", not 2.
		layout.setValue("2");
		((ListPreference) settings.findPreference(settings.getString(R.string.SettingsKeyboardStyle))).setValue("1");
		for (String key : new String[] { "two_spaces", "key_sound", "key_vibration", "popup_preview" }) {
			CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
			// Each box is flipped from whatever it starts at, so the expected map also reveals the
			// defaults: two_spaces and popup_preview start checked, key_sound and key_vibration
			// unchecked.
			box.setChecked(!box.isChecked());
		}
		// A TreeMap sorts the keys, so the printed string is stable.
		assertEquals("{key_sound=true, key_vibration=true, keyboard_layout=2, keyboard_style=1, popup_preview=false, two_spaces=false}",
				new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(settings).getAll()).toString());
	}

	@Test
	public void instructionsLinkToTheStore() {
		// The dialog view's first child is a layout whose first child is the text holding the
		// link.
		ViewGroup layout = (ViewGroup) ((ViewGroup) preference(InstructionPreference.class).onCreateDialogView()).getChildAt(0);
		TextView text = (TextView) layout.getChildAt(0);
		URLSpan[] links = text.getUrls();
		// Exactly one URLSpan is expected, pointing to the app's store page.
		assertEquals(1, links.length);
		assertEquals("http://market.android.com/details?id=com.brarivan", links[0].getURL());
	}

	@Test
	public void aboutShowsTheCopyright() {
		TextView info = (TextView) preference(InfoPreference.class).getView(null, null);
		assertEquals(settings.getString(R.string.CopyrightInfo), info.getText().toString());
		TypedValue background = new TypedValue();
		settings.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		// A luminance under 0.2 means the theme's background is dark.
		assertTrue(Color.luminance(background.data) < 0.2f);
	}

	@Test
	public void installationButtonsOpenTheInputMethodSettings() {
		InstallationInstructions help = Robolectric.buildActivity(InstallationInstructions.class).setup().get();
		// performClick returns true only when the view has a click listener.
		assertTrue(help.findViewById(R.id.setasdefault).performClick());
		help.findViewById(R.id.setpreference).performClick();
		// getNextStartedActivity returns the earliest started activity not yet read, so this
		// checks the first activity either button started.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
	}
}
