/* Stand-in for the device's Android keystore (a secure key store Robolectric lacks): a provider
 * named AndroidKeyStore whose KeyStore and RSA KeyPairGenerator keep real JDK-generated key pairs in
 * memory, under the alias of the KeyGenParameterSpec they were made for. install() adds it to the
 * JVM, as the OS does on a device. */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends java.security.Provider {
    private static final Map<String, KeyPair> keys = new ConcurrentHashMap<String, KeyPair>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** A certificate that only carries the public key of a key pair. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        /**
         * Returns the encoded public key, not the DER X.509 certificate the Android keystore
         * gives.
         */
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        /**
         * Never throws, unlike a real certificate, which throws when the signature fails to
         * verify.
         */
        public void verify(PublicKey key) {
        }

        public void verify(PublicKey key, String sigProvider) {
        }

        public String toString() {
            return "KeyCertificate " + publicKey.getAlgorithm();
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        /**
         * Accepted here, and the next pair is then stored under no alias; the Android keystore's
         * generator throws when given only a key size.
         */
        public void initialize(int keysize, SecureRandom random) {
            keySize = keysize;
        }

        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            // Only the alias and key size are read; the purposes, digests and paddings that the
            // Android keystore enforces are ignored.
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) {
                keySize = spec.getKeySize();
            }
        }

        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                if (alias != null) {
                    keys.put(alias, pair);
                }
                return pair;
            } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        public Date engineGetCreationDate(String alias) {
            // Gives the time of the call, not the time the key was made.
            return keys.containsKey(alias) ? new Date() : null;
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        public int engineSize() {
            return keys.size();
        }

        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyPair> entry : keys.entrySet()) {
                if (entry.getValue().getPublic().equals(cert.getPublicKey())) {
                    return entry.getKey();
                }
            }
            return null;
        }

        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Ignores its arguments, whereas the Android keystore refuses a stream here.
         */
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
