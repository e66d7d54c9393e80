package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

/**
 * Preference category whose summary can span several lines and shows clickable links.
 */
public class LongSummaryPreferenceCategory extends PreferenceCategory {
    public LongSummaryPreferenceCategory(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public LongSummaryPreferenceCategory(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder){
        super.onBindViewHolder(holder);
        TextView summary = (TextView) holder.findViewById(android.R.id.summary); //Summary

        // The layout may have no summary view.
        if (summary != null) {
            summary.setSingleLine(false); // Allow new lines for summary
            summary.setMaxLines(30); // No more than 30 lines, just to make sure

            // Convert literal "\n" sequences in the summary into actual newlines
            String text = summary.getText().toString().replace("\\n", System.getProperty("line.separator"));

            // Enable clickable hyperlinks:
            summary.setAutoLinkMask(Linkify.ALL);

            // The auto-link mask must be set before setText, because links are applied when the
            // text is set.
            summary.setText(text);
        }
    }
}
