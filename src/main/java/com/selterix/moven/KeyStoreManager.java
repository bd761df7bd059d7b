/*
 * Keeps short strings such as tokens and ids encrypted at rest with an RSA key pair that never
 * leaves the Android keystore. The constructor opens the "AndroidKeyStore" provider and creates
 * the pair under the alias "MovenDeviceTrust" only if it is not there yet, so every instance
 * shares one key. encryptString uses the public key from the stored certificate, and decryptString
 * uses the private key, both with the same transformation. A null or empty input gives "", and a
 * failing cipher step also gives "" after its stack trace is printed.
 */
package com.selterix.moven;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

/**
 * Encrypts the values kept in the prefs (device id, device token, auth token) with an RSA key pair
 * held in the Android keystore. The stored form is Base64 text; the empty string stays empty.
 */
public class KeyStoreManager {
    /**
     * Names both the key store and the key pair generator's provider, so keys are generated into
     * the same store that later lookups read from.
     */
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * PKCS#1 v1.5 padding must match the padding allowed when the key was generated, or cipher
     * init is refused; a plaintext longer than the key's modulus size minus 11 bytes makes doFinal
     * throw, which the callers turn into "".
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private KeyStore keyStore;

    /**
     * Loading or alias-lookup failures are rethrown as NoSuchProviderException, so callers face
     * only the generation-related checked exceptions.
     */
    public KeyStoreManager(Context context)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        boolean hasKeys;
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The keystore must be loaded before containsAlias or any key read; the Android
            // keystore needs no stream or password, hence null.
            keyStore.load(null);
            hasKeys = keyStore.containsAlias("MovenDeviceTrust");
        } catch (KeyStoreException | CertificateException | IOException e) {
            throw new NoSuchProviderException(ANDROID_KEY_STORE + " unavailable: " + e);
        }
        // Reusing an existing pair keeps earlier ciphertexts readable: a text encrypted by one
        // instance can be decrypted by a new instance built later.
        if (!hasKeys) {
            createKeys("MovenDeviceTrust");
        }
    }

    private void createKeys(String alias)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
        // The key may only encrypt and decrypt, and only with PKCS#1 padding, which is what
        // TRANSFORMATION asks for.
        generator.initialize(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());
        // The returned pair is not kept; generating it stores it in the keystore under the alias,
        // where both methods later look it up.
        generator.generateKeyPair();
    }

    public String encryptString(String alias, String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            // The public key is read from the self-signed certificate the keystore keeps beside
            // the private key.
            PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Text becomes UTF-8 bytes before encryption, and NO_WRAP keeps the Base64 result on a
            // single line for storage as a pref value.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reverses encryptString: Base64 decode, RSA decrypt with the private key, then UTF-8 decode;
     * for example "secret token" survives the round trip unchanged.
     */
    public String decryptString(String alias, String cipherText) {
        if (cipherText == null || cipherText.isEmpty()) {
            return "";
        }
        try {
            // Android keystore entries take no password, so null is passed; the key material stays
            // inside the keystore.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }
}
