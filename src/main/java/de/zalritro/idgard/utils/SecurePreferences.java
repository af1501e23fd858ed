/*
 * Keeps string values in a private SharedPreferences file, each encrypted with AES/CBC under a key
 * made by hashing the passphrase with SHA-256. A stored value is the Base64 of a fresh 16-byte IV
 * followed by the ciphertext, and decrypt splits it at IV_LENGTH. put, getString and removeValue
 * all pass the entry name through toKey, so they address the same entry. With encryptKeys that
 * name is an HMAC-SHA256 under the same key, so reads need the passphrase the writes used. Input
 * that cannot be decoded or decrypted reads as null.
 */
package de.zalritro.idgard.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences store (file storeName) whose values are AES/CBC encrypted with a random IV under
 * a SHA-256 hash of the given key; with encryptKeys the entry names are HMAC-SHA256 hashes.
 */
public class SecurePreferences {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String storeName, String key, boolean encryptKeys) {
        preferences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // SHA-256 always gives 32 bytes, so the AES key is 256 bits whatever the passphrase's
            // length.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            secretKey = new SecretKeySpec(hash, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String key, String value) {
        // A null value deletes the entry instead of storing it, so a later getString returns null.
        if (value == null) {
            removeValue(key);
        } else {
            preferences.edit().putString(toKey(key), encrypt(value)).apply();
        }
    }

    /**
     * @return the stored value, or null when there is none or it cannot be decrypted
     */
    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        return stored == null ? null : decrypt(stored);
    }

    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).apply();
    }

    public void clear() {
        // Empties the whole preferences file, also entries not written through this class.
        preferences.edit().clear().apply();
    }

    private String toKey(String key) {
        // Without encryptKeys, entry names are stored as given.
        if (!encryptKeys)
            return key;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            // HMAC is deterministic, so the same name under the same key always gives the same
            // entry name: 32 bytes, 44 Base64 characters.
            return Base64.encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every call, so storing the same value twice gives two different stored
            // strings.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte value gives 16 bytes of
            // ciphertext, 32 bytes with the IV and 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than 16 bytes makes IvParameterSpec throw IllegalArgumentException, as
            // malformed Base64 does in decode; both are caught below.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Only the exception is logged, never the stored string.
            LogUtils.LOGE(getClass().getName(), "cannot read a stored value: " + e);
            return null;
        }
    }
}
