package com.ralrarex.approovsdk;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

// DeviceKeyStore provides Android specific support of the ES256 device key on the current Android platform
// using the Android Key Store.
class DeviceKeyStore {

    // keystore provider
    private KeyStore keyStore;

    // account ID used to name the device key
    private String accountId;

    // last error code and message
    private int errorCode = 0;
    private String errorMessage = null;


    // loadKeyStore forces the key store to be loaded
    private boolean loadKeyStore() {
        // Both fields are cleared on every entry, so after a successful call getErrorCode returns
        // 0 rather than a stale failure.
        errorCode = 0;
        errorMessage = null;
        // The key store is opened once and cached; later calls skip straight to returning true.
        // A failed load drops it, so the next call tries again.
        if (keyStore == null) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                errorCode = -72;
                errorMessage = e.getMessage();
                return false;
            }
            try {
                // A null parameter loads the Android Key Store without a stream or password, which
                // is the form that provider takes.
                keyStore.load(null);
            } catch (CertificateException e) {
                errorCode = -74;
                errorMessage = e.getMessage();
                keyStore = null;
                return false;
            } catch (IOException e) {
                errorCode = -73;
                errorMessage = e.getMessage();
                keyStore = null;
                return false;
            } catch (NoSuchAlgorithmException e) {
                errorCode = -75;
                errorMessage = e.getMessage();
                keyStore = null;
                return false;
            }
        }
        return true;
    }

    // deviceKeyAlias returns the device key alias which makes it easy to identify.
    private String deviceKeyAlias() {
        // return a key alias only if the account ID has been set
        if (accountId == null) {
            errorCode = -12;
            errorMessage = "account ID not set";
            return null;
        }
        // The alias combines a fixed prefix with the account ID, so each account gets its own key
        // and changing the account ID hides the previous one.
        return "approov-device-key-" + accountId;
    }

    // setAccountId sets the Account Id for access to device keys
    void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    // hasDeviceKey determines if there is a device key
    boolean hasDeviceKey() {
        if (!loadKeyStore()) {
            return false;
        }
        // A null alias means the account ID is unset; deviceKeyAlias has already recorded error
        // -12.
        String keyAlias = deviceKeyAlias();
        if (keyAlias == null) {
            return false;
        }
        try {
            return keyStore.containsAlias(keyAlias);
        } catch (KeyStoreException e) {
            errorCode = -72;
            errorMessage = e.getMessage();
            return false;
        }
    }

    // deleteDeviceKey removes the device key along with any associated certificate(s)
    void deleteDeviceKey() {
        // Failures here are only recorded in errorCode and errorMessage; the caller gets no return
        // value to check.
        if (loadKeyStore()) {
            String keyAlias = deviceKeyAlias();
            if (keyAlias != null) {
                try {
                    keyStore.deleteEntry(keyAlias);
                } catch (KeyStoreException e) {
                    errorCode = -72;
                    errorMessage = e.getMessage();
                }
            }
        }
    }

    // generateDeviceKey creates an EC device key pair in the Android key store
    boolean generateDeviceKey(String deviceId) {
        // if we can't load the key store we can't generate a key
        if (!loadKeyStore()) {
            return false;
        }
        // if we can't get the alias for our device key it will not be possible to generate it
        String keyAlias = deviceKeyAlias();
        if (keyAlias == null) {
            return false;
        }
        // prepare the build spec for the key
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).
                setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).
                setDigests(KeyProperties.DIGEST_SHA256);

        // API context paths below are only available on Nougat (API 24) and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // the decoded device ID (16 bytes) forms the attestation challenge
            byte[] challenge = Base64Codec.decodeBase64(deviceId);
            // The challenge must decode to exactly 16 bytes; a null or wrongly sized device ID
            // fails with -7 before any key is created.
            if ((challenge == null) || (challenge.length != 16)) {
                errorCode = -7;
                errorMessage = "invalid device ID";
                return false;
            }
            builder.setAttestationChallenge(challenge);
        }
        // On releases before API 24 the spec is built without an attestation challenge, so
        // deviceId is never decoded there.
        KeyGenParameterSpec keySpec = builder.build();

        // synthesize the device key
        KeyPairGenerator keyPairGenerator;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        } catch (NoSuchAlgorithmException e) {
            errorCode = -75;
            errorMessage = e.getMessage();
            return false;
        } catch (NoSuchProviderException e) {
            errorCode = -77;
            errorMessage = e.getMessage();
            return false;
        }
        try {
            keyPairGenerator.initialize(keySpec);
        } catch (InvalidAlgorithmParameterException e) {
            errorCode = -78;
            errorMessage = e.getMessage();
            return false;
        }
        try {
            // Generating the pair stores it in the key store under the alias; the returned pair is
            // not needed. Provider failures come back as unchecked exceptions, so they are mapped
            // to -82.
            keyPairGenerator.generateKeyPair();
        } catch (RuntimeException e) {
            errorCode = -82;
            errorMessage = e.getMessage();
            return false;
        }
        return true;
    }

    // getPublicKey retrieves the public key from generated device key or null if it doesn't exist
    String getPublicKey() {
        if (!loadKeyStore()) {
            return null;
        }
        String keyAlias = deviceKeyAlias();
        if (keyAlias == null) {
            return null;
        }
        try {
            Certificate certificate = keyStore.getCertificate(keyAlias);
            if (certificate == null) {
                errorCode = -76;
                errorMessage = "cannot get certificate";
                return null;
            }
            // The public key is X.509 SubjectPublicKeyInfo encoding, Base64 without line breaks.
            return Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
        } catch (KeyStoreException e) {
            errorCode = -72;
            errorMessage = e.getMessage();
            return null;
        }
    }

    // getCertificateChain retrieves the certificate chain associated with a device key. This API is only available
    // on Nougat (API 24) and higher.
    Certificate[] getCertificateChain() {
        if (!loadKeyStore()) {
            return null;
        }
        String keyAlias = deviceKeyAlias();
        if (keyAlias == null) {
            return null;
        }

        // API context paths below are only available on Nougat (API 24) and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
           try {
               return keyStore.getCertificateChain(keyAlias);
           } catch (KeyStoreException e) {
               errorCode = -72;
               errorMessage = e.getMessage();
               return null;
           }
        } else {
            return null;
        }
    }

    // signMessage returns the Base64 encoded signature for the given message
    String signMessage(String message) {
        if (!loadKeyStore()) {
            return null;
        }
        String keyAlias = deviceKeyAlias();
        if (keyAlias == null) {
            return null;
        }

        // get the device key
        KeyStore.Entry entry;
        try {
            // Android Key Store entries are not password protected, so the protection parameter is
            // null.
            entry = keyStore.getEntry(keyAlias, null);
        } catch (KeyStoreException e) {
            errorCode = -72;
            errorMessage = e.getMessage();
            return null;
        } catch (NoSuchAlgorithmException e) {
            errorCode = -75;
            errorMessage = e.getMessage();
            return null;
        } catch (UnrecoverableEntryException e) {
            errorCode = -79;
            errorMessage = e.getMessage();
            return null;
        }

        // confirm that the key wasn't null
        if (entry == null) {
            // Code -12 is shared with the unset account ID case; only the message tells them
            // apart.
            errorCode = -12;
            errorMessage = "device key not found";
            return null;
        }

        // access the private key
        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();

        // create the signature object
        Signature signature;
        try {
            signature = Signature.getInstance("SHA256withECDSA");
        } catch (NoSuchAlgorithmException e) {
            errorCode = -75;
            errorMessage = e.getMessage();
            return null;
        }

        // init the signature object
        try {
            signature.initSign(privateKey);
        } catch (InvalidKeyException e) {
            errorCode = -80;
            errorMessage = e.getMessage();
            return null;
        }

        // sign the data
        try {
            // The message is signed as UTF-8 bytes; the verifier must encode it the same way.
            byte[] messageData = message.getBytes(StandardCharsets.UTF_8);
            signature.update(messageData);
            byte[] signatureData = signature.sign();
            // The signature is the DER encoding produced by SHA256withECDSA, not the 64 byte JWS
            // form.
            return Base64.encodeToString(signatureData, Base64.NO_WRAP);
        } catch (SignatureException e) {
            errorCode = -81;
            errorMessage = e.getMessage();
            return null;
        }
    }

    int getErrorCode() {
        return errorCode;
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
