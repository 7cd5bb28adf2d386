package com.ralrarex.approovsdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the Approov token and any other state required for Approov service.
 */
class ApproovState {
  /**
   * All access goes through synchronized methods, since fetch tasks and API callers share one
   * instance.
   */
  private String token;       // current Approov token or null
  private long expiresAt;     // time when the Approov JWT expires
  private String tokenSubject;

  private long issuedAt;      // time when the Approov token was issued, or 0 if not set
  private long refreshAt;     // time when the Approov update is required (zero initially)
  private RefreshReason reason;// reason for requiring an update
  private String errorText;   // any error text that has been associated with the next update (or null)
  private String deviceToken; // any device check token that has been associated with the next update
  private Map pins;           // last fetched pins
  private int attempts;       // successive unsuccessful attempts to fetch a token
  private String secureString;// secure string to be retrieved or null if not set
  private String customJwt;   // custom JWT to be retrieved or null if not set
  private String userProperty;// user property to be included in the tokens or null if not set
  private String dataHash;    // base64 SHA-256 hash of the custom data or null if not set
  private String signature;   // current message signature or null if not set
  private ErrorReporter services;
  /**
   * Changes only through incrementCounter; ApproovManager compares it to decide when to report.
   */
  private int counter;
  
  
  /**
   * Constructor which initializes the fields.
   */
  ApproovState(ErrorReporter services) {
    this.services = services;
    token = null;   
    expiresAt = 0;
    tokenSubject = null;
    issuedAt = 0;
    refreshAt = 0;
    deviceToken = null;
    errorText = null;
    // A new state always starts with LAUNCH as the refresh reason and refreshAt 0, so a refresh is
    // due at once.
    reason = RefreshReason.LAUNCH;
    pins = new HashMap();
    attempts = 0;
    dataHash = null;
    secureString = null;
    signature = null;
    customJwt = null;
    userProperty = null;
    counter = 0;
  }

  
  /**
   * Gets the Approov token.
   * @return Approov token or null
   */
  synchronized String getToken() {
    return token;
  }
  
  
  /**
   * Sets the Approov token.
   * @param token Approov token
   */
  synchronized void setToken(final String token) {
    this.token = token;
  }

  
  /**
   * Gets the JWT expiry time.
   * @return expiry time
   */
  synchronized long getExpiresAt() {
    return expiresAt;
  }


  /**
   * Gets the JWT subject.
   */
  synchronized String getTokenSubject() {
    return tokenSubject;
  }


  /**
   * Sets the JWT expiry time and subject.
   * @param expiresAt is the base time
   * @param validity is added to the base time to give the expiry time
   * @param tokenSubject is the JWT subject
   */
  synchronized void setTokenExpiry(long expiresAt, long validity, String tokenSubject) {
    // Stores the sum of the base time and validity. Example: a base of 1000 and validity of 300
    // give 1300.
    this.expiresAt = expiresAt + validity;
    this.tokenSubject = tokenSubject;
  }

  
  /**
   * Gets the JWT issued time.
   * @return issued time
   */
  synchronized long getIssuedAt() {
    return issuedAt;
  }
  
  /**
   * Gets the next token refresh time.
   * @return refresh time
   */
  synchronized long getRefreshAt() {
    return refreshAt;
  }
  
  
  /**
   * Gets the device token to be used for a refresh (if one has been set).
   * @return device token or null if no device token provided
   */
  synchronized String getDeviceToken() {
    return deviceToken;
  }
  
  
  /**
   * Gets the error text to be sent to the Approov token fetch service.
   * @return error text or null
   */
  synchronized String getErrorText() {
    return errorText;
  }  


  /**
   * Gets the reason why a refresh is going to occur.
   * @return reason why next refresh will occur
   */
  synchronized RefreshReason getReason() {
    return reason;
  }
  

  /**
   * Gets the pins.
   * @return pins
   */
  synchronized Map getPins() {
   // Returns the live map, not a copy.
   return pins;
  }
  
  
  /**
   * Sets the reason why a refresh is going to occur.
   */
  synchronized void setReason(RefreshReason reason) {
    // Any new reason forces an immediate refresh and drops the pins from the last fetch.
    this.refreshAt = 0;
    this.deviceToken = null;

    // clear any error message since it is no longer valid
    this.errorText = null;

    // set the reason and remove all pins
    this.reason = reason;
    // A new map is assigned instead of clearing, so maps already handed out by getPins keep their
    // contents.
    this.pins = new HashMap();
  }

  
  /**
   * Marks the JWT and pins as expired.
   * @param time at which time we have expired
   * @param duration is the duration until the next refresh
   */
  synchronized void expire(long time, long duration) {
    this.issuedAt = time;
      
    // set the time at which a refresh is required
    this.refreshAt = time + duration;
    
    // remove all pins since they will no longer be valid
    this.pins = new HashMap();
    
    // we're expiring this token
    reason = RefreshReason.EXPIRED;
    
    // clear any error message since it is no longer valid  
    this.deviceToken = null;
    this.errorText = null;
  }


  /**
   * Sets the device token to use for a refresh.
   * @param token device check token
   */
  synchronized void setDeviceToken(String token) {
    this.deviceToken = token;
  }
  
  
  /**
   * Sets the error text to use for a refresh.
   * @param errorText error text string
   */
  synchronized void setErrorText(String errorText) {
    this.errorText = errorText;
  }
  
  
  /**
   * Sets the pins and marks the token as expired.
   * @param time is the time at which the update was attempted
   * @param duration is the duration until the next refresh
   * @param pins is the pins to use
   */
  synchronized void setExpiredWithPins(long time, long duration, Map pins) {
    this.issuedAt = time;
    this.refreshAt = time + duration;
    this.pins = pins;
    
    // we're expiring this token
    reason = RefreshReason.EXPIRED;
    
    // clear any error message since it is no longer valid
    this.deviceToken = null;
    // Set to an empty string rather than null, unlike expire and setReason.
    this.errorText = "";
  }


  /**
   * Sets the number of attempts.
   * @param attempts is the number of successive attempts
   */
  synchronized void setAttempts(int attempts) {
    this.attempts = attempts;    
  }


  /**
   * Gets the number of attempts.
   * @return number of successive attempts
   */
  synchronized int getAttempts() {
    return attempts;
  }


  /**
   * Sets the secure string to be returned.
   * @param secureString is the secure string to use in a response
   */
  synchronized void setSecureString(String secureString) {
    this.secureString = secureString;
  }


  /**
   * Gets the secure string to be returned.
   * @return secure string value or null if not enabled
   */
  synchronized String getSecureString() {
    return secureString;    
  }


  /**
   * Sets the custom JWT to be returned.
   * @param customJwt is the custom JWT token to use
   */
  synchronized void setCustomJwt(String customJwt) {
    this.customJwt = customJwt;
  }


  /**
   * Gets the custom JWT to be returned.
   * @return custom JWT value or null if not enabled
   */
  synchronized String getCustomJwt() {
    return customJwt;    
  }

  /**
   * Gets the user property.
   * @return user property or null
   */
  synchronized String getUserProperty() {
    return userProperty;
  }


  /**
   * Notifies of a user property change. If the property is "$error" then an
   * immediate refresh is triggered, otherwise the property is stored.
   * @param property is the new property or "$error"
   */
  synchronized void setUserProperty(final String property) {
    
    // process any property change
    if ((property != null) && property.equals("$error")) {
        
      // user has notified us that there has been an error
      services.report(DiagnosticEvent.DLE_USER_NOTIFIED_ERROR);
  
      // update the refresh time-stamp to trigger a refresh immediately and set the refresh reason to show that we've triggered the fetchNow due to a user error being reported
      refreshAt = 0;
      reason = RefreshReason.USER_ERROR_REPORT;
    }
    else
      userProperty = property;
  }

  
  /**
   * Gets the message signature for any binding request if enabled.
   */
  synchronized String getMessageSignature() {
    return signature;
  }

  
  /**
   * Sets the message signature used for any binding request.
   */
  synchronized void setMessageSignature(String signature) {
    this.signature = signature;
  }

  
  /**
   * Gets the data hash to be used.
   */
  synchronized String getDataHash() {
    return dataHash;
  }

  
  /**
   * Updates the data hash, possibly initiating a fetch.
   */
  synchronized void updateDataHash(final String data) {

    // compute the data - we do this in any case, using the SHA-256 message digest algorithm
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Uses the default charset. Null data throws NullPointerException, which is not caught
      // here.
      digest.update(data.getBytes());

      // encode the whole hash in BASE64
      String base64Hash = Base64Codec.encodeBase64(digest.digest());

      // check whether the value has changed
      boolean nochange = ((dataHash != null) && dataHash.equals(base64Hash));
      dataHash = base64Hash;

      // trigger a fetch immediately if the hash is different and not just a resubmission
      if (!nochange) {
        services.report(DiagnosticEvent.DLE_CUSTOM_DATA_HASH_CHANGE);
        refreshAt = 0;
        reason = RefreshReason.DATA_HASH_CHANGE;
      }
    }
    catch (NoSuchAlgorithmException e) {
      services.reportWithDetail(DiagnosticEvent.DLE_NO_SUCH_ALGO, e.toString());
    }
  }
  
  
  /**
   * Increments the state counter.
   */
  synchronized void incrementCounter() {
    counter++;
  }
  
  
  /**
   * Gets the current state counter.
   */
  synchronized int getCounter() {
    return counter;
  }
}
