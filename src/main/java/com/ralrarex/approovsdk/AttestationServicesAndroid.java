/*
 * Forwards each NativeBridge operation to a single JNI entry point, service, which takes a command
 * code, an int status, optional binary data, a 28-slot string array and the shared
 * AttestationCallback. Each wrapper puts its arguments at fixed slots in that array and leaves
 * every other slot null, then passes the command constant that names the operation. From the
 * returned response it reads one field: mString, mBool, mBytes, mLong, or all four for
 * createRequest. The wrappers that return a value turn a null response into null, false or 0. The
 * constructor loads the native library and resets the native state before any other call can
 * happen. Every overriding method is synchronized, so calls on one instance are serialized and
 * share the one callback.
 */
package com.ralrarex.approovsdk;

import android.content.Context;

/**
 * Android implementation of NativeBridge that forwards calls to the native approov library.
 */
class AttestationServicesAndroid extends NativeBridge {
  /**
   * Created once in the constructor and handed to every native call, so the native side always
   * sees the same callback. setAppMonitor also writes through it. Because the constructor throws
   * if loading fails, no instance exists with this field left null.
   */
  private AttestationCallback callback;

  /**
   * Create an instance of an AttestationServicesAndroid object, loading the native library.
   */
  AttestationServicesAndroid(final Context context){
    // Runs the NativeBridge constructor before the native library is loaded, so it must not depend
    // on native code.
    super();

    // load the native code library
    try {
      // Must come before the first native call; otherwise service would fail with
      // UnsatisfiedLinkError. The same error type is raised when the library is missing.
      System.loadLibrary("approov");
      // The context may be null here; Approov.getSDKID builds an instance with a null context when
      // the SDK is not initialized. A new DeviceKeyStore is created for each instance.
      this.callback = new AttestationCallback(context, new DeviceKeyStore());

      // reset the native service state
      service(0, 0, null, null, this.callback);
    } catch (UnsatisfiedLinkError ex) {
      // Turns the link Error into a runtime IllegalArgumentException and keeps the original error
      // text in the message, so callers see an exception and not an Error.
      throw new IllegalArgumentException("Cannot find libapproov.so native library: " + ex);
    }
  }

  /**
   * Create an instance as ApproovCore does. The registry is not used here.
   */
  AttestationServicesAndroid(final Context context, final NetworkMeasurements registry){
    // The registry argument is dropped. Delegating here makes the library load and the reset
    // happen exactly as in the one-argument constructor.
    this(context);
  }

  /**
   * Native JNI interface
   *
   * @param cmd    The command to execute.
   * @param status The initial status to supply to the call
   * @param  binaryData the binary data to send
   * @param  stringData the string arguments, each at a fixed position in an array of 28
   * @param  callback the instance of the callback to pass back for composition
   * @return The response from the native code.
   */
  native AttestationServicesResponse service(int cmd, int status, byte[] binaryData,
                                       final String[] stringData,
                                       AttestationCallback callback);

  /**
   * Passes the object to be notified on to the callback.
   *
   * @param appMonitor The object to notify.
   */
  @Override
  synchronized void setAppMonitor(AppMonitor appMonitor) {
    // The monitor is stored on the callback, not here. That way the native side reaches it through
    // the callback on every later call.
    this.callback.setAppMonitor(appMonitor);
  }

  /**
   * Resets the native service state.
   */
  @Override
  synchronized void reset() {
    // Command 0 is not among the named constants, which start at 1. It is the same reset call the
    // constructor makes after loading the library.
    service(0, 0, null, null, callback);
  }

  /**
   * Looks up a setting in the native library.
   *
   * @param key is the setting to look up
   */
  @Override
  synchronized String lookupSetting(final String key) {
    // The key goes in slot 13 and every other slot is null. The native side locates each argument
    // by its slot position.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.LOOKUP_SETTING, 0,
        null, new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, key, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
    // A null response means the native side gave no answer, and callers get null.
    if (response == null) {
      return null;
    }

    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized NativeResult createRequest(final RequestType type,
                                final String calibration,
                                final String salt,
                                final ClaimsConfig claims,
                                final AttestationConfig attestationConfig) {
    // The request type becomes the status argument. REQUEST_ATTEST gives 1 and REQUEST_CALIBRATION
    // gives 2. Any other type, including null, stays 0.
    int adaptedType = 0;
    if (type == RequestType.REQUEST_ATTEST) {
      adaptedType = 1;
    } else if (type == RequestType.REQUEST_CALIBRATION) {
      adaptedType = 2;
    }
    // The slots are filled as follows: 0 to 8 hold the app name, salt and claims fields; 9 to 11
    // hold device, bundle and version; 12 holds calibration; 18 to 20 hold the key, data hash and user
    // property; 23 holds the nonce. claims and attestationConfig must not be null.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.CREATE_REQUEST, adaptedType,
        null, new String[] {
        attestationConfig.appName, salt, claims.token, claims.signature,
        claims.payload, claims.header, claims.hash, claims.claims,
        claims.sessionId, attestationConfig.deviceId, attestationConfig.bundleId, attestationConfig.version,
        calibration, null, null, null,
        null, null, attestationConfig.publicKey, attestationConfig.dataHash,
        attestationConfig.userProperty, null, null, attestationConfig.nonce,
        null, null, null, null }, callback);

    // A null response gives null, not a NativeResult with empty fields.
    if (response == null) {
      return null;
    }
    // Copies the bytes, string, boolean and int fields of the response, in that order, into the
    // result.
    return new NativeResult(
        response.mBytes,
        response.mString,
        response.mBool,
        response.mInt);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized boolean isInitialized() {
    // This call has no arguments, so the string array itself is null, not an array of 28 nulls.
    final AttestationServicesResponse response = service(
        AttestationServicesAndroid.IS_INITIALIZED,
        0, null,
        null, callback);

    if (response == null) {
      return false;
    }

    return response.mBool;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized byte[] getSecretBytes(String dataToSign) {
    // The data to sign goes in slot 0. The response's bytes are returned, or null if there is no
    // response.
    final AttestationServicesResponse response = service(
        AttestationServicesAndroid.GET_SECRET,
        0, null,
        new String[] {
        dataToSign, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);

    if (response == null) {
      return null;
    }

    // return the data
    return response.mBytes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized boolean verifySignature(byte[] bytes) {
    // The bytes travel as the binary argument, not in a string slot, so the string array is null.
    final AttestationServicesResponse response = service(
        AttestationServicesAndroid.VERIFY_SIGNATURE,
        0,
        bytes,
        null,
        callback);

    if (response == null) {
      return false;
    }

    return response.mBool;
  }

  /**
   * {@inheritDoc}
   */
   @Override
   synchronized String issueToken(final String salt, final ClaimsConfig claims, final String builtInJson) {
      // Slot 0 holds builtInJson and slot 1 the salt. Slots 2 to 8 carry the claims fields in the
      // same layout as createRequest, so claims must not be null.
      final AttestationServicesResponse response = service(
          AttestationServicesAndroid.ISSUE_TOKEN,
          0,
          null,
          new String[] {
          builtInJson, salt, claims.token, claims.signature,
          claims.payload, claims.header, claims.hash, claims.claims,
          claims.sessionId, null, null, null,
          null, null, null, null,
          null, null, null, null,
          null, null, null, null,
          null, null, null, null }, callback);
      if (response == null) {
        return null;
      }
      return response.mString;
   }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized byte[] signMessage(final String builtInJson, final ClaimsConfig claimsConfig, final byte[] message) {
    // Unlike issueToken, builtInJson goes in slot 1 here and slot 0 stays null. The message
    // travels as the binary argument, and claimsConfig must not be null.
    final AttestationServicesResponse response = service(
        AttestationServicesAndroid.SIGN_MESSAGE,
        0,
        message,
        new String[] {
        null, builtInJson, claimsConfig.token, claimsConfig.signature,
        claimsConfig.payload, claimsConfig.header, claimsConfig.hash, claimsConfig.claims,
        claimsConfig.sessionId, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);

    if (response == null) {
      return null;
    }

    // return the data
    return response.mBytes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String computeHmac(String name, String payload) {
    // The order is the reverse of the parameter order: payload goes in slot 0 and name in slot 1.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.HMAC_STRING, 0, null,
        new String[] {
        payload, name, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);

    if (response == null) {
      return null;
    }

    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized byte[] signData(final String salt, final byte[] hash) {
    // The hash is the binary argument and the salt sits in slot 1, the same slot the salt uses in
    // issueToken.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.SIGN_DATA,
        0,
        hash,
        new String[] {
        null, salt, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
    if (response == null) {
      return null;
    }

    // grab the data
    return response.mBytes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized long getCurrentTime() {
    // A missing response gives 0. Approov.getSDKID returns this value directly when no manager
    // exists yet.
    final AttestationServicesResponse response = service(
        AttestationServicesAndroid.GET_TIME,
        0, null,
        null, callback);
    if (response == null) {
      return 0;
    }
    return response.mLong;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String getDeviceId() {
    // Sent under the GET_DEVICE_DATA command with no arguments. The device id is read from the
    // response string.
    final AttestationServicesResponse response = service(
        AttestationServicesAndroid.GET_DEVICE_DATA,
        0,
        null,
        null,
        callback);
    if (response == null) {
      return null;
    }
    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized boolean applyConfig(final String value) {
    // The configuration value is in slot 14. A missing response counts as not applied.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.APPLY_CONFIG,
        0, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, value, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
    if (response == null) {
      return false;
    }
    // grab the data
    return response.mBool;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String getStoredValue(final String name) {
    // The name is in slot 15. No other wrapper uses that slot.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.GET_STORED_VALUE,
        0, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, name,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
    if (response == null) {
      return null;
    }
    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized boolean checkValue(final String config) {
    // The config to validate is in slot 21. A missing response reads as invalid.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.IS_VALID_CONFIG,
        0, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, config, null, null,
        null, null, null, null }, callback);
    if (response == null) {
      return false;
    }
    return response.mBool;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String getPinConfig(final String name) {
    // The pin name is in slot 22. Only this command uses that slot.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.GET_PIN_CONFIG,
        0, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, name, null,
        null, null, null, null }, callback);
    if (response == null) {
      return null;
    }
    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized boolean isUserPropertySet(final String name) {
    // The property name is in slot 24. A missing response reads as not set.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.IS_USER_PROP_SET,
        0, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        name, null, null, null }, callback);
    if (response == null) {
      return false;
    }
    return response.mBool;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized boolean isSetupComplete() {
    // Has no arguments. A missing response reads as not complete.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.IS_SETUP_COMPLETE,
        0, null, null, callback);
    if (response == null) {
      return false;
    }
    return response.mBool;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized boolean isRunning() {
    // Has no arguments. A missing response reads as not running.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.IS_RUNNING,
        0, null,
        null, callback);
    if (response == null) {
      return false;
    }
    return response.mBool;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String getStringProperty(final String key, final String def) {
    // The key is in slot 25 and the default in slot 26. getSetting uses the same layout, so only
    // the command code tells the two apart.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.GET_STRING_PROPERTY,
        0, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, key, def, null }, callback);
    if (response == null) {
      return null;
    }
    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String getSetting(final String key, final String def) {
    // Same slot layout as getStringProperty, but the GET_SETTING command is sent.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.GET_SETTING,
        0, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, key, def, null }, callback);
    if (response == null) {
      return null;
    }
    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized boolean hasFeature(final String feature) {
    // The feature name is in slot 27, the last slot of the 28-entry array.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.HAS_FEATURE,
        0, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, feature }, callback);
    if (response == null) {
      return false;
    }
    return response.mBool;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String getTokenPayload(final String token) {
    // The token is in slot 25, the slot the key uses in getStringProperty and getSetting.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.GET_TOKEN_PAYLOAD,
        0, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, token, null, null }, callback);
    if (response == null) {
      return null;
    }
    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized void reportError(int errorCode, String errorMessage) {
    // The error code travels as the status argument rather than in a string slot. The message is
    // in slot 16, and any response is ignored.
    service(AttestationServicesAndroid.REPORT_ERROR,
        errorCode, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        errorMessage, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
  }

  /**
   * Asks the native library for its version string. A missing response gives null.
   * Approov.getSDKVersion does not call this method.
   */
  @Override
  synchronized String getVersion() {
    final AttestationServicesResponse response = service(AttestationServicesAndroid.GET_VERSION,
        0, null,
        null, callback);
    if (response == null) {
      return null;
    }

    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized void setConfigString(String configString) {
    // The config string is in slot 17. Nothing is returned, so a failed native call cannot be seen
    // here.
    service(AttestationServicesAndroid.SET_CONFIG_STRING,
        0, null,
        new String[] {
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, configString, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String getAttestationId() {
    // Has no arguments. A missing response gives null.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.GET_ATTESTATION_ID,
        0, null, null, callback);
    if (response == null) {
      return null;
    }
    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized boolean isCached(final String accountId) {
    // The account id is in slot 0. A missing response reads as not cached.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.IS_CACHED,
        0, null,
        new String[] {
        accountId, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
    if (response == null) {
      return false;
    }
    return response.mBool;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized void storeToken(final String token) {
    // The token is in slot 0 and any response is ignored. lookupToken takes its argument from the
    // same slot.
    service(AttestationServicesAndroid.STORE_TOKEN,
        0, null,
        new String[] {
        token, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String lookupToken(final String token) {
    // Uses the same slot 0 layout as storeToken but a different command. A missing response gives
    // null.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.LOOKUP_TOKEN,
        0, null,
        new String[] {
        token, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
    if (response == null) {
      return null;
    }
    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String getInstallSignature(final String data) {
    // The data is in slot 0. The signature comes back as the response string.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.GET_INSTALL_SIGNATURE,
        0, null,
        new String[] {
        data, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
    if (response == null) {
      return null;
    }
    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized String getErrorDetail() {
    // Has no arguments. A missing response gives null.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.GET_ERROR_DETAIL,
        0, null, null, callback);
    if (response == null) {
      return null;
    }
    return response.mString;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized void prestart() {
    // prestart and initialise both send no arguments and ignore the response. Only the command
    // code separates them.
    service(AttestationServicesAndroid.PRESTART, 0, null, null, callback);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized void initialise() {
    // Shares the argument-free form of prestart but sends the INITIALISE command.
    service(AttestationServicesAndroid.INITIALISE, 0, null, null, callback);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized void setSecret(final String secret) {
    // The secret is in slot 0 and any response is ignored.
    service(AttestationServicesAndroid.SET_SECRET,
        0, null,
        new String[] {
        secret, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized AttestationRecord parseRecord(final byte[] buffer) {
    // The native side writes the seven record values back into slots 0 to 6 of the array.
    final String[] fields = new String[28];
    // The array starts all null and is passed both as input and as output. It holds 28 entries to
    // match the size used by every other call.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.PARSE_RECORD,
        0, buffer, fields, callback);
    // A false mBool is handled like a null response, so fields written by a failed parse are never
    // read.
    if ((response == null) || !response.mBool) {
      return null;
    }
    // serializeRecord writes installId, token, signature, deviceId, devKey, dataHash and
    // installAttrs to slots 0 to 6. A record only survives serialize-then-parse if the constructor
    // takes its arguments in that same order.
    return new AttestationRecord(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  synchronized byte[] serializeRecord(final AttestationRecord record) {
    // The seven record fields fill slots 0 to 6, the slots parseRecord reads back. The record must
    // not be null.
    final AttestationServicesResponse response = service(AttestationServicesAndroid.SERIALIZE_RECORD,
        0, null,
        new String[] {
        record.installId, record.token, record.signature, record.deviceId,
        record.devKey, record.dataHash, record.installAttrs, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null }, callback);
    if (response == null) {
      return null;
    }
    return response.mBytes;
  }

  // command codes understood by the native service
  private final static int LOOKUP_SETTING = 1;
  /**
   * The codes run from 1 upward and 0 is used unnamed by reset. A new command needs a value not
   * already taken here.
   */
  private final static int CREATE_REQUEST = 2;
  private final static int IS_INITIALIZED = 3;
  private final static int GET_SECRET = 4;
  private final static int VERIFY_SIGNATURE = 5;
  private final static int ISSUE_TOKEN = 6;
  private final static int SIGN_MESSAGE = 7;
  private final static int HMAC_STRING = 8;
  private final static int SIGN_DATA = 9;
  private final static int GET_TIME = 10;
  private final static int GET_DEVICE_DATA = 11;
  private final static int APPLY_CONFIG = 12;
  private final static int GET_STORED_VALUE = 13;
  private final static int REPORT_ERROR = 14;
  private final static int GET_VERSION = 15;
  private final static int SET_CONFIG_STRING = 16;
  private final static int IS_VALID_CONFIG = 17;
  private final static int GET_PIN_CONFIG = 18;
  private final static int IS_USER_PROP_SET = 19;
  private final static int IS_SETUP_COMPLETE = 20;
  private final static int IS_RUNNING = 21;
  private final static int GET_STRING_PROPERTY = 22;
  private final static int GET_SETTING = 23;
  private final static int HAS_FEATURE = 24;
  private final static int GET_TOKEN_PAYLOAD = 25;
  // the commands for the AttestationServices methods that have no NativeBridge counterpart
  private final static int GET_ATTESTATION_ID = 26;
  private final static int IS_CACHED = 27;
  private final static int STORE_TOKEN = 28;
  private final static int LOOKUP_TOKEN = 29;
  private final static int GET_INSTALL_SIGNATURE = 30;
  private final static int GET_ERROR_DETAIL = 31;
  private final static int PRESTART = 32;
  private final static int INITIALISE = 33;
  private final static int SET_SECRET = 34;
  private final static int PARSE_RECORD = 35;
  private final static int SERIALIZE_RECORD = 36;
}
