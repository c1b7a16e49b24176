/*
 * Builds the content of a preference dialog: a styled text view holding the ApplicationInfo
 * string, inside a linear layout inside a scroll view, so long text can scroll. After the text is
 * set, Linkify turns every occurrence of one fixed sentence into a clickable http link. The link
 * target comes from a transform filter that ignores the matched text.
 */
package com.brarivan;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the view that shows up in the preference dialog for the application instructions.
 * The string that is shown here is in the strings.xml resources file -- "ApplicationInfo".
 *
 */
public class InstructionPreference extends DialogPreference {
    private Context mContext;
    
    public InstructionPreference( Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected View onCreateDialogView() {
        
    	// Setup a scroll view:    	
        LinearLayout layout = new LinearLayout(mContext);
        
        TextView instructionText = new TextView(mContext);

        instructionText.setGravity(Gravity.LEFT);
        instructionText.setTextSize(16);
        instructionText.setTextColor(0xEEEEEEEE);
        instructionText.setBackgroundColor(0xEE000000);
        instructionText.setPadding(5, 5, 5, 5);
        instructionText.setText(R.string.ApplicationInfo);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        
        layout.addView(instructionText, lp);
        
        ScrollView sv = new ScrollView(mContext);
        // A ScrollView takes a single direct child, hence the wrapping LinearLayout.
        sv.addView( layout );
        
  	// Accepting every match means each occurrence of the phrase becomes a link.
  	Linkify.MatchFilter filter = new Linkify.MatchFilter() {
        	public final boolean acceptMatch( CharSequence s, int start, int end ) { return true; }
        };

        Linkify.TransformFilter transformer = new Linkify.TransformFilter() {
		// The matched text is discarded, and the scheme below is prepended to this fixed string to
		// form the link target.
		public final String transformUrl( final Matcher match, String url ) { 
			return "market.android.com/details?id=com.brarivan"; 
		}
	};
        
        Pattern pattern = Pattern.compile( "Press here to view BB on the Android Market" );
        String scheme = "http://";
        // This must follow setText, since Linkify scans the view's current text. If the string
        // lacks the exact phrase, nothing is linked.
        Linkify.addLinks( instructionText, pattern, scheme, filter, transformer );
        
        return sv;
    }
}
