/*
 * Shows a list preference's summary over up to 30 lines, turning each literal backslash-n into a
 * line break and making all detected link types clickable.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class MultilineListPreference extends ListPreference {
    public MultilineListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MultilineListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultilineListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultilineListPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(android.R.id.summary);
        // Null when the bound layout has no summary view, in which case nothing is changed.
        if (textView != null) {
            textView.setSingleLine(false);
            textView.setMaxLines(30);

            String text = textView.getText().toString();
            // Replaces the two characters backslash and n, not real newlines, with the system line
            // separator.
            text = text.replace("\\n", System.getProperty("line.separator"));
            // The mask is set before setText, because the TextView applies auto-linking when the
            // text is set.
            textView.setAutoLinkMask(Linkify.ALL);
            textView.setText(text);
        }
    }
}
