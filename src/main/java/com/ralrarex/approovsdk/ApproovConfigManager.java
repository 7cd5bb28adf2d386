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
 * Manages the Approov configuration
 */
class ApproovConfigManager {
    /**
     * state of the configuration manager within its lifecycle
     */
    enum ConfigState {
        /**
         * Initial until the first check, Checked once markChecked or fetchConfigString has run,
         * Updated after a notifying updateConfig until fetchConfigString reads the string.
         */
        Initial,
        Checked,
        Updated
    }
    /**
     * Holds the contents of a configuration payload, either parsed from a configuration JWT or
     * built as a default configuration from a short form initial configuration string.
     */
    class ConfigPayload {
        /**
         * the ApproovConfigManager that owns this ConfigPayload
         */
        final ApproovConfigManager owner;
        /**
         * the account_id read from the configuration JWT
         */
        private String accountId;
        /**
         * the key_id read from the configuration JWT
         */
        private String keyId;
        /**
         * the SHA256 of the public key exactly as it is specified in the configuration JWT
         */
        private byte[] publicKeyHash;
        /**
         * the reinit_hash read from the configuration JWT - note that if no reinit_hash is present
         * in the configuration JWT then this field is null
         */
        private byte[] reinitHash;
        /**
         * the configuration version read from the configuration JWT
         */
        private ConfigVersion version;
        /**
         * the set of options field read from the configuration JWT
         */
        private Set options;
        /**
         * the backstop_timeout field read from the configuration JWT
         */
        private long backstopTimeout;
        /**
         * the set of rules that govern how Approov attestations are obtained from the Approov cloud
         */
        private RequestExecutor networkRules;
        /**
         * the approov_pins read from the configuration JWT
         */
        private Map pins;
        /**
         * the user_api_pins read from the configuration JWT
         */
        private Map userApiPins;

        /**
         * get a string value present inside a JSONArray
         *
         * @param array is the array to extract the value from
         * @param i is the index of the value to be extracted
         * @return string value if present, otherwise null
         */
        private String getStringAt(JSONArray array, int i) {
            // A missing index or a value that cannot be read as a string both give null, so
            // callers treat "absent" and "wrong type" alike.
            try {
                return array.getString(i);
            } catch (JSONException e) {
            }
            return null;
        }

        /**
         * get an integer value present inside a JSONArray
         *
         * @param array is the array to extract the value from
         * @param i is the index of the value to be extracted
         * @return instance of Integer if the value is present, otherwise null
         */
        private Integer getIntAt(JSONArray array, int i) {
            // Returns null rather than throwing so rule parsing can fall through to a single
            // format error.
            try {
                return Integer.valueOf(array.getInt(i));
            } catch (JSONException e) {
            }
            return null;
        }

        /**
         * get an optional string field from the configuration JWT
         *
         * @param body is the configuration JWT payload to get the string field from
         * @param name is the name of the string field
         * @return a String if the name is present and is a string,
         * otherwise null
         */
        private String getOptionalString(JSONObject body, String name) {
            // Null covers both an absent field and a field that org.json cannot return as a
            // string.
            try {
                return body.getString(name);
            } catch (JSONException e) {
            }
            return null;
        }

        /**
         * get an array of string values from the configuration JWT
         *
         * @param body is the configuration JWT payload to get the string array from
         * @param name is the name of the string array field
         * @return an array of String objects if the name exists and is an array of strings,
         * otherwise null
         */
        private List getStringList(JSONObject body, String name) {
            // Returns null if any entry is not a string, so a partly valid list is never accepted;
            // an empty array gives an empty list.
            JSONArray apa;
            try {
                apa = body.getJSONArray(name);
            } catch (JSONException e) {
                return null;
            }
            List pa = new ArrayList();
            for (int i = 0; i < apa.length(); i++) {
                String pin = getStringAt(apa, i);
                if (pin == null) {
                    return null;
                }
                pa.add(pin);
            }
            return pa;
        }

        /**
         * constructor from a configuration JWT payload
         *
         * @param body is a valid configuration JWT payload
         */
        ConfigPayload(JSONObject body) {
            // Every payload is tied to its enclosing manager so parseFields can reach the
            // manager's logger and fetcher.
            this.owner = ApproovConfigManager.this;
            // An empty object is rejected here before the field checks.
            if (body.length() == 0)
                throw new IllegalArgumentException("no configuration JWT payload");
            this.accountId = getOptionalString(body, "account_id");
            if (this.accountId == null)
                throw new IllegalArgumentException("invalid account_id");

            String publicKeyBase64 = getOptionalString(body, "public_key");
            byte[] publicKey;
            if (publicKeyBase64 != null) {
                publicKey = Base64Codec.decodeStandardBase64(publicKeyBase64);
                if (publicKey == null) {
                    throw new IllegalArgumentException("public_key not valid base64");
                }
            } else {
                throw new IllegalArgumentException("invalid public_key");
            }

            // The stored identity is the digest of the decoded key bytes, not the key itself, so
            // it can be compared with the 32 byte hash of the short form constructor.
            MessageDigest publicKeyDigest;
            try {
                publicKeyDigest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                // SHA-256 is a required digest algorithm for Java so this will never happen
                throw new IllegalArgumentException("No such algorithm: " + e.toString());
            }
            publicKeyDigest.update(publicKey);
            this.publicKeyHash = publicKeyDigest.digest();

            /**
             * get and check the 'version' object
             */
            JSONObject versionObject;
            try {
                versionObject = body.getJSONObject("version");
            } catch (JSONException e) {
                throw new IllegalArgumentException("version missing");
            }

            // ConfigVersion throws IllegalArgumentException if major_count or minor_count is
            // missing.
            this.version = new ConfigVersion(versionObject);

            /**
             * get and check the approov_pins
             */
            JSONObject pinsObject;
            try {
                pinsObject = body.getJSONObject("approov_pins");
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid approov_pins");
            }

            // A LinkedHashMap keeps hosts in the order the JSON keys were iterated.
            this.pins = new LinkedHashMap();
            for (Iterator hi = pinsObject.keys(); hi.hasNext(); ) {
                String host = (String) hi.next();
                JSONObject hostPins;
                try {
                    hostPins = pinsObject.getJSONObject(host);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("approov_pins invalid for " + host);
                }
                // Each host maps to its list of public-key-sha256 strings; a host without such a
                // list fails the whole payload.
                List pa = getStringList(hostPins, "public-key-sha256");
                if (pa == null) {
                    throw new IllegalArgumentException("approov_pins public-key-sha256 not available for " + host);
                }
                this.pins.put(host, pa);
            }

            JSONObject userApiPinsObject;
            try {
                userApiPinsObject = body.getJSONObject("user_api_pins");
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid user_api_pins");
            }

            // Builds host -> (pin type -> list of pin strings); every type under a host must hold
            // a string array.
            this.userApiPins = new LinkedHashMap();
            for (Iterator hi = userApiPinsObject.keys(); hi.hasNext(); ) {
                String host = (String) hi.next();
                JSONObject hostPinsObject;
                try {
                    hostPinsObject = userApiPinsObject.getJSONObject(host);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("user_api_pins invalid for " + host);
                }
                Map hostPins = new LinkedHashMap();
                for (Iterator ti = hostPinsObject.keys(); ti.hasNext(); ) {
                    String type = (String) ti.next();
                    List pa = getStringList(hostPinsObject, type);
                    if (pa == null) {
                        throw new IllegalArgumentException("user_api_pins invalid for " + host + ", type " + type);
                    }
                    hostPins.put(type, pa);
                }
                this.userApiPins.put(host, hostPins);
            }

            // The shared fields are parsed last, after the fields only a JWT payload carries.
            parseFields(body);
        }

        /**
         * constructor for the default configuration
         *
         * @param accountId
         * @param publicKey
         * @param primaryHost
         * @param failoverUrl
         */
        ConfigPayload(String accountId, String publicKey, String primaryHost, String failoverUrl) {
            // The short form gives the key hash directly, so the decoded bytes are stored as
            // publicKeyHash with no further digest.
            this.owner = ApproovConfigManager.this;
            this.accountId = accountId;
            byte[] publicKeyBuffer = Base64Codec.decodeStandardBase64(publicKey);
            this.publicKeyHash = publicKeyBuffer;
            if (publicKeyBuffer != null) {
                // 32 bytes matches the length of a SHA-256 digest, the same form the JWT
                // constructor stores.
                if (publicKeyBuffer.length == 32) {
                    // The default version is unversioned (major -1) and both pin maps are empty.
                    this.version = new ConfigVersion();
                    this.userApiPins = new LinkedHashMap();
                    this.pins = new LinkedHashMap();

                    // Each rule is [name, url, timeout ms, retry status codes, min delay, max
                    // delay], the six element form parseFields requires.
                    String defaultConfigFormat =
                        "{" +
                        "  \"key_id\": \"key0\",\n" +
                        "  \"backstop_timeout\": 30000,\n" +
                        "  \"network_rules\": {\n" +
                        "    \"attest\": [\n" +
                        "      [\n" +
                        "        \"attest1\",\n" +
                        "        \"https://" + primaryHost + "/attest\",\n" +
                        "        6000,\n" +
                        "        [\n" +
                        "          408,\n" +
                        "          500,\n" +
                        "          502,\n" +
                        "          504\n" +
                        "        ],\n" +
                        "        500,\n" +
                        "        1500\n" +
                        "      ],\n" +
                        "      [\n" +
                        "        \"attest2\",\n" +
                        "        \"https://" + primaryHost + "/attest\",\n" +
                        "        3000,\n" +
                        "        [\n" +
                        "          408,\n" +
                        "          500,\n" +
                        "          502,\n" +
                        "          504\n" +
                        "        ],\n" +
                        "        500,\n" +
                        "        1500\n" +
                        "      ]\n" +
                        "    ],\n" +
                        "    \"calibrate\": [\n" +
                        "      [\n" +
                        "        \"calibrate\",\n" +
                        "        \"https://" + primaryHost + "/attest\",\n" +
                        "        2000,\n" +
                        "        [],\n" +
                        "        0,\n" +
                        "        0\n" +
                        "      ]\n" +
                        "    ],\n" +
                        "    \"config\": [\n" +
                        "      [\n" +
                        "        \"fetch\",\n" +
                        "        \"https://" + primaryHost + "/attest\",\n" +
                        "        2000,\n" +
                        "        [],\n" +
                        "        0,\n" +
                        "        0\n" +
                        "      ]\n" +
                        "    ],\n" +
                        "    \"failover\": [\n" +
                        "      [\n" +
                        "        \"failover1\",\n" +
                        "        \"" + failoverUrl + "\",\n" +
                        "        4000,\n" +
                        "        [\n" +
                        "          408,\n" +
                        "          500,\n" +
                        "          502,\n" +
                        "          504\n" +
                        "        ],\n" +
                        "        0,\n" +
                        "        1000\n" +
                        "      ],\n" +
                        "      [\n" +
                        "        \"failover2\",\n" +
                        "        \"" + failoverUrl + "\",\n" +
                        "        2000,\n" +
                        "        [],\n" +
                        "        0,\n" +
                        "        0\n" +
                        "      ]\n" +
                        "    ],\n" +
                        "    \"reattest\": [\n" +
                        "      [\n" +
                        "        \"reattest1\",\n" +
                        "        \"https://" + primaryHost + "/attest\",\n" +
                        "        6000,\n" +
                        "        [\n" +
                        "          408,\n" +
                        "          500,\n" +
                        "          502,\n" +
                        "          504\n" +
                        "        ],\n" +
                        "        500,\n" +
                        "        1500\n" +
                        "      ],\n" +
                        "      [\n" +
                        "        \"reattest2\",\n" +
                        "        \"https://" + primaryHost + "/attest\",\n" +
                        "        3000,\n" +
                        "        [\n" +
                        "          408,\n" +
                        "          500,\n" +
                        "          502,\n" +
                        "          504\n" +
                        "        ],\n" +
                        "        500,\n" +
                        "        1500\n" +
                        "      ]\n" +
                        "    ],\n" +
                        "    \"refresh\": [\n" +
                        "      [\n" +
                        "        \"refresh1\",\n" +
                        "        \"https://" + primaryHost + "/attest\",\n" +
                        "        6000,\n" +
                        "        [\n" +
                        "          408,\n" +
                        "          500,\n" +
                        "          502,\n" +
                        "          504\n" +
                        "        ],\n" +
                        "        500,\n" +
                        "        1500\n" +
                        "      ],\n" +
                        "      [\n" +
                        "        \"refresh2\",\n" +
                        "        \"https://" + primaryHost + "/attest\",\n" +
                        "        3000,\n" +
                        "        [\n" +
                        "          408,\n" +
                        "          500,\n" +
                        "          502,\n" +
                        "          504\n" +
                        "        ],\n" +
                        "        500,\n" +
                        "        1500\n" +
                        "      ]\n" +
                        "    ],\n" +
                        "    \"report\": [\n" +
                        "      [\n" +
                        "        \"report\",\n" +
                        "        \"https://" + primaryHost + "/attest\",\n" +
                        "        3000,\n" +
                        "        [],\n" +
                        "        0,\n" +
                        "        0\n" +
                        "      ]\n" +
                        "    ]\n" +
                        "  }\n" +
                        "}";
                    // The hosts are inserted without escaping, so a quote in primaryHost or
                    // failoverUrl can make this text invalid JSON.
                    JSONObject body;
                    try {
                        body = new JSONObject(defaultConfigFormat);
                    } catch (JSONException e) {
                        owner.logger.reportWithDetail(DiagnosticEvent.DLE_RESPONSE_NOT_JSON, e.toString());
                        body = null;
                    }

                    // If the text did not parse, body is null here and parseFields will fail on
                    // it.
                    parseFields(body);
                } else {
                    throw new IllegalArgumentException("public_key hash is not of the correct length");
                }
            } else {
                throw new IllegalArgumentException("public_key hash not valid base64");
            }
        }

        /**
         * continue initialization from a configuration JWT payload or a default configuration
         *
         * @param body is a valid configuration JWT payload or default configuration
         */
        void parseFields(JSONObject body) {

            /**
             * get the key_id
             */
            this.keyId = getOptionalString(body, "key_id");
            // key_id is required, and matchesIdentity compares it.
            if (this.keyId == null)
                throw new IllegalArgumentException("invalid key_id");

            /**
             * extract reinit_hash, if present
             */
            this.reinitHash = null;
            // Null is set first so a payload without reinit_hash never keeps an earlier value.
            String reinitHashBase64 = getOptionalString(body, "reinit_hash");
            if (reinitHashBase64 != null) {
                byte[] reinitHashBuffer = Base64Codec.decodeStandardBase64(reinitHashBase64);
                this.reinitHash = reinitHashBuffer;
                // The field is assigned before the check, but the throw aborts construction so the
                // bad value is never used.
                if (reinitHashBuffer == null || reinitHashBuffer.length != 32) {
                    throw new IllegalArgumentException("reinit_hash not valid base64 or length");
                }
            }

            /**
             * get the options list
             */
            this.options = new HashSet();
            // options is optional; a missing or non-array field leaves the set empty, while any
            // non-string entry rejects the payload.
            JSONArray optionsArray = null;
            try {
                optionsArray = body.getJSONArray("options");
            } catch (JSONException e) {
            }
            if (optionsArray != null) {
                for (int i = 0; i < optionsArray.length(); i++) {
                    try {
                        this.options.add(optionsArray.getString(i));
                    } catch (JSONException e) {
                        // Only strings are accepted in the options list
                        throw new IllegalArgumentException("non-string entries in the options list are not supported");
                    }
                }
            }

            /**
             * get and check the backstop_timeout
             */
            Integer intervalInteger = null;
            // A missing or non-integer backstop_timeout becomes null and is rejected below.
            try {
                intervalInteger = body.getInt("backstop_timeout");
            } catch (JSONException e) {
            }
            if (intervalInteger != null) {
                long interval = intervalInteger.intValue();
                this.backstopTimeout = interval;
                // Zero is refused but negative values pass this check.
                if (interval == 0) {
                    throw new IllegalArgumentException("backstop_timeout cannot be 0");
                }
            } else {
                throw new IllegalArgumentException("invalid backstop_timeout");
            }

            /**
             * get and check the 'network_rules' object
             */
            JSONObject nrObject;
            // A fresh requester is built for each payload, so rules from different configurations
            // never mix.
            this.networkRules = new RequestExecutor(owner.logger, owner.transport);
            try {
                nrObject = body.getJSONObject("network_rules");
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid network_rules");
            }

            for (Iterator ti = nrObject.keys(); ti.hasNext(); ) {
                String ruleTypeName = (String) ti.next();
                // Any rule type name that fromValue does not know rejects the whole payload.
                RequestExecutor.NetworkRequestType type = RequestExecutor.NetworkRequestType.fromValue(ruleTypeName);
                if (type == null) {
                    throw new IllegalArgumentException("network_rule " + ruleTypeName + " unknown");
                }
                JSONArray rules;
                try {
                    rules = nrObject.getJSONArray(ruleTypeName);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("network_rule " + ruleTypeName + " not an array");
                }
                /**
                 * iterate over the set of rules of a given type
                 */
                for (int i = 0; i < rules.length(); i++) {
                    JSONArray rule;
                    try {
                        rule = rules.getJSONArray(i);
                    } catch (JSONException e) {
                        throw new IllegalArgumentException("network_rule " + ruleTypeName + " has fetch rule that is not a list");
                    }

                    // isOK is set only when all six elements parse, so any failure in the nested
                    // checks reaches one format error.
                    boolean isOK = false;
                    if ((rule.length() == 6)) // rule format name, url, timeout, statuses, min delay, max delay
                    {
                        String ruleName = getStringAt(rule, 0);
                        if (ruleName != null) {
                            String urlString = getStringAt(rule, 1);
                            if (urlString != null) {
                                URL target;
                                try {
                                    target = new URL(urlString);
                                } catch (MalformedURLException e) {
                                    target = null;
                                }
                                if (target != null) {
                                    Integer timeoutMilliseconds = getIntAt(rule, 2);
                                    if (timeoutMilliseconds != null) {
                                        JSONArray or;
                                        try {
                                            or = rule.getJSONArray(3);
                                        } catch (JSONException e) {
                                            or = null;
                                        }
                                        if (or != null) {
                                            // A LinkedHashSet keeps the status codes in listed
                                            // order and drops duplicates.
                                            Set statuses = new LinkedHashSet();
                                            int j;
                                            for (j = 0; j < or.length(); j++) {
                                                Integer sc = getIntAt(or, j);
                                                if (sc == null)
                                                    break;
                                                statuses.add(sc);
                                            }
                                            // j stops short of the length only when an entry was
                                            // not an integer, which fails the rule; an empty list
                                            // is accepted.
                                            if (j == or.length()) // we successfully read all the status code values
                                            {
                                                Integer delayIntervalMin = getIntAt(rule, 4);
                                                if (delayIntervalMin != null) {
                                                    Integer delayIntervalMax = getIntAt(rule, 5);
                                                    if (delayIntervalMax != null) {
                                                        this.networkRules.addRoute(type, ruleName, target, timeoutMilliseconds.intValue(), statuses, delayIntervalMin.intValue(), delayIntervalMax.intValue());
                                                        isOK = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!isOK)
                        throw new IllegalArgumentException("network_rule " + ruleTypeName + " format error");
                }
            }
        }

        /**
         * determines if this ConfigPayload has the same identity as another ConfigPayload
         *
         * @param other is the other ConfigPayload to check against
         * @return true if they have the same identity, otherwise false
         */
        boolean matchesIdentity(ConfigPayload other) {
            // Version is not part of identity, so a newer version with the same account, key id
            // and key hash still matches.
            return ((accountId.equals(other.accountId)) &&
                    (keyId.equals(other.keyId)) &&
                    Arrays.equals(publicKeyHash, other.publicKeyHash));
        }

        /**
         * return the configuration version
         *
         * @return this version
         */
        ConfigVersion getVersion() {
            return version;
        }

        /**
         * check if an option is present in the options field
         *
         * @param option is the name of the option to be checked
         * @return true if the option exists, otherwise false
         */
        boolean hasOption(String option) {
            return options.contains(option);
        }

        /**
         * return the reinit_hash field contents
         *
         * @return a pointer to reinit_hash array of 32 bytes if present, otherwise null
         */
        byte[] getReinitHash() {
            return reinitHash;
        }
    }

    /**
     * ConfigListener is an abstract class with a callback to notify the clients of a configuration
     * update
     */
    abstract static class ConfigListener {
        abstract void onConfigUpdated(ApproovConfigManager configManager);
    }

    /**
     * ConfigVersion represents the set of numerical 'version' and, optionally, a 'device_id' of a
     * configuration JWT
     */
    class ConfigVersion {
        /**
         * the ApproovConfigManager that owns this ConfigVersion
         */
        final ApproovConfigManager owner;
        /**
         * the major_count of the version, negative if unversioned
         */
        private long major;
        /**
         * the minor_count of the version
         */
        private long minor;
        /**
         * the optional device_id of the version
         */
        private String deviceId;

        /**
         * default constructor
         */
        ConfigVersion() {
            this.owner = ApproovConfigManager.this;
            // Major -1 marks the configuration as unversioned.
            this.major = -1;
            this.minor = 0;
            this.deviceId = null;
        }

        /**
         * constructor from a JSONObject containing version numbers and an optional device_id
         *
         * @param obj is the JSON object containing the version
         */
        ConfigVersion(JSONObject obj) {
            this.owner = ApproovConfigManager.this;
            try {
                this.major = obj.getInt("major_count");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Version major_count not valid");
            }
            try {
                this.minor = obj.getInt("minor_count");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Version minor_count not valid");
            }
            this.deviceId = null;
            // device_id is optional; when absent or not a string it stays null.
            try {
                this.deviceId = obj.getString("device_id");
            } catch (JSONException e) {
            }
        }

        /**
         * check if this key version has either minor or device_id pinning support
         *
         * @return true if either minor or device_id pinning are supported, otherwise false
         */
        boolean hasMinorOrDevice() {
            // Used to reject an initial configuration with minor or device pinning and to spot
            // version changes that need reinitialization.
            return (minor != 0 || deviceId != null);
        }

        /**
         * assuming we are at this version and wish to update to 'other', check if we find the
         * version of the 'other' payload acceptable given the current device id
         *
         * @param currentDeviceId this device id
         * @param other is the version of the other payload
         * @return true if the version of the new payload is suitable, otherwise false
         */
        boolean isCompatibleWith(String currentDeviceId, ConfigVersion other) {
            // Locals shadow the fields so the ahead checks read as new against current.
            long major = other.major;
            long currentMajor = this.major;

            // If the major is lower we never allow the update
            if (major < currentMajor)
                return false;

            // We accept only a limited number of major version numbers ahead
            // If the current version is unversioned, we check against a fixed limit
            if (currentMajor < 0) {
                // From unversioned (-1), any major up to 1000000 is accepted; otherwise at most
                // 10000 ahead, e.g. 5 to 10005 passes, 10006 fails.
                if (major > UNVERSIONED_MAX)
                    return false;
            } else if ((major - currentMajor) > MAX_AHEAD)
                return false;

            // We only allow minor pinning for devices specified explicitly
            if (other.minor != 0 && other.deviceId == null)
                return false;

            // We must pin to the current device
            if (other.deviceId != null && !currentDeviceId.equals(other.deviceId))
                return false;

            // If the new major number is higher we allow the update
            if (other.major > this.major)
                return true;


            // If the device isn't pinned it's ok, minor number doesn't matter
            if (other.deviceId == null)
                return true;

            // For the same major with a pinned device the minor must rise strictly, so replaying
            // the same or an older minor is refused.
            return other.minor > this.minor;
        }

        /**
         * return a string serialization of the version
         *
         * @return a string serialization of the version
         */
        String toVersionString() {
            // Negative major hides minor and device id, e.g. -1 gives "unversioned" while 3, 2,
            // "d" gives "3.2.d".
            if (major < 0)
                return "unversioned";

            return deviceId != null ?
                    ("" + major + "." + minor + "." + deviceId) :
                    ("" + major + "." + minor);
        }

        /**
         * return a JSON serialization of the version
         *
         * @return the Base64 encoding of the JSON serialization of the version
         */
        String toJson() {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("major_count", major);
                jobj.put("minor_count", minor);
                if (deviceId != null) {
                    jobj.put("device_id", deviceId);
                }
            } catch (JSONException e) {
                owner.logger.reportWithDetail(DiagnosticEvent.DLE_GET_JSON_VERSION_ERROR, e.toString());
                // On a JSON error an empty object is encoded so callers still get valid Base64
                // text.
                return Base64Codec.encodeBase64("{}".getBytes());
            }

            return Base64Codec.encodeBase64(jobj.toString().getBytes());
        }

        /**
         * check the given major version against this one
         *
         * @param minimumMajorVersion the version to test this one against
         * @return true if the version passed in is higher than this major version, otherwise false
         */
        boolean isOlderThan(int minimumMajorVersion) {
            // True when the given minimum is above this major, i.e. this version has not reached
            // it.
            return minimumMajorVersion > major;
        }
    }

    /**
     * UNVERSIONED_MAX stores the maximum allowed version when checking if this key version is compatible with another
     * payload version
     */
    private static final int UNVERSIONED_MAX = 1000000;
    /**
     * MAX_AHEAD is the maximum 'major' version number that isCompatibleWith() will allow a newer payloads
     * version to be ahead of any given key version
     */
    private static final int MAX_AHEAD = 10000;

    /**
     * state of the configuration manager within its lifecycle
     */
    private ConfigState state;
    /**
     * the active configuration in compact serialized JWT form, empty for a short form initial configuration
     */
    private String configString;
    /**
     * the source name passed in at creation
     */
    private String sourceName;
    /**
     * an ErrorReporter that is used to report errors relating to this class
     */
    private ErrorReporter logger;
    /**
     * the initial configuration key payload
     */
    private ConfigPayload initialConfig;
    /**
     * the current active configuration key payload
     */
    private ConfigPayload activeConfig;
    /**
     * the configuration version that has been checked the most recently
     */
    private ConfigVersion checkedVersion;
    /**
     * the fetcher passed to the network rules
     */
    private NetworkTransport transport;
    /**
     * a list of classes that are interested in listening out for configuration updates
     */
    private List listeners;
    /**
     * the required major version, 0 if none has been set
     */
    private int requiredVersion;

    /**
     * set the initial configuration and state and default requiredVersion, etc
     *
     * @param logger will record errors and other information relating to this class
     * @param initialConfig is the initial configuration, either a configuration JWT or a '#' separated short form
     * @param sourceName is the source name for this configuration
     * @param transport is the fetcher passed to the network rules
     * @throws NullPointerException
     */
    ApproovConfigManager(ErrorReporter logger, String initialConfig, String sourceName, NetworkTransport transport) {
        this.logger = logger;
        this.sourceName = sourceName;
        this.transport = transport;
        this.listeners = new ArrayList();
        this.state = ConfigState.Initial;
        this.checkedVersion = null;
        this.requiredVersion = 0;

        // Only the first character decides the format: '#' starts the short form, anything else is
        // taken as a JWT.
        if (initialConfig.length() != 0) {
            if (initialConfig.charAt(0) == '#') {
                this.configString = "";
                // The leading '#' yields an empty first token, so "#a#k" gives 3 tokens and
                // "#a#h#u#k" gives 5.
                String[] tokens = initialConfig.split("#");
                String accountId;
                String publicKey;
                String primaryHost;
                String failoverUrl;
                if (tokens.length == 3) {
                    accountId = tokens[1];
                    publicKey = tokens[2];
                    // The three token form uses these fixed attestation endpoints.
                    primaryHost = "attest.primary.example";
                    failoverUrl = "https://attest.failover.example/token";
                }
                else if (tokens.length == 5) {
                    accountId = tokens[1];
                    primaryHost = tokens[2];
                    failoverUrl = tokens[3];
                    publicKey = tokens[4];
                }
                else {
                    throw new IllegalArgumentException("Initial configuration string format incorrect");
                }

                this.initialConfig = new ConfigPayload(accountId, publicKey, primaryHost, failoverUrl);
                this.logger.reportWithDetail(DiagnosticEvent.DLE_SHORT_INIT_PRIMARY, primaryHost);
                this.logger.reportWithDetail(DiagnosticEvent.DLE_SHORT_INIT_FAILOVER, failoverUrl);
            }
            else {
                // The raw JWT is kept as the active string; the short form leaves it empty.
                this.configString = initialConfig;
                JsonWebToken initialConfigJsonWebToken = new JsonWebToken(logger, initialConfig);
                JSONObject payload = initialConfigJsonWebToken.parsePayload();
                if (payload == null) {
                    throw new IllegalArgumentException("Initial configuration payload invalid");
                }

                String base64PublicKey;
                try {
                    base64PublicKey = payload.getString("public_key");
                } catch (JSONException e) {
                    throw new IllegalArgumentException("Initial configuration missing public_key");
                }
                byte[] publicKey = Base64Codec.decodeStandardBase64(base64PublicKey);
                if (publicKey == null) {
                    throw new IllegalArgumentException("public_key not valid base64");
                }

                /**
                 * validate that the token is signed by the corresponding public key
                 */
                if (initialConfigJsonWebToken.verifySignature(publicKey) == false) {
                    throw new IllegalArgumentException("Initial configuration not verified");
                }

                ConfigPayload configPayload = new ConfigPayload(payload);
                this.initialConfig = configPayload;

                // Make sure the initial configuration has no minor or device versions
                if (configPayload.getVersion().hasMinorOrDevice()) {
                    throw new IllegalArgumentException("Invalid initial configuration version");
                }

                this.logger.reportWithDetail(DiagnosticEvent.DLE_BASE_CONFIG_VERSION, this.initialConfig.getVersion().toVersionString());
            }

            // Until an update is accepted the active configuration is the initial one.
            this.activeConfig = this.initialConfig;
        } else {
            // An empty initial configuration string is not recoverable since we need values inside it to be able to request/verify a new config
            throw new IllegalArgumentException("Initial configuration is empty");
        }
    }

    /**
     * update the currently active configuration
     *
     * @param updatedConfigString contains a JWT configuration to possibly update the current
     *        configuration
     * @param thisDeviceId is the device id that a device pinned version must match
     * @param notify is true if the state is set to Updated and the listeners are notified
     * @return true if the JWT parsed, was verified with its public key, has the same identity as the
     *              initial configuration and has a compatible version
     */
    synchronized boolean updateConfig(String updatedConfigString, String thisDeviceId, boolean notify) {
        JsonWebToken updatedConfigToken;
        try {
            updatedConfigToken = new JsonWebToken(this.logger, updatedConfigString);
        } catch (IllegalArgumentException e) {
            this.logger.reportWithDetail(DiagnosticEvent.DLE_CONFIG_UPDATE_INVALID, e.getLocalizedMessage());
            return false;
        }
        JSONObject body = updatedConfigToken.parsePayload();
        if (body == null) {
            this.logger.report(DiagnosticEvent.DLE_CONFIG_UPDATE_PAYLOAD_FAIL);
            return false;
        }
        String publicKeyString;
        try {
            publicKeyString = body.getString("public_key");
        } catch (JSONException e) {
            this.logger.report(DiagnosticEvent.DLE_CONFIG_UPDATE_NOPUBKEY);
            return false;
        }
        byte[] publicKey = Base64Codec.decodeStandardBase64(publicKeyString);
        if (publicKey == null) {
            this.logger.report(DiagnosticEvent.DLE_CONFIG_UPDATE_BADPUBKEY);
            return false;
        }
        // Verification comes before building the payload, so no unverified fields are parsed into
        // rules.
        if (updatedConfigToken.verifySignature(publicKey) == true) {
            ConfigPayload updatedConfig;
            try {
                updatedConfig = new ConfigPayload(body);
            } catch (IllegalArgumentException e) {
                this.logger.reportWithDetail(DiagnosticEvent.DLE_CONFIG_UPDATE_PAYLOAD_FAIL, e.getLocalizedMessage());
                return false;
            }

            this.logger.reportWithDetail(DiagnosticEvent.DLE_UPDATE_CONFIG_VERSION, updatedConfig.getVersion().toVersionString());

            // Identity is checked against the initial configuration, and the version against the
            // active one, so an older configuration cannot roll it back.
            if (this.initialConfig.matchesIdentity(updatedConfig)) {
                if (this.activeConfig.getVersion().isCompatibleWith(thisDeviceId, updatedConfig.getVersion())) {
                    this.activeConfig = updatedConfig;
                    this.configString = updatedConfigString;

                    // Without notify the configuration still switches but the state and listeners
                    // stay as they were.
                    if (notify) {
                        this.state = ConfigState.Updated;
                        for (Iterator li = this.listeners.iterator(); li.hasNext(); ) {
                            ConfigListener configListener = (ConfigListener) li.next();
                            // Listeners run while this monitor is held, so a listener calling back
                            // into this manager from another thread would block.
                            configListener.onConfigUpdated(this);
                        }
                    }

                    return true;
                }
                else {
                    // The log shows the rejected version followed by the active version.
                    this.logger.reportWithDetail(DiagnosticEvent.DLE_UPDATE_VERSION_REJECTED, updatedConfig.getVersion().toVersionString() + ", " + this.activeConfig.getVersion().toVersionString());
                }
            } else {
                this.logger.report(DiagnosticEvent.DLE_CONFIG_UPDATE_INCOMPATIBLE);
            }
        }
        else {
            this.logger.report(DiagnosticEvent.DLE_CONFIG_UPDATE_VERIFY_FAIL);
        }
        return false;
    }

    /**
     * add a new config listener
     *
     * @param c the Listener to add
     */
    synchronized void addListener(ConfigListener c) {
        this.listeners.add(c);
    }

    /**
     * mark the initial configuration as having been checked if it has not been updated
     */
    synchronized void markChecked() {
        // An Updated state is left as is so the pending update is not lost.
        if (this.state == ConfigState.Initial) {
            this.state = ConfigState.Checked;
        }
    }

    /**
     * get the current configuration state
     *
     * @return the current configuration state
     */
    synchronized ConfigState getState() {
        return (this.state);
    }

    /**
     * get the active configuration string specified in compact serialized form, setting an
     * Updated state to Checked
     *
     * @return the active configuration string
     */
    synchronized String fetchConfigString() {
        // Reading the string acknowledges an update by moving Updated back to Checked.
        if (this.state == ConfigState.Updated)
            this.state = ConfigState.Checked;
        return this.configString;
    }

    /**
     * get the source name of the configuration
     *
     * @return synchronized access to the name passed in at creation
     */
    synchronized String getSourceName() {
        return this.sourceName;
    }

    /**
     * get the account identifier of the active configuration payload
     *
     * @return account identifier of the configuration payload
     */
    synchronized String getAccountId() {
        return this.activeConfig.accountId;
    }

    /**
     * get the key identifier of the initial configuration payload
     *
     * @return key identifier of the configuration payload
     */
    synchronized String getInitialKeyId() {
        return this.initialConfig.keyId;
    }

    /**
     * get the public key hash specified in the initial configuration
     *
     * @return Base64 encoded hash of the public key used to sign the initial configuration
     */
    synchronized String getInitialPublicKeyHash() {
        // The 32 byte key hash is returned Base64 encoded.
        return Base64Codec.encodeBase64(this.initialConfig.publicKeyHash);
    }

    /**
     * get the Json formatted version of the initial configuration string
     *
     * @return Base64 encoded version of the configuration
     */
    synchronized String getInitialVersionJson() {
        return this.initialConfig.getVersion().toJson();
    }

    /**
     * get the version of the currently active configuration
     *
     * @return String version of the active configuration
     */
    synchronized String getVersionString() {
        return this.activeConfig.getVersion().toVersionString();
    }

    /**
     * get the Json formatted version of the active configuration string
     *
     * @return Base64 encoded version of the configuration
     */
    synchronized String getVersionJson() {
        return this.activeConfig.getVersion().toJson();
    }

    /**
     * check to see if this configuration is unversioned
     *
     * @return true if the version is unversioned, otherwise false
     */
    synchronized boolean isUnversioned() {
        return this.activeConfig.getVersion().major < 0;
    }

    /**
     * check if the application activity is tracked
     *
     * @return true if the TrackAppActivity option was present in the payload, otherwise false
     */
    synchronized boolean isTrackingActivity() {
        return this.activeConfig.hasOption("TrackAppActivity");
    }

    /**
     * check if the accessibility services are tracked
     *
     * @return true if the TrackAppAccessibility option was present in the payload, otherwise false
     */
    synchronized boolean isTrackingAccessibility() {
        return this.activeConfig.hasOption("TrackAppAccessibility");
    }

    /**
     * get the reinit hash of the configuration payload
     *
     * @return the reinit_hash bytes of the active configuration, or null if not present
     */
    synchronized byte[] getReinitHash() {
        return this.activeConfig.getReinitHash();
    }

    /**
     * get the backstop timeout for this configuration
     *
     * @return the backstop_timeout of the active configuration
     */
    synchronized long getBackstopTimeout() {
        return this.activeConfig.backstopTimeout;
    }

    /**
     * get the set of network rules that define the Approov attestation rules
     *
     * @param useInitial to get the rules from the initial configuration instead of the active configuration
     * @return the network rules of the selected configuration
     */
    synchronized RequestExecutor getNetworkRules(boolean useInitial) {
        // The initial rules are still available after an update replaces the active ones.
        return (useInitial ? this.initialConfig.networkRules : this.activeConfig.networkRules);
    }

    /**
     * get the configuration's Approov pinning rules
     *
     * @return map with all the Approov pins in the active configuration
     */
    synchronized Map getPins() {
        // The active configuration's own map is returned, not a copy.
        return this.activeConfig.pins;
    }

    /**
     * Get the configuration's public key pins for the given API type
     *
     * @param type is the type of API that the pins are fetched for
     * @return pins is a map of host names and list of Base64 encoded SPKI pins
     */
    synchronized Map getPinsForType(String type) {
        // remember the version of the configuration from which pins were last obtained
        this.checkedVersion = this.activeConfig.getVersion();

        Map hosts = new LinkedHashMap();

        for (Iterator hi = this.activeConfig.userApiPins.entrySet().iterator(); hi.hasNext(); ) {
            Map.Entry hostEntry = (Map.Entry) hi.next();
            String host = (String) hostEntry.getKey();
            Map types = (Map) hostEntry.getValue();

            Object typePins = types.get(type);
            // Hosts without pins of this type are logged and left out, so the result may be empty.
            if (typePins == null) {
                this.logger.reportWithDetail(DiagnosticEvent.DLE_NO_PINS_FOR_TYPE, "Type:" + type + ", Domain:" + host);
                continue;
            }

            hosts.put(host, typePins);
        }

        return hosts;
    }

    /**
     * sets the required major version number
     *
     * @param newVersion set the new minimum required version number
     */
    synchronized void setRequiredVersion(int newVersion) {
        this.requiredVersion = newVersion;
    }

    /**
     * this method is used to detect whether a reinitialization is needed
     *
     * @return true if the checked version differs from the active one in a way that requires
     *         a reinitialization, false if no need to reinitialize
     */
    synchronized boolean needsReinitialization() {
        // if the configuration has never been checked, there is nothing to reinitialize
        if (this.checkedVersion == null)
            return false;

        // if we have a user API pinned application that is not versioned
        if (this.activeConfig.userApiPins.size() != 0 && this.checkedVersion.major < 0)
            return true;

        // If we have advanced to a configuration that can have minor versions or device versions
        if ((this.activeConfig.getVersion().hasMinorOrDevice() || this.checkedVersion.hasMinorOrDevice()) &&
                !this.activeConfig.getVersion().toVersionString().equals(this.checkedVersion.toVersionString()))
            return true;

        // if no required version has been set, no reinitialization is needed
        if (this.requiredVersion == 0)
            return false;

        // if the active version has not yet reached the required version, keep using it
        if (this.activeConfig.getVersion().isOlderThan(this.requiredVersion))
            return false;

        // if the checked version is below the required version, force a reinitialization
        if (this.checkedVersion.isOlderThan(this.requiredVersion))
            return true;

        // Both the checked and active versions have reached the required major.
        return false;
    }
}
