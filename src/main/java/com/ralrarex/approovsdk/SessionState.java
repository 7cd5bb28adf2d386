/*
 * Keeps the mutable state of one token session: cached token data, expiry and deadline, the pins
 * map, a request count, and the values callers attach to requests. Every method is synchronized on
 * the instance, so each single read or write is atomic, but a sequence of calls is not. Several
 * setters zero the deadline and record a reason string: applyInstallAttrs with non-null data,
 * setUserReport with "$error", and updateDataHash when the hash changes. ApproovCore creates a new
 * instance at construction and at each reinitialization.
 */
package com.ralrarex.approovsdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/*
 * Token state
 */
class SessionState {

    private ErrorReporter logger;
    private String token;
    private long lastFetchTime;
    private String tokenData;
    private long expiry;
    private long deadline;
    private String tokenValue;
    private String statusMessage;
    private String reason;
    private Map<String, String> pins;
    private int minRequestInterval;
    private String dataHash;
    private String installAttrs;
    private String userProperty;
    private String devKey;
    private String pinKey;
    private String userReport;
    private String secret;
    private String signature;
    private int requestCount;

    SessionState(ErrorReporter logger) {
        this.logger = logger;
        this.token = null;
        this.lastFetchTime = 0;
        this.tokenData = null;
        
        this.expiry = 0;
        this.deadline = 0;
        this.tokenValue = null;
        this.statusMessage = null;
        // Starts as "launch" and is overwritten by each method that zeroes or resets the deadline.
        this.reason = "launch";
        this.pins = new HashMap<>();
        this.minRequestInterval = 0;
        this.dataHash = null;
        this.installAttrs = null;
        this.userProperty = null;
        this.devKey = null;
        this.pinKey = null;
        this.userReport = null;
        this.secret = null;
        this.signature = null;
        this.requestCount = 0;
    }

    synchronized String getToken() {
        return token;
    }

    synchronized void setToken(String data) {
        token = data;
    }

    synchronized long getLastFetchTime() {
        return lastFetchTime;
    }

    synchronized String getTokenData() {
        return tokenData;
    }

    /**
     * lastFetchTime is the sum of the two arguments, for example 1000 and 250 give 1250; the
     * restore path passes 0 and 0.
     */
    synchronized void setTokenState(long expiry, long offset, String data) {
        lastFetchTime = expiry + offset;
        tokenData = data;
    }

    synchronized long getExpiry() {
        return expiry;
    }

    synchronized long getDeadline() {
        return deadline;
    }

    synchronized String getTokenValue() {
        return tokenValue;
    }

    synchronized String getStatusMessage() {
        return statusMessage;
    }

    synchronized String getReason() {
        return reason;
    }

    /**
     * Returns the live map, not a copy, so changes made through it bypass this lock; each reset
     * below installs a new map rather than clearing this one.
     */
    synchronized Map<String, String> getPins() {
        return pins;
    }

    synchronized void resetForReason(String reason2) {
        deadline = 0;
        tokenValue = null;
        statusMessage = null;
        reason = reason2;
        pins = new HashMap<>();
    }

    /**
     * deadline is expiry plus offset, for example 1000 and 300 give 1300; pins, token value and
     * status message are cleared (status to null) and the reason becomes "expiry".
     */
    synchronized void setExpiryWindow(long expiry2, long offset) {
        expiry = expiry2;
        deadline = expiry2 + offset;
        pins = new HashMap<>();
        reason = "expiry";
        tokenValue = null;
        statusMessage = null;
    }

    synchronized void setTokenValue(String data) {
        tokenValue = data;
    }

    synchronized void setStatusMessage(String data) {
        statusMessage = data;
    }

    /**
     * Like setExpiryWindow, but keeps the given pins map by reference and sets statusMessage to ""
     * instead of null.
     */
    synchronized void setExpiryWithPins(long expiry2, long offset, Map<String, String> pins2) {
        expiry = expiry2;
        deadline = expiry2 + offset;
        pins = pins2;
        reason = "expiry";
        tokenValue = null;
        statusMessage = "";
    }

    synchronized int getMinRequestInterval() {
        return minRequestInterval;
    }

    synchronized void setMinRequestInterval(int interval) {
        minRequestInterval = interval;
    }

    synchronized String getInstallAttrs() {
        return installAttrs;
    }

    /**
     * Stores the data even when it is null, but only non-null data zeroes the deadline and sets
     * the reason.
     */
    synchronized void applyInstallAttrs(String data) {
        installAttrs = data;
        if (installAttrs != null) {
            deadline = 0;
            reason = "new-install-attrs";
        }
    }

    synchronized String getUserProperty() {
        return userProperty;
    }

    synchronized void setUserProperty(String data) {
        userProperty = data;
    }

    synchronized String getPinKey() {
        return pinKey;
    }

    synchronized void setPinKey(String pinKey2) {
        pinKey = pinKey2;
    }

    synchronized String getUserReport() {
        return userReport;
    }

    /**
     * "$error" is not stored: it logs, zeroes the deadline and leaves the previous userReport in
     * place. Any other value, null included, replaces it.
     */
    synchronized void setUserReport(String data) {
        if (data != null && data.equals("$error")) {
            logger.report(1176);
            deadline = 0;
            reason = "user-error-report";
        } else {
            userReport = data;
        }
    }

    synchronized String getSecret() {
        return secret;
    }

    synchronized void setSecret(String secret2) {
        secret = secret2;
    }

    synchronized String getDevKey() {
        return devKey;
    }

    synchronized void setDevKey(String devKey2) {
        devKey = devKey2;
    }

    synchronized String getSignature() {
        return signature;
    }

    synchronized void setSignature(String data) {
        signature = data;
    }

    synchronized String getDataHash() {
        return dataHash;
    }

    /**
     * Stores the value as given, unlike updateDataHash, which stores a hash; the restore path uses
     * this form.
     */
    synchronized void setDataHash(String dataHash2) {
        dataHash = dataHash2;
    }

    /**
     * Stores the base64 SHA-256 of the input. The first call, when dataHash is null, always counts
     * as a change. Passing the same raw string twice leaves the deadline alone the second time.
     */
    synchronized void updateDataHash(String hash) {
        boolean present = false;
        // Uses the platform default charset; a null hash throws NullPointerException here.
        byte[] plain = hash.getBytes();
        String hashed = null;
        try {
            MessageDigest hasher = MessageDigest.getInstance("SHA-256");
            hasher.update(plain);
            hashed = Base64Codec.encodeBase64(hasher.digest());
        } catch (NoSuchAlgorithmException e) {
            logger.report(1027, e.toString());
            // Without SHA-256 the method returns before touching dataHash or the deadline.
            return;
        }
        if (dataHash != null) {
            if (dataHash.equals(hashed)) {
                present = true;
            }
        }
        dataHash = hashed;
        if (!present) {
            logger.report(1125);
            deadline = 0;
            reason = "data-hash-change";
        }
    }

    /**
     * ApproovCore compares this count against its last seen value to decide when to log in getPins
     * and setDataHash.
     */
    synchronized void incrementRequestCount() {
        requestCount = requestCount + 1;
    }

    synchronized int getRequestCount() {
        return requestCount;
    }
}
