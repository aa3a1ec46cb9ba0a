package net.mirivex.printservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * An EditTextPreference whose dialog keeps open until onValidate accepts the entered text.
 */
public abstract class ValidatedEditTextPreference extends EditTextPreference {
  public ValidatedEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ValidatedEditTextPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ValidatedEditTextPreference(Context context) {
    super(context);
  }

  /**
   * Returns null when the value is accepted, otherwise the error message to show on the field.
   */
  public abstract String onValidate(String newValue);

  @Override
  protected void showDialog(Bundle state) {
    super.showDialog(state);

    final AlertDialog dialog = (AlertDialog) getDialog();
    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText editText = getEditText();
        String error = onValidate(editText.getText().toString());
        editText.setError(error);
        if (error == null) {
          // Cause the preference to save the value
          ValidatedEditTextPreference.this.onClick(null, DialogInterface.BUTTON_POSITIVE);
          dialog.dismiss();
        }
      }
    });
  }
}
