package com.ralrarex.approovsdk;

import android.app.Activity;
import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Approov class provides Approov functionality to apps. The main
 * functionality is in fetching Approov tokens.
 */
public final class Approov {

  /**
   * Enumeration of reponse object for the fetchToken callback.
   */
  public enum TokenFetchStatus {
    /**
     * token fetch received a valid response from the Approov Cloud Service
     */
    SUCCESS,

    /**
     * no token was returned because no network is available
     */
    NO_NETWORK,

    /**
     * no token was returned because a Man-In-The-Middle attack was suspected
     */
    MITM_DETECTED,

    /**
     * no token was returned due to a poor network connection
     */
    POOR_NETWORK,

    /**
     * problem communicating with the Approov servers
     */
    NO_APPROOV_SERVICE,

    /**
     * no token was returned because a bad URL was given
     */
    BAD_URL,

    /**
     * the URL given was not recognised
     */
    UNKNOWN_URL,

    /**
     * a token was returned but with an Approov status indicating that
     * the URL was unprotected
     */
    UNPROTECTED_URL,

    /**
     * no token was returned because the app does not properly declare
     * the INTERNET permission necessary for the transaction.
     */
    NO_NETWORK_PERMISSION,

    /**
     * the app cannot provide an Approov token due to missing SDK dependencies.
     */
    MISSING_LIB_DEPENDENCY,

    /**
     * Approov SDK is unable to complete the request due to an internal error.
     */
    INTERNAL_ERROR,

    /**
     * attestation was rejected by the Approov service
     */
    REJECTED,

    /**
     * attestation could not be performed because it is disabled
     */
    DISABLED,

    /**
     * the requested key is unknown
     */
    UNKNOWN_KEY,
  }

  /**
   * The return result for being passed to the TokenFetchCallback's approovCallback method containing
   * information about the result of the Approov token fetch.
   */
  public class TokenFetchResult {
    /**
     * Each field holds exactly what the constructor was given; nothing here checks, copies or
     * changes it.
     */
    private TokenFetchStatus mStatus;
    private String mToken;
    private String mSecureString;
    private String mARC;
    private String mRejectionReasons;
    private boolean mIsConfigChanged;
    private boolean mIsForceApplyPins;
    private byte[] mMeasurementConfig;

    TokenFetchResult(
        TokenFetchStatus status,
        String token,
        String secureString,
        String arc,
        String rejectionreasons,
        boolean isConfigChanged,
        boolean isForceApplyPins,
        byte[] measurementConfig) {
      mStatus = status;
      mToken = token;
      mSecureString = secureString;
      mARC = arc;
      mRejectionReasons = rejectionreasons;
      mIsConfigChanged = isConfigChanged;
      mIsForceApplyPins = isForceApplyPins;
      // The array is stored as passed, so later changes made to it by the caller are visible
      // through getMeasurementConfig().
      mMeasurementConfig = measurementConfig;
    }

    /**
     * Fetches the status of the token fetch.
     *
     * @return TokenFetchStatus: the status of the token fetch
     */
    public TokenFetchStatus getStatus() { return mStatus; }

    /**
     * Fetches the Approov JSON Web Token, using getStatus() to have successfully occurred.
     *
     * @return The fetched Approov JWT
     */
    public String getToken() {
      return mToken;
    }

    /**
     * Fetches the Approov Secure String, using getStatus() to have successfully occurred.
     *
     * @return The fetched secure string
     */
    public String getSecureString() { return mSecureString; }

    /**
     * Fetches the ARC string returned with the result.
     *
     * @return The fetched ARC
     */
    public String getARC() {
      return mARC;
    }

    /**
     * Fetch the rejection reasons.
     *
     * @return The rejection reasons string
     */
    public String getRejectionReasons() {
      return mRejectionReasons;
    }

    /**
     * If the configuration has been updated
     *
     * @return true if the configuration has been changed
     */
    public boolean isConfigChanged() {
      return mIsConfigChanged;
    }

    /**
     * If the pins should be applied immediately
     *
     * @return true if new pins are available and these should be applied immediately
     */
    public boolean isForceApplyPins() {
      return mIsForceApplyPins;
    }

    /**
     * Fetches the measurement configuration, while the actual measurement is
     * requested through getIntegrityMeasurementProof() and getDeviceMeasurementProof()
     */
    public byte[] getMeasurementConfig() {
      return mMeasurementConfig;
    }

    /**
     * Fetches the Approov token in a loggable form, consisting of the token body with the
     * start of the signature added.
     *
     * @return The loggable form of the Approov JWT
     */
    public String getLoggableToken() {
      // Every early return below has the form {"error":"<reason>"}, so the result is always a
      // small JSON object, even for tokens that cannot be shown.
      final String mask = "{\"error\":\"";
      final String jwe = "JWE";

      // This throws a NullPointerException when no token is held. The split on literal dots gives
      // 3 parts for a signed JWT and 5 for an encrypted JWE.
      String[] jwtParts = mToken.split("\\.");

      // An encrypted token has no readable body, so only its kind is reported.
      if (jwtParts.length == 5) {
        return mask + jwe + "\"}";
      }
      // Any other part count is treated as not a token, and the fetch status is reported instead.
      if (jwtParts.length != 3) {
        return mask + mStatus.toString() + "\"}";
      }

      // The header is decoded with the URL-safe alphabet because JWT segments use it.
      String header = new String (Base64Codec.decodeUrlSafeBase64(jwtParts[0]));
      if (!header.contains("\"typ\":\"JWT\"")) {
        return mask + "BAD_JWT_HEADER" + "\"}";
      }

      // rebuild the body JSON with the start of the signature added as "sip"
      String body = new String(Base64Codec.decodeUrlSafeBase64(jwtParts[1]));
      // This drops the closing brace of the body and appends the first 6 signature characters. For
      // example, {"exp":1} with signature abcdefgh becomes {"exp":1,"sip":"abcdef"}. It assumes
      // the body ends in "}" and that the signature has at least 6 characters; a shorter signature
      // throws StringIndexOutOfBoundsException.
      return body.substring(0, body.length()-1) + ",\"sip\":\"" + jwtParts[2].substring(0, 6) + "\"" + "}";
    }
  }

  /**
   * Retrieves the accessibility tracker.
   */
  public static final AccessibilityTracker getAccessibilityTracker() {
    // Every static entry point below first checks that initialize() has run and throws
    // IllegalStateException if it has not.
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    return instance.getAccessibilityTracker();
  }

  /**
   * Sets the user property for the runtime environment.
   *
   * @param userProperty is the user property to set
   */
  public static final void setUserProperty(final String userProperty) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    instance.setUserProperty(userProperty);
  }

  /**
   * Sets the data to be included in the Approov JWT token. The data argument is hashed
   * in the token so does not have to be secret.
   *
   * @param tokenData is any data to be integrity protected in the Approov token.
   */
  public static final void setDataHashInToken(final String tokenData) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    if (tokenData == null) {
      throw new IllegalArgumentException("setDataHashInToken data cannot be null");
    }
    instance.setDataHash(tokenData);
  }

  /**
   * Fetches the integerity measurement proof
   *
   * @param nonce 16 bytes of binary data
   * @param integrityConfig specifying the integrity measurement configuration
   * @return the proof
   */
  public static final byte[] getIntegrityMeasurementProof(
      final byte[] nonce,
      final byte[] integrityConfig) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    // The nonce must be exactly 16 bytes (128 bits); null is rejected by the same check.
    if (nonce == null || nonce.length != 16) {
      throw new IllegalArgumentException("Approov measurement proof must be 128-bits");
    }
    if (integrityConfig == null ) {
      throw new IllegalArgumentException("Approov measurement configuration cannot be null");
    }
    return instance.getIntegrityMeasurementProof(
        nonce,
        integrityConfig);
  }

  /**
   * Fetches the device measurement proof
   *
   * @param nonce 16 bytes of binary data
   * @param deviceMeasurementConfig specifying the measurement configuration
   * @return the proof
   */
  public static final byte[] getDeviceMeasurementProof(
      final byte[] nonce,
      final byte[] deviceMeasurementConfig) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    // The same 16-byte nonce rule applies here as for the integrity proof.
    if (nonce == null || nonce.length != 16) {
      throw new IllegalArgumentException("Approov measurement proof must be 128-bits");
    }
    if (deviceMeasurementConfig == null ) {
      throw new IllegalArgumentException("Approov measurement configuration cannot be null");
    }
    return instance.getDeviceMeasurementProof(
        nonce,
        deviceMeasurementConfig);
  }

  /**
   * Fetches the SDK version
   *
   * @return SDK version
   */
  public static final String getSDKVersion(final Context appContext) {
    // the instance is not used; only its construction is needed
    new PlatformState(null, appContext, null, null, null);
    // The version is a fixed literal and does not come from the native library.
    return "3.0.0";
  }

  /**
   * Fetches the SDK ID.
   */
  public static final long getSDKID() {
    // This works even before initialize(): it builds a throwaway native service and returns its
    // current time. That step loads the native library and resets its state.
    if (Approov.instance == null) {
        // not initialized, so ask a new native service directly
        AttestationServicesAndroid sdk = new AttestationServicesAndroid(null);
        return sdk.getCurrentTime();
    }
    return instance.getNativeTimestamp();
  }

  /**
   * Fetches the device ID.
   *
   * @return device ID
   */
  public static final String getDeviceID() {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    return instance.getDeviceId();
  }

  /**
   * Computes a measurement proof as an HMAC-SHA256, keyed with the decoded key, over the
   * nonce followed by the decoded measurement.
   *
   * @param nonce is the 16 byte nonce
   * @param keySharedSecret is the encoded 16 byte key
   * @param measurementProofSecret is the encoded 32 byte measurement
   * @return the encoded proof
   */
  public static final String getMeasurementProof(final byte[] nonce, final String keySharedSecret, final String measurementProofSecret) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    // The instance test repeats the one above and can never be true here; only the nonce format is
    // actually checked.
    if (instance == null || nonce == null || nonce.length != 16){
      throw new IllegalArgumentException("Nonce in incorrect format");
    }

    // The key must decode from standard Base64 to exactly 16 bytes, and the measurement to exactly
    // 32 bytes. Anything else, including null from a failed decode, is rejected.
    byte[] decodedKeyProof = Base64Codec.decodeStandardBase64(keySharedSecret);
    if (decodedKeyProof == null || decodedKeyProof.length != 16) {
      throw new IllegalArgumentException("Measurement proof key in incorrect format");
    }

    byte[] decodedMeasurement = Base64Codec.decodeStandardBase64(measurementProofSecret);
    if (decodedMeasurement == null || decodedMeasurement.length != 32) {
      throw new IllegalArgumentException("Measurement in incorrect format");
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // 64 bytes is the SHA-256 block size. The 16-byte key is zero-padded up to this length, as
      // HMAC requires, and no key hashing is needed because the key is shorter than a block.
      int blockSize = 64;
      byte[] paddedKeyBytes = new byte[blockSize];
      byte[] innerPad = new byte[blockSize];
      byte[] outerPad = new byte[blockSize];

      // derive the padded key
      System.arraycopy(decodedKeyProof, 0, paddedKeyBytes, 0, decodedKeyProof.length);

      // inner padding - key XOR 0x36
      for (int i = 0; i < blockSize; i++) {
        // 0x36 and 0x5c are the standard HMAC ipad and opad bytes.
        innerPad[i] = (byte) (paddedKeyBytes[i] ^ (byte) 0x36);
      }

      // outer padding - key XOR 0x5c
      for (int i = 0; i < blockSize; i++) {
        outerPad[i] = (byte) (paddedKeyBytes[i] ^ (byte) 0x5c);
      }

      // The inner hash covers ipad, then the nonce, then the measurement, in that order. Changing
      // the order changes the proof.
      digest.update(innerPad);

      digest.update(nonce);

      digest.update(decodedMeasurement);

      byte[] innerHash = digest.digest();

      // reset the digest ready for the next stage
      digest.reset();

      // outer digest: SHA256(K + opad, SHA256(K + ipad, text))
      digest.update(outerPad);

      // The outer hash covers opad followed by the 32-byte inner hash. The result equals
      // HMAC-SHA256(key, nonce || measurement).
      digest.update(innerHash);
      byte[] outputBytes = digest.digest();

      // return it in encoded form
      return Base64Codec.encodeBase64(outputBytes);
    } catch (NoSuchAlgorithmException e) {
      // A missing SHA-256 provider is reported as an IllegalArgumentException rather than a
      // checked exception.
      throw new IllegalArgumentException(e.toString());
    }
  }

  /**
   * Signs the given message.
   *
   * @param message is the message to sign
   * @return the signature
   */
  public static final String getMessageSignature(final String message) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    return instance.getMessageSignature(message);
  }

  /**
   * Fetches an Approov token and allows the callback to receive the result.
   *
   * @param tokenFetchCallback is the object to call back on the result (not null)
   * @param url is the url to be associated with the success of the request (not null)
   */
  public static final void fetchApproovToken(TokenFetchCallback tokenFetchCallback, String url) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    if (tokenFetchCallback == null) {
      throw new IllegalArgumentException("Approov callback cannot be null");
    }
    if (url == null) {
      throw new IllegalArgumentException("Approov url cannot be null");
    }
    instance.fetchTokenAsync(tokenFetchCallback, url);
  }

  /**
   * Fetches a token synchronously, waiting until it has either succeeded or failed before returning
   *
   * @param url is the url to be associated with the success of the request (not null)
   */
  public static final TokenFetchResult fetchApproovTokenAndWait(String url) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    if (url == null) {
      throw new IllegalArgumentException("Approov url cannot be null");
    }
    return instance.fetchTokenSync(url);
  }

  /**
   * Fetches a custom JWT and allows the callback to receive the result.
   *
   * @param tokenFetchCallback is the object to call back on the result (not null)
   * @param claims is the payload to create the token from (not null).
   */
  public static final void fetchCustomJWT(TokenFetchCallback tokenFetchCallback, String claims) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    if (tokenFetchCallback == null) {
      throw new IllegalArgumentException("Approov callback cannot be null");
    }
    if (claims == null) {
      throw new IllegalArgumentException("Approov payload cannot be null");
    }
    instance.fetchCustomJwtAsync(tokenFetchCallback, claims);
  }

  /**
   * Fetches a custom JWT synchronously, waiting until it has either succeeded or failed before returning
   *
   * @param claims is the payload to create the token from (not null).
   */
  public static final TokenFetchResult fetchCustomJWTAndWait(String claims) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    if (claims == null) {
      throw new IllegalArgumentException("Approov payload cannot be null");
    }
    return instance.fetchCustomJwtSync(claims);
  }

  /**
   * Fetches an secure strings asynchronously and allows the callback to receive the result.
   *
   * @param tokenFetchCallback is the object to call back on the result (not null)
   * @param key is the label of the desired secret (not null)
   * @param newDef is an optional second argument, may be null
   */
  public static final void fetchSecureString(TokenFetchCallback tokenFetchCallback, String key, String newDef) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    if (tokenFetchCallback == null) {
      throw new IllegalArgumentException("Approov callback cannot be null");
    }
    if (key == null) {
      throw new IllegalArgumentException("Approov key  cannot be null");
    }
    instance.fetchSecureStringAsync(tokenFetchCallback, key, newDef);
  }

  /**
   * Fetches a secure string synchronously, waiting until it has either succeeded or failed before returning
   *
   * @param key is the label of the desired secret (not null)
   * @param newDef is an optional second argument, may be null
   */
  public static final TokenFetchResult fetchSecureStringAndWait(String key, String newDef) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    if (key == null) {
      throw new IllegalArgumentException("Approov key cannot be null");
    }
    return instance.fetchSecureStringSync(key, newDef);
  }

  /**
   * Binds an activity to the Approov SDK.
   *
   * @param activity is the activity to bind to Approov
   */
  @Deprecated
  public static final void setActivity(Activity activity) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    // A null activity is rejected only after the initialization check.
    if (activity != null) {
      instance.bindActivity(activity);
    } else {
      throw new IllegalArgumentException("setActivity parameter cannot be null");
    }
  }

  /**
   * Fetches the current configuration of the SDK.
   *
   * @return the configuration string
   */
  public static final String fetchConfig() {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    return instance.fetchConfig();
  }

  /**
   * Fetches the protected pin details for the desired type of pin
   *
   * @param type is on of the supported Approov pins
   * @return a Map of keys and values specific to the desired type of pin
   */
  public static final Map getPins(String type) {
    if (Approov.instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    if (type == null) {
      throw new IllegalArgumentException("Pin type may not be null");
    }
    return instance.getPins(type);
  }

  /**
   * Fetches the protected pin details for the desired type of pin
   *
   * @param type is on of the supported Approov pins
   * @return a JSON representation of Approov pins structure
   */
  public static final String getPinsJSON(String type) {
    if (instance == null) {
      throw new IllegalStateException("Approov SDK has not been initialized");
    }
    if (type == null) {
      throw new IllegalArgumentException("Pin type may not be null");
    }
    // The returned Map is serialized through org.json, so its values must be types that JSONObject
    // can represent.
    return new JSONObject(instance.getPins(type)).toString();
  }
    
  /**
   * Provide a callback method to receive this token fetch result
   */
  public interface TokenFetchCallback {
    /**
     * Approov callback routine to receive the token fetch result.
     */
    void approovCallback(TokenFetchResult tokenFetchResult);
  }

  /**
   * Initializes the Approov SDK.
   *
   * @param appContext   The Android app's application context.
   * @param initialConfig The initial configuration.
   * @param dynamicConfig The dynamic configuration, may be null.
   * @param configString Optional configuration. A value starting with "reinit" allows an
   *                     already initialized SDK to be reinitialized.
   */
  public static void initialize(
      final Context appContext,
      final String initialConfig,
      final String dynamicConfig,
      final String configString) {

    // The context is checked before anything else, so a null context fails even when
    // reinitializing.
    if (appContext == null) {
      throw new IllegalArgumentException("no appContxt provided for Approov SDK initialization");
    }

    // The first call creates the manager. Later calls succeed only through the "reinit" path, and
    // any other repeat call throws.
    if (Approov.instance == null) {
      Approov.instance = new ApproovManager(appContext, initialConfig, dynamicConfig, configString,
          null, null, null);
    } else {
      boolean reinit = false;
      // a config string starting with "reinit" allows the SDK to be initialized again
      if (configString != null) {
        // Only the prefix matters, and the whole config string is still passed to reconfigure.
        if (configString.startsWith("reinit")) {
          reinit = true;
        }
      }
      if (reinit) {
        Approov.instance.reconfigure(appContext, initialConfig, dynamicConfig, configString);
      } else {
        throw new IllegalArgumentException("Approov SDK has already been initialized");
      }
    }
  }

  /**
   * This single static manager is shared by all the static methods above; it is null until
   * initialize() succeeds.
   */
  private static ApproovManager instance = null;
}
