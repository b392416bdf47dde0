package com.caltaria.android.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.caltaria.android.services.BatphoneApplication;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of app data (the PIN, the saved app lists, the provisioning MAC). The key is
 * kept in the app's private preferences, as Base64 text, so it can also be handed to the profile.
 */
public class ObfuscationManager {
    public static final String TAG = ObfuscationManager.class.getSimpleName();

    private static final String PREFS = "obfuscation_preferences";
    private static final String KEY_SECRET = "secret_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static ObfuscationManager instance;

    protected ObfuscationManager() {
    }

    public static ObfuscationManager getInstance() {
        if (instance == null) {
            instance = new ObfuscationManager();
        }
        return instance;
    }

    /** Replaces the key with a new random 256-bit AES key. */
    public void generateSecretKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        setSecretKey(Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP));
    }

    /** Takes a key handed over as Base64 text. */
    public void setSecretKey(String secretKey) {
        prefs().edit().putString(KEY_SECRET, secretKey).commit();
    }

    /** The key as Base64 text; a key is made first when there is none. */
    public String getSecretKey() {
        if (prefs().getString(KEY_SECRET, null) == null) {
            try {
                generateSecretKey();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return prefs().getString(KEY_SECRET, null);
    }

    public EncryptionResult encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return new EncryptionResult(iv, cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Data that fails authentication with the current key decrypts to no bytes. */
    public byte[] decrypt(byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Unable to decrypt", e);
            return new byte[0];
        }
    }

    private SecretKey key() {
        return new SecretKeySpec(Base64.decode(getSecretKey(), Base64.NO_WRAP), "AES");
    }

    private static SharedPreferences prefs() {
        return BatphoneApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The IV and the encrypted data, stored together as one JSON string. */
    public static class EncryptionResult {
        public final byte[] iv;
        public final byte[] data;

        public EncryptionResult(byte[] iv, byte[] data) {
            this.iv = iv;
            this.data = data;
        }

        public String toJsonString() {
            return new Gson().toJson(this);
        }

        public static EncryptionResult fromJsonString(String json) {
            return new Gson().fromJson(json, EncryptionResult.class);
        }
    }
}
