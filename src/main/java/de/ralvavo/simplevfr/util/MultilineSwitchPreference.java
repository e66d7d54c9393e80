/*
 * Switch preference whose summary spans up to 30 lines, with literal backslash-n sequences turned
 * into line breaks and links detected by a mask that callers can change.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

public class MultilineSwitchPreference extends SwitchPreferenceCompat {

    /**
     * Defaults to all link types; setAutoLinkMask changes it, and the change takes effect at the
     * next bind.
     */
    private int autoLinkMask = Linkify.ALL;

    public MultilineSwitchPreference(Context context) {
        super(context);
    }

    public MultilineSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultilineSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultilineSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Defines the linkify mask to enable automatic URL detection.
     *
     * @param mask the autoLinkMask bitfield.
     */
    public void setAutoLinkMask(int mask) {
        autoLinkMask = mask;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(android.R.id.summary);
        if (textView != null) {
            textView.setSingleLine(false);
            textView.setMaxLines(30);

            String text = textView.getText().toString();
            text = text.replace("\\n", System.getProperty("line.separator"));
            // Set before setText, because the TextView links text when it is set; a mask of 0
            // leaves the text unlinked.
            textView.setAutoLinkMask(autoLinkMask);
            textView.setText(text);
        }
    }
}
