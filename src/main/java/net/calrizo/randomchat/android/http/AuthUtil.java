/*
 * Builds the App-X-Authorization header value. The device id and the current time in milliseconds
 * are encrypted with AES under a key derived by hashing a fixed key string, and the result is
 * Base64-encoded. getAppXAuth builds the key and clear text and Encrypt does the cipher work; a
 * failure in either step yields null.
 */
package net.calrizo.randomchat.android.http;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.calrizo.randomchat.android.common.DeviceInfo;

public class AuthUtil {
    private static String APP_X_AUTH_KEY = "";

    /**
     * The first 16 bytes of the hash serve as both the AES key and the CBC IV, so the hash must
     * hold at least 16 bytes or arraycopy throws. The output is those 16 bytes followed by the
     * padded ciphertext, Base64 without line breaks. For example, a 20-byte clear text pads to 32
     * bytes, giving 48 bytes before encoding.
     */
    private static String Encrypt(String clearText, byte[] p_hash) throws Exception {
        byte[] keyValues = new byte[16];
        System.arraycopy(p_hash, 0, keyValues, 0, keyValues.length);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(keyValues, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(keyValues);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] cipherText = cipher.doFinal(clearText.getBytes("UTF-8"));

        byte[] result = new byte[keyValues.length + cipherText.length];
        System.arraycopy(keyValues, 0, result, 0, keyValues.length);
        System.arraycopy(cipherText, 0, result, keyValues.length, cipherText.length);

        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String getAppXAuth(Context p_context) {
        String w_Key = APP_X_AUTH_KEY;
        // The clear text has the form deviceId:millis, for example "abc:123456".
        String w_clearText = DeviceInfo.getInstance(p_context).getDeviceId() + ":" + String.valueOf(System.currentTimeMillis());

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("");
            md.update(w_Key.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If the digest algorithm is unavailable, null is returned instead of a header value.
            return null;
        }
        byte[] aesHash = md.digest();

        String w_encrypted = null;
        try {
            w_encrypted = Encrypt(w_clearText, aesHash);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return w_encrypted;
    }
}
