/*
 * Decrypts the offline lesson audio: AES/CBC/PKCS5Padding with the key and IV given by the
 * strings audio_aes_key and audio_aes_iv. The plaintext comes back Base64 encoded without line
 * breaks (as v_WebView's aesdecode does), or "" when decryption fails.
 */
package org.obvoza.utils;

import android.content.Context;
import android.util.Base64;

import com.obvoza.zen.R;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    public static String decryptCBC(Context context, byte[] input) {
        try {
            IvParameterSpec iv = new IvParameterSpec(context.getString(R.string.audio_aes_iv).getBytes(StandardCharsets.UTF_8));
            SecretKeySpec key = new SecretKeySpec(context.getString(R.string.audio_aes_key).getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return Base64.encodeToString(cipher.doFinal(input), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
