/*
 * Declares the attestation backend as an abstract class. ApproovCore calls it to reset
 * attestation, check and store cached install keys, sign install messages, prestart, read the
 * current time and parse stored session records, and it builds AttestationServicesAndroid when
 * none is injected. The nested classes are plain field holders passed to createRequest, returned
 * by createPayload or returned by parseRecord. They are inner rather than static, so each one is
 * created through an instance of this class.
 */
package com.ralrarex.approovsdk;

/*
 * Attestation abstract
 */
abstract class AttestationServices {

    abstract void resetAttestation();

    /**
     * ApproovCore passes the account id and, in syncInstallKey, uses the answer to decide whether
     * to clear the stored dst and resumption token.
     */
    abstract boolean isCached(String accountId);

    abstract void storeToken(String token);

    abstract String lookupToken(String token);

    abstract String getDeviceIdentifier();

    abstract String getInstallSignature(String data);

    abstract String getErrorDetail();

    /**
     * ApproovCore registers its single AppMonitor here at construction and keeps it across
     * reinitialization.
     */
    abstract void registerListener(AppMonitor listener);

    abstract void prestart();

    abstract void initialise();

    abstract String getCachedSignature(String keyName);

    /*
     * Request types
     */
    protected enum RequestType { REQUEST_BASIC, REQUEST_ATTEST, REQUEST_CALIBRATION }

    class FetchRequest {
        byte[] bytes;
        String name;
        boolean enabled;
        int attempts;

        FetchRequest(byte[] b, String s, boolean en, int a) {
            bytes = b;
            name = s;
            enabled = en;
            attempts = a;
        }

        /**
         * Name-only form: no bytes, disabled, and zero attempts.
         */
        FetchRequest(String s) {
            bytes = null;
            name = s;
            enabled = false;
            attempts = 0;
        }
    }

    /**
     * Returns a FetchRequest built from the request type, two strings and the two holder records
     * declared below.
     */
    abstract FetchRequest createRequest(RequestType type, String calibration, String params,
            ConfigRecord config, DeviceProfile profile);

    abstract boolean isReady();

    abstract byte[] getKeyBytes(String keyName);

    abstract boolean verifySignature(byte[] data);

    abstract String signWithKey(String keyName, ConfigRecord config, String message);

    abstract byte[] encryptPayload(String keyName, ConfigRecord config, byte[] data);

    abstract String deriveSecret(String secretName, String salt);

    abstract byte[] computeDigest(String name, byte[] data);

    abstract long getCurrentTimeMillis();

    abstract String getAttestationId();

    abstract boolean isValidConfig(String config);

    /**
     * Pairs a key id with payload bytes; this is the result type of createPayload.
     */
    class SignedPayload {
        String keyId;
        byte[] payload;

        SignedPayload(String kid, byte[] data) {
            keyId = kid;
            payload = data;
        }
    }

    abstract SignedPayload createPayload(String hostname, String path);

    abstract void setSecret(String secret);

    abstract boolean checkCertificate(String certificate);

    abstract String extractClaim(String claims);

    abstract boolean validateInstall(String alert);

    abstract boolean isPinValid(String keyName);

    abstract boolean isRefreshNeeded();

    /**
     * Values passed positionally into createRequest, stored in argument order.
     */
    class ConfigRecord {
        String sdkVersion;
        String pinHash;
        String appLabel;
        String packageName;
        String appVersion;
        String uniqueId;
        String initialVersionJson;

        ConfigRecord(String sdkVersion, String pinHash, String appLabel, String packageName,
                String appVersion, String uniqueId, String initialVersionJson) {
            this.sdkVersion = sdkVersion;
            this.pinHash = pinHash;
            this.appLabel = appLabel;
            this.packageName = packageName;
            this.appVersion = appVersion;
            this.uniqueId = uniqueId;
            this.initialVersionJson = initialVersionJson;
        }
    }

    /**
     * Twelve strings stored in the order the constructor receives them; since every parameter is a
     * String, swapped arguments still compile.
     */
    class DeviceProfile {
        String appId;
        String deviceId;
        String pins;
        String token;
        String tokenSignature;
        String nonce;
        String hash;
        String keyId;
        String fetchTime;
        String expiry;
        String config;
        String install;

        DeviceProfile(String appId, String deviceId, String pins, String token, String tokenSignature,
                String nonce, String hash, String keyId, String fetchTime, String expiry, String config,
                String install) {
            this.appId = appId;
            this.deviceId = deviceId;
            this.pins = pins;
            this.token = token;
            this.tokenSignature = tokenSignature;
            this.nonce = nonce;
            this.hash = hash;
            this.keyId = keyId;
            this.fetchTime = fetchTime;
            this.expiry = expiry;
            this.config = config;
            this.install = install;
        }
    }

    abstract boolean isExpired();

    abstract void updateSettings(String settings);

    abstract String encodeClaim(String id, String claim);

    abstract String composeMessage(String id, String message);

    /**
     * Seven strings stored in constructor order; when parseRecord succeeds, loadStoredToken copies
     * them into the new SessionState.
     */
    class AttestationRecord {
        String installId;
        String token;
        String signature;
        String deviceId;
        String devKey;
        String dataHash;
        String installAttrs;

        AttestationRecord(String installId, String token, String signature, String deviceId, String devKey,
                String dataHash, String installAttrs) {
            this.installId = installId;
            this.token = token;
            this.signature = signature;
            this.deviceId = deviceId;
            this.devKey = devKey;
            this.dataHash = dataHash;
            this.installAttrs = installAttrs;
        }
    }

    /**
     * ApproovCore treats a null return as an unparseable record and does not count the session as
     * restored.
     */
    abstract AttestationRecord parseRecord(byte[] buffer);

    abstract void logEvent(int id, String message);

    abstract String getInstallId();

    abstract byte[] serializeRecord(AttestationRecord record);

    abstract String getDevKey(String key);
}
