package com.ralrarex.approovsdk;

/*
 * Attestation abstract
 */
abstract class AttestationServices {

    abstract void resetAttestation();

    abstract boolean isCached(String accountId);

    abstract void storeToken(String token);

    abstract String lookupToken(String token);

    abstract String getDeviceIdentifier();

    abstract String getInstallSignature(String data);

    abstract String getErrorDetail();

    abstract void registerListener(AppMonitor listener);

    abstract void prestart();

    abstract void initialise();

    abstract String getCachedSignature(String keyName);

    /*
     * Request types
     */
    protected enum RequestType { REQUEST_BASIC, REQUEST_ATTEST, REQUEST_CALIBRATION }

    /**
     * A named request. The single-argument form is disabled, with no bytes and no attempts.
     */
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

        FetchRequest(String s) {
            bytes = null;
            name = s;
            enabled = false;
            attempts = 0;
        }
    }

    /**
     * Builds the request for one of the RequestType kinds from the config record and device
     * profile.
     */
    abstract FetchRequest createRequest(RequestType type, String name, String params,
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

    abstract boolean isValidConfig(String config2);

    class SignedPayload {
        String keyId;
        byte[] payload;

        SignedPayload(String kid, byte[] data) {
            keyId = kid;
            payload = data;
        }
    }

    abstract SignedPayload createPayload(String crd, String witness);

    abstract void setSecret(String secret);

    abstract boolean checkCertificate(String certificate);

    abstract String extractClaim(String claims);

    abstract boolean validateInstall(String alert);

    abstract boolean isPinValid(String keyName);

    abstract boolean isRefreshNeeded();

    /**
     * Values passed positionally into createRequest, stored in argument order: s1 is url and s7 is
     * result.
     */
    class ConfigRecord {
        String url;
        String pinHash;
        String dataHash;
        String key;
        String token;
        String attrs;
        String result;

        ConfigRecord(String s1, String s2, String s3, String s4, String s5, String s6, String s7) {
            url = s1;
            pinHash = s2;
            dataHash = s3;
            key = s4;
            token = s5;
            attrs = s6;
            result = s7;
        }
    }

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

        /**
         * The arguments are stored in order, so a swap of two positions silently mislabels fields.
         */
        DeviceProfile(String ak, String did, String cp, String t, String ts, String hn, String s,
                String k, String ti, String e, String cd, String install2) {
            appId = ak;
            deviceId = did;
            pins = cp;
            token = t;
            tokenSignature = ts;
            nonce = hn;
            hash = s;
            keyId = k;
            fetchTime = ti;
            expiry = e;
            config = cd;
            install = install2;
        }
    }

    abstract boolean isExpired();

    abstract void updateSettings(String settings);

    abstract String encodeClaim(String id, String claim);

    abstract String composeMessage(String id, String message);

    /**
     * Session values saved for resumption. ApproovCore restores them field by field after
     * parseRecord.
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
     * ApproovCore treats a null return as a record that could not be parsed and skips resumption.
     */
    abstract AttestationRecord parseRecord(byte[] buffer);

    abstract void logEvent(int id, String message);

    abstract String getInstallId();

    /**
     * Must produce bytes that parseRecord accepts, after a Base64 round trip through the stored
     * resumption token.
     */
    abstract byte[] serializeRecord(AttestationRecord r);

    abstract String getDevKey(String key);
}
