package com.ralrarex.approovsdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApproovConfig manages the Approov SDK configuration lifecycle.
 *
 * The SDK starts life with an initial configuration string (either a hash-based skeleton or a
 * signed configuration payload). Later signed configurations may be supplied through
 * updateConfig(). Two ConfigSnapshots are kept:
 *   - initialConfig: immutable identity / base rules.
 *   - currentConfig: starts equal to initial and is updated when a new signed config is accepted.
 * When a pending update is accepted, currentConfig is replaced and the state transitions to
 * Pending until getConfigString() promotes it to Refreshed.
 *
 * ConfigState semantics:
 *   Default   - Initial state using a skeleton config derived from a public key hash.
 *   Custom    - Initial state using an app-supplied signed config string, or a non-pending update
 *               accepted while in the Default state.
 *   Pending   - An update was accepted but not yet observed; next getConfigString() will promote
 *               to Refreshed.
 *   Refreshed - Set by markRefreshed() or when a pending configuration has been read.
 *
 * Threading: All methods other than the constructor are synchronized; updateConfig() notifies
 * listeners synchronously while holding the monitor.
 */
class ApproovConfig {
    // Internal state of the configuration
    private ConfigState state;
    // Reference to the error reporter implementation to use
    private ErrorReporter logger;
    // Platform specific network transport
    private NetworkTransport transport;
    // Initial configuration, always present
    private ConfigSnapshot initialConfig;
    // Current configuration, may be updated dynamically
    private ConfigSnapshot currentConfig;
    // Current configuration string
    private String configString;
    // Unique initial ID for this device
    private String uniqueId;
    // List of listeners to notify when configuration updated
    private List<UpdateListener> listeners;
    // Last version of configuration supplied to the app
    private ConfigVersion lastVersion;
    // Last required API level
    private int requiredLevel;

    // Listener interface for when the configuration has been updated
    interface UpdateListener {
        // Indicates an updated configuration has been accepted as pending
        abstract void onConfigUpdated(ApproovConfig config);
    }
    // Represents the state of configuration acquisition.
    enum ConfigState {
        Default,    // Freshly constructed with skeleton config
        Custom,     // Constructed with app-provided signed config (pre-update)
        Refreshed,  // Config has been refreshed or a pending config has been read
        Pending     // Newer signed config accepted; awaiting being read
    }

    // Constructor
    // @logger is the error reporter to be used
    // @initialInput is the initial configuration string
    // @uniqueId is the unique ID for this device
    // @transport is the network transport passed to the network rules
    ApproovConfig(ErrorReporter logger, String initialInput, String uniqueId, NetworkTransport transport) {
        this.logger = logger;
        this.uniqueId = uniqueId;
        this.transport = transport;
        this.listeners = new ArrayList<>();
        this.state = ConfigState.Default;
        this.lastVersion = null;
        this.requiredLevel = 0;
        // An empty string is rejected, and a null string throws NullPointerException here.
        if (initialInput.length() == 0)
            throw new IllegalArgumentException("Initial configuration is empty");
        if (initialInput.charAt(0) == '#') {
            // Create as a skeleton configuration
            configString = "";
            // split drops trailing empty strings but keeps the leading one, so "#acct#hash" gives
            // ["", "acct", "hash"] and the account is always at index 1; 3, 4 or 5 tokens select
            // the forms with 2, 3 or 4 fields, and any other count is rejected.
            String[] tokens = initialInput.split("#");
            String accountId, attestHost, failoverUrl, keyHash;
            if (tokens.length == 3) {
                accountId = tokens[1];
                attestHost = "attest.approovr.io";
                failoverUrl = "https://attest.approoval.com/token";
                keyHash = tokens[2];
            } else if (tokens.length == 4) {
                accountId = tokens[1];
                attestHost = tokens[2];
                failoverUrl = "https://attest.approoval.com/token";
                keyHash = tokens[3];
            } else if (tokens.length == 5) {
                accountId = tokens[1];
                attestHost = tokens[2];
                failoverUrl = tokens[3];
                keyHash = tokens[4];
            } else
                throw new IllegalArgumentException("Initial configuration string format incorrect");
            initialConfig = new ConfigSnapshot(accountId, keyHash, attestHost, failoverUrl);
            logger.report(1168, attestHost);
            logger.report(1169, failoverUrl);
        } else {
            // Create from Approov signed initial configuration
            state = ConfigState.Custom;
            configString = initialInput;
            JsonWebToken tokenValue = new JsonWebToken(logger, initialInput);
            JSONObject jsonObject = tokenValue.getPayloadJson();
            if (jsonObject == null)
                throw new IllegalArgumentException("Initial configuration payload invalid");
            String keyString;
            try {
                keyString = jsonObject.getString("public_key");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Initial configuration missing public_key");
            }
            // The signature is verified with the public key carried inside the payload.
            // ConfigSnapshot then hashes that same key, and the hash becomes the identity that
            // later updates must match.
            byte[] key = Base64Codec.decodeBase64(keyString);
            if (key == null)
                throw new IllegalArgumentException("public_key not valid base64");
            if (!tokenValue.verifySignature(key))
                throw new IllegalArgumentException("Initial configuration not verified");
            initialConfig = new ConfigSnapshot(jsonObject);
            // A signed initial config must have minor_count 0 and no device_id. Per-device
            // revisions can arrive only as updates checked by isAcceptableUpdate.
            if (initialConfig.version.isRevisioned())
                throw new IllegalArgumentException("Invalid initial configuration version");
            logger.report(1126, initialConfig.version.describe());
        }
        // Until the first accepted update, currentConfig is the same object as initialConfig, so
        // current getters return the initial values.
        currentConfig = initialConfig;
    }

    // Process a new configuration
    //
    // @configString is the new configuration received
    // @deviceId is the ID of this device
    // @pending indicates whether the configuration is pending refresh
    // returns true if successfully processed, false otherwise
    synchronized boolean updateConfig(String configString, String deviceId, boolean pending) {
        // Parse the new configuration
        JsonWebToken tokenValue;
        try {
            // JsonWebToken signals malformed input with IllegalArgumentException. Here that
            // becomes a reported false return, not a thrown error.
            tokenValue = new JsonWebToken(logger, configString);
        } catch (IllegalArgumentException e) {
            logger.report(1117, e.getLocalizedMessage());
            return false;
        }
        JSONObject jsonObject = tokenValue.getPayloadJson();
        if (jsonObject == null) {
            logger.report(1106);
            return false;
        }
        String keyString;
        try {
            keyString = jsonObject.getString("public_key");
        } catch (JSONException e) {
            logger.report(1171);
            return false;
        }
        byte[] key = Base64Codec.decodeBase64(keyString);
        if (key == null) {
            logger.report(1172);
            return false;
        }
        if (!tokenValue.verifySignature(key)) {
            logger.report(1105);
            return false;
        }
        ConfigSnapshot newConfig;
        try {
            newConfig = new ConfigSnapshot(jsonObject);
        } catch (IllegalArgumentException e) {
            logger.report(1106, e.getLocalizedMessage());
            return false;
        }
        logger.report(1127, newConfig.version.describe());
        // Account ID, key ID and public key hash must all equal the initial snapshot's. A skeleton
        // snapshot always has key ID "key0", so an update applied over a skeleton must carry that
        // same key_id.
        if (!initialConfig.matchesIdentity(newConfig)) {
            logger.report(1103);
            return false;
        }
        // The update is judged against the current version, so an older config cannot roll it
        // back. For example, with a current major of 5, any update major from 5 up to 10005
        // passes the major checks.
        if (!currentConfig.version.isAcceptableUpdate(deviceId, newConfig.version)) {
            logger.report(1102, newConfig.version.describe() + ", " + currentConfig.version.describe());
            return false;
        }
        // currentConfig and configString are replaced together, and only after every check has
        // passed, so any false return leaves the held configuration and state untouched.
        currentConfig = newConfig;
        this.configString = configString;
        // A pending update moves to Pending from any state. A non-pending update changes only
        // Default to Custom, so Custom, Refreshed and Pending stay as they were.
        if (pending) {
            state = ConfigState.Pending;
            // Listeners run on the calling thread while the monitor is held. Calls back into this
            // object from a listener re-enter the lock, but other threads block until every
            // listener returns.
            for (UpdateListener listener : listeners)
                listener.onConfigUpdated(this);
        } else if (state == ConfigState.Default) {
            state = ConfigState.Custom;
        }
        return true;
    }

    // Add a listener for configuration updates
    //
    // @listener is the listener to be added
    synchronized void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    // Mark as refreshed. Only transition from Default or Custom.
    synchronized void markRefreshed() {
        // markRefreshed leaves Pending alone, so a pending update still waits to be read through
        // getConfigString.
        if (this.state == ConfigState.Default || this.state == ConfigState.Custom) {
            this.state = ConfigState.Refreshed;
        }
    }

    // Get the current configuration state
    //
    // returns the configuration state
    synchronized ConfigState getState() { return this.state; }

    // Lazy commit: if Pending, transition to Refreshed on first access.
    // Get the current configuration
    //
    // returns the current configuration string
    synchronized String getConfigString() {
        // Reading the string is what marks a pending update as seen, so a caller that only
        // inspects getState keeps seeing Pending.
        if (state == ConfigState.Pending) state = ConfigState.Refreshed;
        return configString;
    }

    // Get the current unique ID
    //
    // returns the ID
    synchronized String getUniqueId() { return uniqueId; }

    // Get the current account ID
    //
    // returns the ID
    synchronized String getAccountId() { return currentConfig.accountId; }

    // Get the original keyID
    //
    // returns the key ID
    synchronized String getKeyId() { return initialConfig.keyId; }

    // Get the original hash of the public key
    //
    // returns the hash, base64 encoded
    synchronized String getPublicKeyHash() { return Base64Codec.encodeBase64(initialConfig.publicKeyHash); }

    // Get the initial version as a JsonString
    //
    // returns the version in Json, base64 encoded
    synchronized String getInitialVersionJson() { return initialConfig.version.toJson(); }

    // Get whether the current configuration is unversioned (created by default, not from remote source)
    //
    // @returns true if the current configuration is unversioned
    synchronized boolean isUnversioned() { return currentConfig.version.majorCount < 0; }

    // Get the current version as a JSON string
    //
    // returns the version in Json, base64 encoded
    synchronized String getVersionJson() { return currentConfig.version.toJson(); }

    // Get the current version as a string
    //
    // returns the version as a human readable string
    synchronized String getVersionString() { return currentConfig.version.describe(); }

    // Get the track app activity option
    //
    // returns true if app activity should be tracked
    synchronized boolean isTrackAppActivity() { return currentConfig.hasOption("TrackAppActivity"); }

    // Get the track app accessibility option
    //
    // returns true if app accessibility service should be tracked
    synchronized boolean isTrackAppAccessibility() { return currentConfig.hasOption("TrackAppAccessibility"); }

    // Get the prestart isolated process option
    //
    // returns true if the isolated process should be prestarted
    synchronized boolean isPrestartIsoProc() { return currentConfig.hasOption("PrestartIsoProc"); }

    // Get the no installed apps scan option
    //
    // returns true if installed apps should not be scanned
    synchronized boolean isNoScanInstalledApps() { return currentConfig.hasOption("NoScanInstalledApps"); }

    // Get the no resumption option
    //
    // returns true if the NoResumption option is set
    synchronized boolean isNoResumption() { return currentConfig.hasOption("NoResumption"); }

    // Get the no reconnect option
    //
    // returns true if the NoReconnect option is set
    synchronized boolean isNoReconnect() { return currentConfig.hasOption("NoReconnect"); }

    // Get the initial fetch option
    //
    // returns true if an initial fetch should be done
    synchronized boolean isInitFetch() { return currentConfig.hasOption("InitFetch"); }

    // Get the pinging option
    //
    // returns true if the Ping option is set
    synchronized boolean isPing() { return currentConfig.hasOption("Ping"); }

    // Get the reinitialize hash
    //
    // returns the current reinitialize hash, or null if none present
    synchronized byte[] getReinitHash() { return currentConfig.getReinitHash(); }

    // Get the backstop timeout
    //
    // returns the current backstop timeout in milliseconds
    synchronized long getBackstopTimeout() { return currentConfig.backstopTimeout; }

    // Get the network rules
    //
    // @initial indicates whether the rules of the initial configuration are wanted
    // @returns the network rules
    synchronized RequestExecutor getNetworkRules(boolean initial) {
        // The initial rules stay available after updates, so the initial transport routes remain
        // usable when the current ones differ.
        if (initial)
            return this.initialConfig.networkRules;
        return this.currentConfig.networkRules;
    }

    // Get the Approov pins.
    //
    // returns the Approov pins associated with hostnames
    synchronized Map<String, List<String>> getApproovPins() {
        // This returns the snapshot's own map, not a copy, and it changes identity when a new
        // config is accepted.
        return currentConfig.approovPins;
    }

    // Get the user API pins of a given type
    //
    // @param type is the type of pins to be returned
    // returns the user API pins associated with hostnames
    synchronized Map<String, List<String>> getPinsByType(String type) {
        // Each call records the version handed to the app, and shouldRefresh compares against it.
        // Until this has been called at least once, shouldRefresh always returns false.
        lastVersion = currentConfig.getVersion();
        Map<String, List<String>> pins = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<String>>> entry: currentConfig.userApiPins.entrySet()) {
            String domain = entry.getKey();
            List<String> domainPins = entry.getValue().get(type);
            // A domain with no pins of the requested type is left out of the result and reported,
            // so the returned map can hold fewer domains than userApiPins.
            if (domainPins != null)
                pins.put(domain, domainPins);
            else
                logger.report(1089, "Type:" + type + ", Domain:" + domain);
        }
        return pins;
    }

    // Set the required API level
    //
    // @param level is the required API level
    synchronized void setRequiredLevel(int level) {
        requiredLevel = level;
    }

    // Check if the configuration should be refreshed
    //
    // returns a boolean indicating whether a refresh is needed
    synchronized boolean shouldRefresh() {
        // Check if the configuration has changed
        if (lastVersion == null)
            return false;
        else if ((currentConfig.userApiPins.size() != 0) && (lastVersion.majorCount < 0))
            // Handle the case of moving from an unversioned pin set
            return true;
        // Handle the case of a different version configuration
        else if (currentConfig.getVersion().isRevisioned() || lastVersion.isRevisioned())
            if (!currentConfig.getVersion().describe().equals(lastVersion.describe()))
                return true;

        // Check if the configuration has changed by major version count
        if (requiredLevel == 0)
            return false;
        else if (currentConfig.getVersion().isAboveMajor(requiredLevel))
            // The current configuration major is below the required level
            return false;
        else if (lastVersion.isAboveMajor(requiredLevel))
            return true;

        return false;
    }

    // Internal class to handle version strings
    class ConfigVersion {
        private long majorCount;
        private long minorCount;
        private String deviceId;

        // Creates a ConfigVersion object marked as unversioned
        ConfigVersion() {
            // A major of -1 is the unversioned marker that isUnversioned, describe and
            // shouldRefresh test with "< 0".
            this.majorCount = -1;
            this.minorCount = 0;
            this.deviceId = null;
        }

        // Constructor that obtains the version from the config JSON
        //
        // @config is the JSON object from where the version is to be obtained
        ConfigVersion(JSONObject config) {
            // Test for valid major version
            try {
                this.majorCount = config.getInt("major_count");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Version major_count not valid");
            }
            // Test for valid minor version
            try {
                this.minorCount = config.getInt("minor_count");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Version minor_count not valid");
            }
            // Test for optional device ID
            try {
                this.deviceId = config.getString("device_id");
            } catch (JSONException e) {
                this.deviceId = null;
            }
        }

        // Returns whether a revisioned version.
        //
        // returns true if a minor count or a device ID is present
        boolean isRevisioned() {
            // Either a nonzero minor or a device ID makes a version revisioned. Major-only
            // versions such as "4.0" are not revisioned.
            return ((this.minorCount != 0) || (this.deviceId != null));
        }

        // Tests whether a new configuration version is an acceptable update
        // from this configuration.
        //
        // @param localDevice is the string ID of this device
        // @param updateVersion is the ConfigVersion to compare to this
        // returns true if the update is acceptable
        boolean isAcceptableUpdate(String localDevice, ConfigVersion updateVersion) {
            // Version majors cannot downgrade
            if (updateVersion.majorCount < this.majorCount)
                return false;
            // An unversioned config may upgrade to any major not more than MAX_UNVERSIONED
            if ((this.majorCount < 0) && (updateVersion.majorCount > MAX_UNVERSIONED))
                return false;
            // A versioned config may upgrade any major that is not more than MAX_MAJOR_GAP more
            if ((this.majorCount >= 0) && ((updateVersion.majorCount - this.majorCount) > MAX_MAJOR_GAP))
                return false;
            // A nonzero minor requires the device ID to be present
            if ((updateVersion.minorCount != 0) && (updateVersion.deviceId == null))
                return false;
            // If an update device ID is present it must match this device
            if ((updateVersion.deviceId != null) && !localDevice.equals(updateVersion.deviceId))
                return false;
            // Update is acceptable if the major version increased
            if (updateVersion.majorCount > this.majorCount)
                return true;
            // Update is acceptable if the update has no device ID
            if (updateVersion.deviceId == null)
                return true;
            // Update is acceptable if the minor version increased
            return (updateVersion.minorCount > this.minorCount);
        }

        // Converts the configuration version to a human-readable string.
        //
        // @return is a human-readable version of the configuration version
        String describe() {
            if (majorCount < 0) {
                return "unversioned";
            } else if (this.deviceId != null) {
                return "" + this.majorCount + "." + this.minorCount + "." + this.deviceId;
            } else {
                return "" + this.majorCount + "." + this.minorCount;
            }
        }

        // Converts this version object to a base64 encoded JSON string.
        //
        // return is the base64 encoded JSON string of the configuration version
        String toJson() {
            JSONObject versionJson = new JSONObject();
            try {
                versionJson.put("major_count", this.majorCount);
                versionJson.put("minor_count", this.minorCount);
                if (this.deviceId != null) {
                    versionJson.put("device_id", this.deviceId);
                }
            } catch (JSONException e) {
                logger.report(1099, e.toString());
                // If JSON building fails, the result is still valid base64, here the encoding of
                // an empty JSON object, so callers always get a decodable string.
                return Base64Codec.encodeBase64("{}".getBytes());
            }
            return Base64Codec.encodeBase64(versionJson.toString().getBytes());
        }

        // Check if the given major version is above the current major version
        //
        // @param major is the major version to check against
        // returns true if the given major version is above the current major version
        boolean isAboveMajor(int major) {
            return (major > this.majorCount);
        }
    }

    // Internal class to handle configuration snapshots
    class ConfigSnapshot {
        private String accountId;           // Current account ID for the configuration
        private String keyId;               // Key ID
        private byte[] publicKeyHash;       // SHA-256 hash of the public key
        private byte[] reinitHash;          // Current re-initialization hash
        private ConfigVersion version;      // Current configuration version
        private Set<String> options;        // List of options from the configuration
        private long backstopTimeout;       // Current backstop network timeout in milliseconds
        private RequestExecutor networkRules; // Network fetches configuration rules
        private Map<String, List<String>> approovPins; // Current Approov pins, with a subject public key infos by domain
        private Map<String, Map<String, List<String>>> userApiPins; // Current user API pins, organized by domain and type

        // Gets a string value from an array at a given index
        //
        // @array is the JSON array to get the string from
        // @index is the index of the string to get
        // returns the string at the given index, or null if not found
        private String stringAt(JSONArray array, int index) {
            try {
                return array.getString(index);
            } catch (JSONException e) {
                return null;
            }
        }

        // Gets an integer value from an array at a given index
        //
        // @array is the JSON array to get the integer from
        // @index is the index of the integer to get
        // returns the integer at the given index, or null if not found
        private Integer intAt(JSONArray array, int index) {
            try {
                return array.getInt(index);
            } catch (JSONException e) {
                return null;
            }
        }

        // Gets a string from a JSON object with a given key
        //
        // @object is the JSON object to get the string from
        // @key is the key of the string to get
        // returns the string with the given key, or null if not found
        private String stringOrNull(JSONObject object, String key) {
            try {
                return object.getString(key);
            } catch (JSONException e) {
                return null;
            }
        }

        // Gets an integer from a JSON object with a given key
        //
        // @object is the JSON object to get the integer from
        // @key is the key of the integer to get
        // returns the integer with the given key, or null if not found
        private Integer intOrNull(JSONObject object, String key) {
            try {
                return object.getInt(key);
            } catch (JSONException e) {
                return null;
            }
        }

        // Adds a network rule with the given request type and configuration data
        //
        // @executor is the executor to which this rule is to be added
        // @requestType is the type of requests this rule is intended for
        // @configRule contains the rest of the rule configuration data
        // returns true if the the network rule is added, false on error
        private boolean addNetworkRule(RequestExecutor executor, RequestExecutor.NetworkRequestType requestType,
                                       JSONArray configRule) {
            // Validate the JSON object
            if (configRule.length() != 6)
                return false;
            String name = stringAt(configRule, 0);
            if (name == null)
                return false;
            String urlItem = stringAt(configRule, 1);
            if (urlItem == null)
                return false;
            URL routeUrl;
            try {
                routeUrl = new URL(urlItem);
            } catch (MalformedURLException e) {
                return false;
            }
            Integer timeout = intAt(configRule, 2);
            if (timeout == null)
                return false;
            // Get the version match filter
            JSONArray versionsArray;
            try {
                versionsArray = configRule.getJSONArray(3);
            } catch (JSONException e) {
                return false;
            }
            // An empty versions array is accepted and passes an empty set, which the skeleton
            // rules rely on. Duplicate entries collapse.
            Set<Integer> matchingVersions = new LinkedHashSet<>();
            for (int i = 0; i < versionsArray.length(); i++) {
                Integer vItem = intAt(versionsArray, i);
                if (vItem == null)
                    return false;
                matchingVersions.add(vItem);
            }
            Integer retries = intAt(configRule, 4);
            if (retries == null)
                return false;
            Integer precedenceItem = intAt(configRule, 5);
            if (precedenceItem == null)
                return false;

            // Add the validated rule to the supplied executor
            executor.addRoute(requestType, name, routeUrl, timeout,
                matchingVersions, retries, precedenceItem);
            return true;
        }

        // Gets a list of strings from a JSON object with a given key
        //
        // @object is the JSON object to get the list of strings from
        // @key is the key of the list of strings to get
        // returns the list of strings with the given key, or null if not found
        private List<String> stringList(JSONObject object, String key) {
            JSONArray array;
            try {
                array = object.getJSONArray(key);
            } catch (JSONException e) {
                return null;
            }
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String item = stringAt(array, i);
                if (item == null)
                    return null;
                list.add(item);
            }
            return list;
        }

        // Constructor from a signed configuration payload
        //
        // @config is the configuration from which to create the snapshot
        ConfigSnapshot(JSONObject config) {
            // A null or empty payload is rejected before any field is read.
            if ((config == null) || (config.length() == 0))
                throw new IllegalArgumentException("no configuration JWT payload");
            // Save the current account ID
            accountId = stringOrNull(config, "account_id");
            if (accountId == null)
                throw new IllegalArgumentException("invalid account_id");
            // Get the required public key hash from the public key
            String publicKeyBase64 = stringOrNull(config, "public_key");
            if (publicKeyBase64 == null) {
                throw new IllegalArgumentException("invalid public_key");
            }
            byte[] publicKey = Base64Codec.decodeBase64(publicKeyBase64);
            if (publicKey == null)
                throw new IllegalArgumentException("public_key not valid base64");
            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalArgumentException("No such algorithm: " + e.toString());
            }
            // The hash covers the decoded key bytes, not the base64 text, so two encodings of the
            // same key give equal hashes in matchesIdentity.
            messageDigest.update(publicKey);
            publicKeyHash = messageDigest.digest();
            // Check the version
            JSONObject versionObject;
            try {
                versionObject = config.getJSONObject("version");
            } catch (JSONException e) {
                throw new IllegalArgumentException("version missing");
            }
            // A missing or non-integer major_count or minor_count throws IllegalArgumentException,
            // which updateConfig turns into a false return.
            version = new ConfigVersion(versionObject);
            // Validate the initial Approov pins
            JSONObject approovPinsConfig;
            try {
                approovPinsConfig = config.getJSONObject("approov_pins");
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid approov_pins");
            }
            approovPins = new LinkedHashMap<>();
            // Every approov_pins entry must be an object with a string list under
            // "public-key-sha256". One bad domain rejects the whole payload.
            for (Iterator<String> it = approovPinsConfig.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject subjectPublicKeyItem;
                try {
                    subjectPublicKeyItem = approovPinsConfig.getJSONObject(key);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("approov_pins invalid for " + key);
                }
                List<String> list = stringList(subjectPublicKeyItem, "public-key-sha256");
                if (list == null)
                    throw new IllegalArgumentException("approov_pins public-key-sha256 not available for " + key);
                approovPins.put(key, list);
            }
            // Validate the user API pins
            JSONObject userApiConfig;
            try {
                userApiConfig = config.getJSONObject("user_api_pins");
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid user_api_pins");
            }
            userApiPins = new LinkedHashMap<>();
            // user_api_pins maps domain to pin type to a string list. Any non-list type entry
            // rejects the whole payload. An empty object is allowed and gives no pins.
            for (Iterator<String> it = userApiConfig.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject apiPinsItem;
                try {
                    apiPinsItem = userApiConfig.getJSONObject(key);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("user_api_pins invalid for " + key);
                }
                Map<String, List<String>> mapList = new LinkedHashMap<>();
                for (Iterator<String> itApi = apiPinsItem.keys(); itApi.hasNext(); ) {
                    String keyApi = itApi.next();
                    List<String> list = stringList(apiPinsItem, keyApi);
                    if (list == null)
                        throw new IllegalArgumentException("user_api_pins invalid for " + key + ", type " + keyApi);
                    mapList.put(keyApi, list);
                }
                userApiPins.put(key, mapList);
            }
            // Load the remainder of the configuration
            load(config);
        }

        // Constructs an unversioned ConfigSnapshot from a public key SHA256 hash, with network
        // rules using the given attestation domain and failover URL.
        //
        // @accountId is the account ID for the configuration
        // publicKeyHashStr is the base64-encoded hash of the public key
        ConfigSnapshot(String accountId, String publicKeyHashStr, String attestHost, String failoverUrl) {
            this.accountId = accountId;
            this.publicKeyHash = Base64Codec.decodeBase64(publicKeyHashStr);
            if (this.publicKeyHash == null)
                throw new IllegalArgumentException("public_key hash not valid base64");
            // 32 bytes is the SHA-256 digest length. This keeps a supplied hash comparable with
            // the hash that the signed-payload constructor computes from public_key.
            if (this.publicKeyHash.length != 32)
                throw new IllegalArgumentException("public_key hash is not of the correct length");
            // Skeleton snapshots start with no pins and an unversioned version. The first signed
            // update is therefore bounded only by MAX_UNVERSIONED.
            this.version = new ConfigVersion();
            this.userApiPins = new LinkedHashMap<>();
            this.approovPins = new LinkedHashMap<>();
            // Generate the remaining configuration
            String configString = "{"
                + "  \"key_id\": \"key0\",\n"
                + "  \"backstop_timeout\": 30000,\n"
                + "  \"network_rules\": {\n"
                + "    \"attest\": [\n"
                + "      [\n"
                + "        \"attest1\",\n"
                + "        \"https://" + attestHost + "/attest\",\n"
                + "        6000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ],\n"
                + "      [\n"
                + "        \"attest2\",\n"
                + "        \"https://" + attestHost + "/attest\",\n"
                + "        3000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ]\n"
                + "    ],\n"
                + "    \"calibrate\": [\n"
                + "      [\n"
                + "        \"calibrate\",\n"
                + "        \"https://" + attestHost + "/attest\",\n"
                + "        5000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ]\n"
                + "    ],\n"
                + "    \"config\": [\n"
                + "      [\n"
                + "        \"fetch\",\n"
                + "        \"https://" + attestHost + "/attest\",\n"
                + "        3000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ]\n"
                + "    ],\n"
                + "    \"failover\": [\n"
                + "      [\n"
                + "        \"failover1\",\n"
                + "        \"" + failoverUrl + "\",\n"
                + "        4000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ],\n"
                + "      [\n"
                + "        \"failover2\",\n"
                + "        \"" + failoverUrl + "\",\n"
                + "        2000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ]\n"
                + "    ],\n"
                + "    \"reattest\": [\n"
                + "      [\n"
                + "        \"reattest1\",\n"
                + "        \"https://" + attestHost + "/attest\",\n"
                + "        6000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ],\n"
                + "      [\n"
                + "        \"reattest2\",\n"
                + "        \"https://" + attestHost + "/attest\",\n"
                + "        3000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ]\n"
                + "    ],\n"
                + "    \"refresh\": [\n"
                + "      [\n"
                + "        \"refresh1\",\n"
                + "        \"https://" + attestHost + "/attest\",\n"
                + "        6000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ],\n"
                + "      [\n"
                + "        \"refresh2\",\n"
                + "        \"https://" + attestHost + "/attest\",\n"
                + "        3000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ]\n"
                + "    ],\n"
                + "    \"report\": [\n"
                + "      [\n"
                + "        \"report\",\n"
                + "        \"https://" + attestHost + "/attest\",\n"
                + "        3000,\n"
                + "        [],\n"
                + "        0,\n"
                + "        0\n"
                + "      ]\n"
                + "    ]\n"
                + "  }\n"
                + "}";
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(configString);
            } catch (JSONException e) {
                logger.report(1070, e.toString());
            }
            // Load the remainder of the configuration
            load(jsonObject);
        }

        // Loads the options of the configuration from a JSON object
        //
        // @config is the configuration from which the options are to be loaded
        void load(JSONObject config) {
            // Get the current key IDs
            keyId = stringOrNull(config, "key_id");
            if (keyId == null)
                throw new IllegalArgumentException("invalid key_id");
            // Get the reinitialization hash
            reinitHash = null;
            String reinitHashStr = stringOrNull(config, "reinit_hash");
            if (reinitHashStr != null) {
                reinitHash = Base64Codec.decodeBase64(reinitHashStr);
                // When reinit_hash is present, it must decode to exactly 32 bytes. When it is
                // absent, the field stays null and getReinitHash returns null.
                if ((reinitHash == null) || (reinitHash.length != 32))
                    throw new IllegalArgumentException("reinit_hash not valid base64 or length");
            }
            // Get the list of configuration options
            options = new HashSet<>();
            JSONArray arrayOption = null;
            try {
                arrayOption = config.getJSONArray("options");
            } catch (JSONException e) {
                // No option array present
            }
            if (arrayOption != null) {
                for (int i = 0; i < arrayOption.length(); i++) {
                    try {
                        String opt = arrayOption.getString(i);
                        options.add(opt);
                    } catch (JSONException e) {
                        throw new IllegalArgumentException("non-string entries in the options list are not supported");
                    }
                }
            }
            // Get the backstop timeout
            Integer longValue = intOrNull(config, "backstop_timeout");
            if (longValue == null)
                throw new IllegalArgumentException("invalid backstop_timeout");
            backstopTimeout = longValue;
            // Only zero is rejected here. The value is taken as milliseconds.
            if (backstopTimeout == 0)
                throw new IllegalArgumentException("backstop_timeout cannot be 0");
            // Load the main network rules
            networkRules = new RequestExecutor(logger, transport);
            JSONObject networkRulesConfig;
            try {
                networkRulesConfig = config.getJSONObject("network_rules");
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid network_rules");
            }
            // Parse each known request type as an array of rules
            for (Iterator<String> it = networkRulesConfig.keys(); it.hasNext(); ) {
                String key = it.next();
                // Keys that fromValue does not recognise are skipped silently, so unknown request
                // types do not invalidate the config.
                RequestExecutor.NetworkRequestType requestType = RequestExecutor.NetworkRequestType.fromValue(key);
                if (requestType != null) {
                    JSONArray array;
                    try {
                        array = networkRulesConfig.getJSONArray(key);
                    } catch (JSONException e) {
                        throw new IllegalArgumentException("network_rule " + key + " not an array");
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray configRule;
                        try {
                            configRule = array.getJSONArray(i);
                        } catch (JSONException e) {
                            throw new IllegalArgumentException("network_rule " + key + " has fetch rule that is not a list");
                        }
                        if (!addNetworkRule(networkRules, requestType, configRule))
                            throw new IllegalArgumentException("network_rule " + key + " format error");
                    }
                }
            }
            // Load the optional extra network rules
            JSONObject extraNetworkRulesConfig = null;
            try {
                extraNetworkRulesConfig = config.getJSONObject("extra_network_rules");
            } catch (JSONException e) {
                // no extra network rules present
            }
            if (extraNetworkRulesConfig != null) {
                // Parse each known request type as an array of rules
                for (Iterator<String> it = extraNetworkRulesConfig.keys(); it.hasNext(); ) {
                    String key = it.next();
                    RequestExecutor.NetworkRequestType requestType = RequestExecutor.NetworkRequestType.fromValue(key);
                    if (requestType != null) {
                        JSONArray array;
                        try {
                            array = extraNetworkRulesConfig.getJSONArray(key);
                        } catch (JSONException e) {
                            throw new IllegalArgumentException("extra_network_rule " + key + " not an array");
                        }
                        for (int i = 0; i < array.length(); i++) {
                            JSONArray configRule;
                            try {
                                configRule = array.getJSONArray(i);
                            } catch (JSONException e) {
                                throw new IllegalArgumentException("extra_network_rule " + key + " has fetch rule that is not a list");
                            }
                            if (!addNetworkRule(networkRules, requestType, configRule))
                                throw new IllegalArgumentException("extra_network_rule " + key + " format error");
                        }
                    }
                }
            }
        }

        // Returns whether the initial identity of the configuration matches another.
        //
        // @param other is the ConfigSnapshot to compare against
        // returns whether the other configuration represents the same identity
        boolean matchesIdentity(ConfigSnapshot other) {
            // Identity covers account, key ID and public key hash only. Version, pins and rules
            // may all change between snapshots.
            return accountId.equals(other.accountId)
                && keyId.equals(other.keyId)
                && Arrays.equals(publicKeyHash, other.publicKeyHash);
        }

        // Returns the version of the configuration
        //
        // @return is the configuration version
        ConfigVersion getVersion() { return version; }

        // Gets a boolean configuration option
        //
        // @param name is the name of the option
        // returns the option value
        boolean hasOption(String name) { return options.contains(name); }

        // Gets the re-initialization hash
        //
        // returns the re-initialization hash
        byte[] getReinitHash() { return reinitHash; }
    }

    // Configuration revision version must continually increase with new configuration updates
    private static final long MAX_MAJOR_GAP = 10000; // Maximum update jump of major count
    /**
     * Caps the first major count that can replace an unversioned configuration.
     */
    private static final long MAX_UNVERSIONED = 1000000; // Maximum major count for unversioned configuration updates
}
