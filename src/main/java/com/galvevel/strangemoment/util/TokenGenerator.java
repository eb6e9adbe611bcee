package com.galvevel.strangemoment.util;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TokenGenerator {
    private static String secretKey = "SECRET_KEY_PLACEHOLDER";

    public static String generateToken(Context context) {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String mStr = AppUtils.getDeviceId(context) + ":" + timeStamp;
        String encodedText = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(secretKey.getBytes());
            byte messageDigestedMD5[] = digest.digest();
            try {
                encodedText = encrypt(mStr, messageDigestedMD5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }
        return encodedText;
    }

    private static String encrypt(String mStr, byte[] secretKey) throws Exception {
        //A random iv for each token, never the secretKey itself
        byte[] ivBytes;
        ivBytes = new byte[16];
        new SecureRandom().nextBytes(ivBytes);
        Cipher cipher = null;
        ////Initialize the cipher
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        //Write the key into a SecretKeySpec
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");
        //Initialize the cipher to encrypt the data
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));
        //Get the encrypted bytes
        byte[] encryptedBytes = cipher.doFinal(mStr.getBytes("UTF-8"));
        //We need to prepend the iv before the encryptedBytes to decrypt it properly
        byte[] combinedWithIv = new byte[ivBytes.length + encryptedBytes.length];
        System.arraycopy(ivBytes, 0, combinedWithIv, 0, ivBytes.length);
        System.arraycopy(encryptedBytes, 0, combinedWithIv, ivBytes.length, encryptedBytes.length);
        return Base64.encodeToString(combinedWithIv, Base64.NO_WRAP);
    }
}
