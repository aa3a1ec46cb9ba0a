/*
 * Edit-text preference that trims leading and trailing whitespace from every value passed to
 * setText, so " host " is stored as "host". A null text throws NullPointerException.
 */
package net.mirivex.printservice;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class TrimmedEditTextPreference extends EditTextPreference {
    public TrimmedEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TrimmedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrimmedEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public void setText(String text) {
        super.setText(text.trim());
    }
}
