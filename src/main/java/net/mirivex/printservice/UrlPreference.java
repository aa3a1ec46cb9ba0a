/*
 * Edit-text preference for the server URL. Empty text is stored after BaseUrl.verify, and any
 * other text after UpmBaseUrl.verify, so it gains the upm suffix. Validation returns an error
 * message for blank or whitespace-only input and null otherwise.
 */
package net.mirivex.printservice;

import android.content.Context;
import android.util.AttributeSet;

public class UrlPreference extends ValidatedEditTextPreference {
  public UrlPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public UrlPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public UrlPreference(Context context) {
    super(context);
  }

  @Override
  public void setText(String text) {
    super.setText(text.isEmpty() ? BaseUrl.verify(text) : UpmBaseUrl.verify(text));
  }

  @Override
  public String onValidate(String newValue) {
    if (newValue.trim().isEmpty()) {
      return getContext().getString(R.string.prefs_error_empty_url);

    } else {
      return null;
    }
  }
}
