/*
 * Encrypts and decrypts strings with the RC4 stream cipher from javax.crypto. Text is converted as
 * UTF-8 and ciphertext as Base64 without line breaks, and the ASCII bytes of the key string form
 * the cipher key. Both methods return an empty string when any step throws.
 */
package net.mirivex.printservice;

public class RC4Cipher {
    /**
     * Each call builds a fresh cipher, so the keystream always starts from its beginning. As a
     * result, decrypt with the same key reverses encrypt, and the output has the same number of
     * bytes as the input.
     */
    public static String encrypt(String value, String key) {
        try {
            javax.crypto.spec.SecretKeySpec skeyspec = new javax.crypto.spec.SecretKeySpec(key.getBytes("ASCII"), "RC4");
            javax.crypto.Cipher rc4 = javax.crypto.Cipher.getInstance("RC4");
            rc4.init(javax.crypto.Cipher.ENCRYPT_MODE, skeyspec);

            byte[] plaintext = value.getBytes("UTF-8");
            byte[] cipher = rc4.update(plaintext);

            return android.util.Base64.encodeToString(cipher, android.util.Base64.NO_WRAP);
        } catch (Exception ex) {
        }
        return "";
    }

    public static String decrypt(String encryptedData, String key) {
        try {
            byte[] cipher = android.util.Base64.decode(encryptedData, android.util.Base64.NO_WRAP);

            javax.crypto.spec.SecretKeySpec skeyspec = new javax.crypto.spec.SecretKeySpec(key.getBytes("ASCII"), "RC4");
            javax.crypto.Cipher rc4 = javax.crypto.Cipher.getInstance("RC4");
            rc4.init(javax.crypto.Cipher.DECRYPT_MODE, skeyspec);

            byte[] result = rc4.update(cipher);
            String cleartext = new String(result, "UTF-8");
            return cleartext;
        } catch (Exception e) {
        }
        return "";
    }
}
