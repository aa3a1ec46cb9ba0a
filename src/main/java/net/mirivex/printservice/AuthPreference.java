/*
 * A dialog preference for entering a user name and password, stored as a single string encrypted
 * by AuthCredentials. On restore, the persisted string is decrypted into the two fields, and
 * binding the dialog copies them into the text boxes. The OK button is rewired so that the dialog
 * closes only when the user name passes validation. On a positive close the values are encrypted
 * again and persisted.
 */
package net.mirivex.printservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

public class AuthPreference extends DialogPreference {
	String mUsername;
	String mPassword;

	EditText mUsernameEditText;
	EditText mPasswordEditText;

	Resources mResources;

	public static final Pattern UPN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-\\.]{0,64}");

	public AuthPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.dialog_authentication);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);

		mResources = getContext().getResources();
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Only the persisted encrypted string is used; the default value is ignored, and with no
		// restore the fields stay null and the text boxes start empty.
		if (restoreValue) {
			AuthCredentials auth = new AuthCredentials(
					getPersistedString(""));
			mUsername = auth.getUsername();
			mPassword = auth.getPassword();
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		// The positive button's listener is replaced after the dialog is shown, so a tap no longer
		// closes the dialog until validateUsername passes.
		final AlertDialog dialog = (AlertDialog) getDialog();
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateUsername()) {
					// Cause the preference to save the value
					AuthPreference.this.onClick(null, DialogInterface.BUTTON_POSITIVE);
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		mUsernameEditText = view.findViewById(R.id.prefs_auth_username);
		mPasswordEditText = view.findViewById(R.id.prefs_auth_password);

		if (mUsername != null)
			mUsernameEditText.setText(mUsername);
		if (mPassword != null)
			mPasswordEditText.setText(mPassword);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// The user name is trimmed, but the password is kept exactly as typed.
			mUsername = mUsernameEditText.getText().toString().trim();
			mPassword = mPasswordEditText.getText().toString();

			AuthCredentials auth = new AuthCredentials(
					mUsername, mPassword);
			String encrypted = auth.getEncrypted();
			// The encrypted string, not the plain credentials, is what change listeners receive
			// and what is stored.
			callChangeListener(encrypted);
			persistString(encrypted);
		}
	}

	/**
	 * Shows an error on the user-name box for an empty name or one that does not match UPN, and
	 * clears the error when valid; returns true only in the valid case.
	 */
	boolean validateUsername() {
		String upn = mUsernameEditText.getText().toString().trim();
		if ( upn.isEmpty() ) {
			mUsernameEditText.setError(getContext().getString(
					R.string.prefs_error_empty_upn));
		} else if ( isUsernameValid(upn) ) {
			mUsernameEditText.setError(null);
			return true;
		} else {
			mUsernameEditText.setError(getContext().getString(
					R.string.prefs_error_invalid_upn));
		}

		return false;
	}

	private boolean isUsernameValid(String upn) {
		// Null and empty are accepted here, but validateUsername rejects an empty name before
		// calling this.
		return ((upn == null) || upn.isEmpty() || UPN.matcher(upn).matches());
	}

}
