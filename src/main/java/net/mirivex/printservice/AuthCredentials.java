/*
 * Holds a user name and password together with their encrypted form. The two-argument constructor
 * joins them as "user:password" and encrypts that with RC4Cipher. The one-argument constructor
 * decrypts such a string and splits it back into the two fields. Both directions use the same
 * passphrase from getPassphrase, so a stored string can be turned back into credentials.
 */
package net.mirivex.printservice;

import java.io.UnsupportedEncodingException;

public class AuthCredentials {
	private String mUsername;

	private String mPassword;

	private String mEncrypted;

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getEncrypted() {
		return mEncrypted;
	}

	public AuthCredentials(String upn, String password) {
		mUsername = upn;
		mPassword = password;

		encrypt();
	}

	public AuthCredentials(String encrypted) {
		mUsername = "";
		mPassword = "";

		// Uses the same passphrase as encrypt, so this recovers the "user:password" text written
		// by the other constructor.
		String authStr = RC4Cipher.decrypt(encrypted, getPassphrase());

		// The user name ends at the first colon; the password may hold more.
		String[] parts = authStr.split(":", 2);

		if (parts.length > 0)
			mUsername = parts[0];
		if (parts.length > 1)
			mPassword = parts[1];
	}

	/**
	 * The colon written here is the separator the decrypting constructor splits on.
	 */
	private void encrypt() {
		String authStr = String.format("%1$s:%2$s", mUsername, mPassword);
		mEncrypted = RC4Cipher.encrypt(authStr, getPassphrase());
	}

	/**
	 * Builds the passphrase from the same fixed loop on every call, so encrypt and decrypt always
	 * agree; if UTF-8 were unavailable, an empty string would be returned instead.
	 */
	private static String getPassphrase() {
		byte[] phrase = new byte[16];
		for (int i = 0; i < phrase.length; i++)
			phrase[i] = (byte) ('0' + i * 2);

		try {
			return new String(phrase, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
