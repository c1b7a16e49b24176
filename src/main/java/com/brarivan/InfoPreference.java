package com.brarivan;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * This is the view that shows up in the preference dialog for copyright/build info etc.
 * The string that is shown here is in the strings.xml resources file -- "CopyrightInfo".
 *
 */
public final class InfoPreference extends Preference {
    TextView info_view;
    public InfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        info_view = new TextView(context, attrs);

        info_view.setTextSize(16);
        info_view.setTextColor(0xFFEEEEEE);
        info_view.setPadding(5, 5, 5, 5);
        info_view.setText(R.string.CopyrightInfo);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // Every call returns the one TextView built in the constructor, so convertView and parent
        // are not used.
        return info_view;
    }
}
