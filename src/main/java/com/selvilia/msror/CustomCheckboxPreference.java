/*
 * Checkbox preference that acts like CheckBoxPreference, except that on every bind its title
 * TextView is switched from single-line to multi-line display.
 */
package com.selvilia.msror;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference
        extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // findViewById returns null if the bound layout has no view with the standard title id,
        // hence the check.
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // allow long titles to wrap
        if (textView != null) textView.setSingleLine(false);
    }
}
