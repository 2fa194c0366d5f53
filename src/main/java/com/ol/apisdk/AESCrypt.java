/*
 * Wraps one AES/CBC/PKCS7Padding Cipher from the BouncyCastle provider, with a fixed key and IV
 * taken from strings. encrypt turns UTF-8 text or raw bytes into Base64 ciphertext, and decrypt
 * turns Base64 or raw ciphertext back into a UTF-8 string. Both re-initialise the one cipher with
 * the same key and IV on every call. Checked exceptions are rethrown as RuntimeException carrying
 * only their message.
 */
package com.ol.apisdk;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class AESCrypt {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private Key key;
    private IvParameterSpec iv;
    private Cipher cipher;

    public AESCrypt(String key, String iv) {
        // getBytes() uses the platform default charset; AES needs a 16, 24 or 32 byte key and CBC
        // a 16 byte IV, otherwise cipher.init fails later and the error is rethrown as
        // RuntimeException.
        this.key = new SecretKeySpec(key.getBytes(), ALGORITHM);
        this.iv = new IvParameterSpec(iv.getBytes());
        init();
    }

    /**
     *
     * @param algorithm SHA-1，SHA-256
     * @param source    以UTF-8编码后计算Hash的字符串
     * @return 返回Hash以后的byte[]
     */
    private static byte[] getHash(String algorithm, String source) {
        try {
            return getHash(algorithm, source.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static byte[] getHash(String algorithm, byte[] source) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(source);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private void init() {
        try {
            // The PKCS7Padding name is resolved through the BouncyCastle provider added here;
            // addProvider returns -1 and changes nothing when that provider is already installed.
            Security.addProvider(new BouncyCastleProvider());
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public String encrypt(String msg) {
        try {
            return encrypt(msg.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public String encrypt(byte[] msg) {
        try {
            // Re-initialising with the same key and IV each time means the same plaintext always
            // gives the same ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] raw = cipher.doFinal(msg);
            return new String(Base64.encode(raw), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public String decrypt(String encrypted) {
        // Base64.decode runs outside any try block, so malformed Base64 is not wrapped in a
        // RuntimeException here.
        return decrypt(Base64.decode(encrypted));
    }

    public String decrypt(byte[] encrypted) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // A wrong key or IV, or damaged data, usually fails the padding check and is rethrown
            // as RuntimeException.
            return new String(cipher.doFinal(encrypted), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
