package com.ralrarex.approovsdk;

/**
 * The class describing the native attestation service layer interface. An instance of this class
 * will provide all the functionality used by the Approov wrapper to perform key Approov operations.
 * It is also the AttestationServices that ApproovCore and TokenFetcher take: each AttestationServices method
 * with a counterpart here is answered by that counterpart.
 */
abstract class NativeBridge extends AttestationServices
{
    /**
     * Kinds of request passed to createRequest.
     */
    protected enum RequestType {
        REQUEST_BASIC,
        REQUEST_ATTEST,
        REQUEST_CALIBRATION
    }


    /**
     * Holds a single result from the native code.
     */
    class NativeResult
    {
        /**
         * Either field may be null depending on the constructor used; the text-only constructor
         * sets cached to false and code to 0.
         */
        byte[] data;
        String text;
        boolean cached;
        int code;

        /**
         * Construct a result with just a text field.
         *
         * @param text is the text result from the call
         */
        NativeResult(String text)
        {
            this.data = null;
            this.text = text;
            cached = false;
            code = 0;
        }

        /**
         * Construct a result with all fields.
         *
         * @param bytes is the data bytes result from the call
         * @param text is the text result from the call
         * @param cached is true if the data is from the cache
         * @param code is an integer code resulting from the call
         */
        NativeResult(byte[] bytes, String text, boolean cached, int code)
        {
            data = bytes;
            this.text = text;
            this.cached = cached;
            this.code = code;
        }
    }


    /**
     * Claims configuration used when creating a request.
     */
    class ClaimsConfig
    {
        String token;
        String signature;
        String payload;
        String header;
        String hash;
        String sessionId;
        String claims;

        ClaimsConfig(String token, String signature, String payload, String header, String hash, String sessionId,
                     String claims)
        {
            this.token = token;
            this.signature = signature;
            this.payload = payload;
            this.header = header;
            this.hash = hash;
            this.sessionId = sessionId;
            this.claims = claims;
        }
    }


    /**
     * Attestation configuration used when creating a request.
     */
    class AttestationConfig
    {
        /**
         * Device and app details sent with an attestation request.
         */
        String appName;
        String deviceId;
        String bundleId;
        String version;
        String publicKey;
        String dataHash;
        String userProperty;
        String nonce;

        AttestationConfig(String appName, String deviceId, String bundleId, String version,
                          String publicKey, String dataHash, String userProperty, String nonce)
        {
            this.appName = appName;
            this.deviceId = deviceId;
            this.bundleId = bundleId;
            this.version = version;
            this.publicKey = publicKey;
            this.dataHash = dataHash;
            this.userProperty = userProperty;
            this.nonce = nonce;
        }
    }


    /**
     * Set the configuration string - can be any String value or null.
     *
     * @param config is the new config string, or null
     */
    abstract void setConfigString(String config);


    /**
     * Applies the specified value.
     *
     * @param value is the new value to use
     * @return true if the value is updated
     */
    abstract boolean applyConfig(String value);


    /**
     * Get the current stored value for the named field.
     *
     * @param name is the name of the field that should have been set
     * @return String or null if it hasn't been set
     */
    abstract String getStoredValue(final String name);


    /**
     * Lookup the name in the native library.
     *
     * @return String result of the lookup
     */
    abstract String lookupSetting(final String name);


    /**
     * Retrieves one of the values stored by the native code layer.
     *
     * @param name is the name used to store the value in the native code layer
     * @return byte array representation of the value stored or null if the value was not found
     */
    abstract byte[] getSecretBytes(final String name);


    /**
     * Get a named property.
     *
     * @param name is the name of the property
     * @param defaultValue is the default value
     * @return String or defaultValue
     */
    abstract String getStringProperty(final String name, final String defaultValue);


    /**
     * Gets the value set for the specified key or the given default value if not found.
     *
     * @param key is the key to be returned from the config
     * @param defaultValue is a default string to be returned if the key is not found
     * @return String
     */
    abstract String getSetting(final String key, final String defaultValue);


    /**
     * Returns true if the native store has been initialized.
     *
     * @return boolean value
     */
    abstract boolean isInitialized();


    /**
     * Computes an HMAC of the payload.
     *
     * @param name is the name of the key used to generate hashed result
     * @param payload is the payload to compute HMAC for
     * @return String result of HMAC
     */
    abstract String computeHmac(final String name, final String payload);


    /**
     * Reset the native state.
     */
    abstract void reset();


    /**
     * Store the AppMonitor instance.
     *
     * @param appMonitor is the AppMonitor instance for this SDK
     */
    abstract void setAppMonitor(AppMonitor appMonitor);


    /**
     * Returns the ID associated with the device and application.
     *
     * @return String id
     */
    abstract String getDeviceId();


    /**
     * Returns true if the library supports a specific feature as specified by the String parameter.
     *
     * @param feature is a String defined by the underlying implementation
     * @return boolean support
     */
    abstract boolean hasFeature(final String feature);


    /**
     * Returns true if a property has been set or false otherwise.
     *
     * @param property is the property to be checked
     * @return boolean status
     */
    abstract boolean isUserPropertySet(final String property);


    /**
     * Returns the current version of this library.
     *
     * @return String version
     */
    abstract String getVersion();


    /**
     * Returns the native timestamp.
     *
     * @return long timestamp
     */
    abstract long getCurrentTime();


    /**
     * Checks the given value in the native layer.
     *
     * @param value is the value to be checked
     * @return boolean status
     */
    abstract boolean checkValue(final String value);


    /**
     * Gets the native result for the given message, used for message signatures.
     *
     * @param claim is the message to be processed
     * @return String result
     */
    abstract String getPinConfig(final String claim);


    /**
     * Signs the payload.
     *
     * @param name is the name of the key required for signing
     * @param config is the configuration claims and extra data
     * @param payload is the data to be signed
     * @return byte array result of signature
     */
    abstract byte[] signMessage(final String name, final ClaimsConfig config, final byte[] payload);


    /**
     * Used to sign the specified data.
     *
     * @param name is the secret name for use in the key generation
     * @param data is the data to be signed
     * @return byte array result of signature
     */
    abstract byte[] signData(final String name, final byte[] data);


    /**
     * Sends the native layer a specified error number and explanation.
     *
     * @param error is the error number
     * @param info is the information about the error
     */
    abstract void reportError(int error, final String info);


    /**
     * Returns true if the native layer is running.
     *
     * @return boolean status
     */
    abstract boolean isRunning();


    /**
     * Creates a request of the given type.
     *
     * @param type is the type of request that has to be created
     * @param calibration is the calibration value from the previous reply, or null
     * @param hash is the current token hash
     * @param claimsConfig is the JWT claims configuration
     * @param attConfig is the full config including device attestation data
     */
    abstract NativeResult createRequest(RequestType type,
                                        final String calibration, final String hash,
                                        final ClaimsConfig claimsConfig,
                                        final AttestationConfig attConfig);


    /**
     * Gets the payload from the provided token providing the signature can be verified.
     */
    abstract String getTokenPayload(final String token);


    /**
     *
     * @param signature is the signature or null
     * @return boolean status associated with the signature
     */
    abstract boolean verifySignature(final byte[] signature);


    /**
     * Issues the native token.
     *
     * @return String result
     */
    abstract String issueToken(final String code, final ClaimsConfig config, final String version);


    /**
     * Returns true if the SDK has been properly initialized and is ready for use.
     *
     * @return boolean status
     */
    abstract boolean isSetupComplete();


    /**
     * Converts a ConfigRecord to the ClaimsConfig holding the same seven values in the same
     * order.
     */
    private ClaimsConfig toClaims(ConfigRecord config)
    {
        return new ClaimsConfig(config.sdkVersion, config.pinHash, config.appLabel, config.packageName, config.appVersion,
                config.uniqueId, config.initialVersionJson);
    }


    /**
     * Creates the request through createRequest. The DeviceProfile values that AttestationConfig
     * has no place for (pins, nonce, config and install) are not sent.
     */
    @Override
    FetchRequest createRequest(AttestationServices.RequestType type, String calibration, String params,
                               ConfigRecord config, DeviceProfile profile)
    {
        NativeResult result = createRequest(RequestType.valueOf(type.name()), calibration, params, toClaims(config),
                new AttestationConfig(profile.appId, profile.deviceId, profile.token, profile.tokenSignature,
                        profile.hash, profile.keyId, profile.fetchTime, profile.expiry));
        return (result == null) ? null : new FetchRequest(result.data, result.text, result.cached, result.code);
    }


    /**
     * Looks the token up through getStoredValue; the path has no place there and no key bytes
     * come back.
     */
    @Override
    SignedPayload createPayload(String hostname, String path)
    {
        String token = getStoredValue(hostname);
        return (token == null) ? null : new SignedPayload(token, null);
    }


    @Override
    String signWithKey(String keyName, ConfigRecord config, String message)
    {
        return issueToken(keyName, toClaims(config), message);
    }


    @Override
    byte[] encryptPayload(String keyName, ConfigRecord config, byte[] data)
    {
        return signMessage(keyName, toClaims(config), data);
    }


    @Override
    byte[] computeDigest(String name, byte[] data)
    {
        return signData(name, data);
    }


    @Override
    String deriveSecret(String secretName, String salt)
    {
        return computeHmac(secretName, salt);
    }


    @Override
    byte[] getKeyBytes(String keyName)
    {
        return getSecretBytes(keyName);
    }


    @Override
    void logEvent(int id, String message)
    {
        reportError(id, message);
    }


    @Override
    void resetAttestation()
    {
        reset();
    }


    @Override
    void registerListener(AppMonitor listener)
    {
        setAppMonitor(listener);
    }


    @Override
    long getCurrentTimeMillis()
    {
        return getCurrentTime();
    }


    @Override
    String getDeviceIdentifier()
    {
        return getDeviceId();
    }


    @Override
    String getInstallId()
    {
        return getVersion();
    }


    /**
     * The "at" check, which is applyConfig (the "msk" check is checkValue).
     */
    @Override
    boolean isValidConfig(String config)
    {
        return applyConfig(config);
    }


    @Override
    boolean checkCertificate(String certificate)
    {
        return checkValue(certificate);
    }


    @Override
    String getCachedSignature(String keyName)
    {
        return lookupSetting(keyName);
    }


    @Override
    void updateSettings(String settings)
    {
        setConfigString(settings);
    }


    @Override
    boolean validateInstall(String alert)
    {
        return isUserPropertySet(alert);
    }


    @Override
    boolean isPinValid(String keyName)
    {
        return hasFeature(keyName);
    }


    @Override
    String extractClaim(String claims)
    {
        return getPinConfig(claims);
    }


    @Override
    boolean isReady()
    {
        return isInitialized();
    }


    @Override
    boolean isRefreshNeeded()
    {
        return isSetupComplete();
    }


    @Override
    boolean isExpired()
    {
        return isRunning();
    }


    @Override
    String composeMessage(String id, String message)
    {
        return getStringProperty(id, message);
    }


    @Override
    String encodeClaim(String id, String claim)
    {
        return getSetting(id, claim);
    }


    @Override
    String getDevKey(String key)
    {
        return getTokenPayload(key);
    }
}
