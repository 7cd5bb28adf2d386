package com.ralrarex.approovsdk;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker for getting Approov tokens or Approov secrets
 */
class TokenFetcher implements Runnable {
    // The Approov SDK callback
    private Approov.TokenFetchCallback callback;
    // The Approov request being processed
    private ApproovRequest request;
    // The AttestationServices that handles the Approov interface
    private AttestationServices requests;
    // The error reporting interface
    private ErrorReporter logger;
    // The configuration settings
    private ApproovConfig settings;
    // The Approov state and storage
    private SessionState configStore;
    // Device information and general state
    private ApproovPlatform deviceInfo;
    // The result fetcher
    private FetchCoordinator resultHandler;
    // The event counter
    private EventCounter analytics;
    // The network measurements
    private NetworkMeasurements networkMonitor;
    // The network transport layer
    private NetworkTransport transport;

    /**
     * Constructor
     *
     * @param cb        - the Approov SDK callback
     * @param req       - the Approov request being processed
     * @param rs        - the attestation services
     * @param rep       - the error reporting interface
     * @param settings  - the configuration settings
     * @param storage   - the Approov state and storage
     * @param info      - device information and general state
     * @param coordinator - the result fetcher
     * @param stat      - the event counter
     * @param meas      - the network measurements
     * @param cli       - the network transport layer
     */
    TokenFetcher(Approov.TokenFetchCallback cb, ApproovRequest req, AttestationServices rs, ErrorReporter rep,
                 ApproovConfig settings, SessionState storage, ApproovPlatform info, FetchCoordinator coordinator,
                 EventCounter stat, NetworkMeasurements meas, NetworkTransport cli) {
        this.callback = cb;
        this.request = req;
        this.requests = rs;
        this.logger = rep;
        this.settings = settings;
        this.configStore = storage;
        this.deviceInfo = info;
        this.resultHandler = coordinator;
        this.analytics = stat;
        this.networkMonitor = meas;
        this.transport = cli;
    }

    /**
     * Gets the Approov callback
     *
     * @return the callback
     */
    Approov.TokenFetchCallback getCallback() {
        return callback;
    }

    /**
     * Builds the configuration record for attestation
     *
     * @return - the configuration record
     */
    private AttestationServices.ConfigRecord buildConfigRecord() {
        final String version = deviceInfo.getSdkVersion();
        final String hash = settings.getPublicKeyHash();
        final String appCert = deviceInfo.getAppLabel();
        final String app = deviceInfo.getPackageName();
        final String appVer = deviceInfo.getAppVersion();
        final String uid = settings.getUniqueId();
        final String ver = settings.getInitialVersionJson();
        return requests.new ConfigRecord(version, hash, appCert, app, appVer, uid, ver);
    }

    /**
     * Refreshes the stored resumption token
     */
    private void refreshResumptionToken() {
        final String msg = configStore.getTokenData();
        final String msd = configStore.getDataHash();
        final String payload = configStore.getUserProperty();
        final String secret = configStore.getUserReport();
        final String dst = configStore.getSecret();
        final String tkn = configStore.getSignature();
        // The trailing null leaves the last field of the record empty for the resumption token.
        final AttestationServices.AttestationRecord aj = requests.new AttestationRecord(msg, msd, payload, secret, dst, tkn, null);
        // Serialise the attestation record
        final byte[] store = requests.serializeRecord(aj);
        // When serialisation fails, the previous resumption token, if any, is left in place.
        if (store != null) {
            // Encode and store it as the resumption token
            final String resume = Base64Codec.encodeBase64(store);
            deviceInfo.storeResumptionToken(resume);
            logger.report(1237);
        }
    }

    /**
     * Constructs a fetch request with the given update type
     * @param mode is the nature of the request update to perform
     * @param calibrationVersion is the calibration version from the previous response, or null
     * @return the request to the Approov backend
     */
    private AttestationServices.FetchRequest buildRequest(RequestExecutor.NetworkRequestType mode, String calibrationVersion) {
        // Create a failover request
        if (mode == RequestExecutor.NetworkRequestType.NR_FAILOVER)
            return requests.new FetchRequest("failover");

        // Create a connect request
        if (mode == RequestExecutor.NetworkRequestType.NR_PRECONNECT || mode == RequestExecutor.NetworkRequestType.NR_RECONNECT)
            return requests.new FetchRequest("connect");

        // Build the type of request
        AttestationServices.RequestType type = AttestationServices.RequestType.REQUEST_BASIC;
        if (mode == RequestExecutor.NetworkRequestType.NR_CALIBRATE)
            type = AttestationServices.RequestType.REQUEST_CALIBRATION;
        else if (mode == RequestExecutor.NetworkRequestType.NR_ATTEST || mode == RequestExecutor.NetworkRequestType.NR_REATTEST
                || mode == RequestExecutor.NetworkRequestType.NR_RESUME)
            type = AttestationServices.RequestType.REQUEST_ATTEST;

        // Pass in the device and configuration records
        final String serial = deviceInfo.getDeviceId();
        final AttestationServices.ConfigRecord cfg = buildConfigRecord();
        // Get the stored parameters
        final String attest = configStore.getTokenData();
        final String counts = analytics.toJson();
        final String geoIp = networkMonitor.getMeasurements();
        final String attMsg = configStore.getReason();
        final String data = configStore.getDataHash();
        final String iat = configStore.getInstallAttrs();
        final String payload = configStore.getUserProperty();
        final String token = configStore.getDevKey();
        final String pi = configStore.getPinKey();
        final String secret = configStore.getUserReport();
        final String key = configStore.getSecret();
        final String tkn = configStore.getSignature();
        final AttestationServices.DeviceProfile profile = requests.new DeviceProfile(attest, counts, geoIp, attMsg, data, iat, payload, token, pi, secret, key, tkn);
        // Create the request
        return requests.createRequest(type, calibrationVersion, serial, cfg, profile);
    }

    /**
     * Construct the various Approov headers
     *
     * @param requestHash - the hash of the request made to the Approov backend
     * @param custom - a custom Approov JWT is used in the request (or <code>null</code> if a custom JWT is not used)
     * @param mode - the nature of the request to perform
     * @return the map of headers
     */
    private Map<String, String> buildHeaders(String requestHash, String custom, RequestExecutor.NetworkRequestType mode) {
        // Construct the Approov header map as an ordered list
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Aid", requests.getAttestationId());
        headers.put("Acd", settings.getAccountId());
        // The empty-string concatenation turns the numeric value into its decimal text.
        headers.put("Sid", "" + requests.getCurrentTimeMillis());
        headers.put("Did", deviceInfo.getDeviceId());
        headers.put("Kid", settings.getKeyId());
        // Send the application package name
        headers.put("Apn", deviceInfo.getPackageName());
        headers.put("Cjv", settings.getVersionJson());
        // Include the request hash
        headers.put("Ahm", requestHash);
        // Check the request type
        final boolean isConnect = mode == RequestExecutor.NetworkRequestType.NR_PRECONNECT || mode == RequestExecutor.NetworkRequestType.NR_RECONNECT;
        // The stored token is not sent on connect requests
        if (!isConnect) {
            final String tok = configStore.getToken();
            if (tok != null)
                headers.put("Clh", tok);
        }
        // Determine if there is an attestation
        final boolean issued = mode == RequestExecutor.NetworkRequestType.NR_ATTEST || mode == RequestExecutor.NetworkRequestType.NR_REATTEST || mode == RequestExecutor.NetworkRequestType.NR_FAILOVER
                || mode == RequestExecutor.NetworkRequestType.NR_RESUME;
        // Add an attestation when necessary
        if (issued) {
            // Ensure there is a custom JWT to be included in headers
            if (custom != null) {
                // Add the user payload as a Base64 encoded custom JWT
                headers.put("Cjp", Base64Codec.encodeBase64(custom.getBytes(Charset.forName("UTF-8"))));
            }
        }
        // Provide a general device summary
        headers.put("Device", deviceInfo.getDeviceInfo());

        // Provide the data hash and install attributes during a failover
        if (mode == RequestExecutor.NetworkRequestType.NR_FAILOVER && configStore.getDataHash() != null) {
            headers.put("Cdh", configStore.getDataHash());
        }
        if (mode == RequestExecutor.NetworkRequestType.NR_FAILOVER && configStore.getInstallAttrs() != null) {
            headers.put("Iat", configStore.getInstallAttrs());
        }

        // Send the stored DST value
        if (!isConnect) {
            final String dst = deviceInfo.getStoredDst();
            if (dst != null) {
                headers.put("Dst", dst);
            } else {
                // "unset" is sent in place of a missing value so the header is always present on
                // non-connect requests.
                headers.put("Dst", "unset");
            }
        }

        // Send the last known instance
        final int instance = deviceInfo.getInstanceId();
        // An instance id of zero means none is known, so neither the instance nor the request type
        // code is sent.
        if (instance != 0) {
            headers.put("Lid", String.valueOf(instance));
            headers.put("Nrt", mode.getValue());
        }

        // Send the device public key ID when available
        if (!isConnect) {
            final String dpk = requests.getDeviceIdentifier();
            if (dpk != null) {
                headers.put("Dpk", dpk);
            } else {
                // When no device key id exists, any error detail is reported in its place; the
                // header is then left out.
                final String envelope = requests.getErrorDetail();
                if (envelope != null)
                    logger.report(1225, envelope);
            }
        }
        return headers;
    }

    /**
     * Signs the given measurement
     *
     * @param measurement - the measurement target of the request
     * @param headers - the Approov headers
     * @param excluded - whether to exclude the stored token data
     * @return the measurement key bytes
     */
    private byte[] signMeasurement(String measurement, Map<String, String> headers, boolean excluded) {
        // With excluded set, signing and key derivation run without the stored token data.
        String msg = excluded ? null : configStore.getTokenData();
        String device = deviceInfo.getDeviceId();
        AttestationServices.ConfigRecord cfg = buildConfigRecord();
        // Sign the measurement
        final String msm = requests.signWithKey(device, cfg, msg);
        if (msm == null) {
            logger.report(1066);
            return null;
        }
        // Generate a dynamic secret
        final String dyn = requests.deriveSecret(device, msg);
        if (dyn == null) {
            logger.report(1067);
            return null;
        }
        // Add the measurement headers
        headers.put("Mrd", measurement);
        headers.put("Imh", msm);
        headers.put("Dmh", dyn);
        // Get the key bytes to return with the result
        final byte[] key = requests.getKeyBytes(msg);
        // Missing key bytes are reported, but the measurement headers already added stay in place.
        if (key == null)
            logger.report(1068);
        return key;
    }

    /**
     * Converts a JSON Object into a relevant map
     *
     * @param dict - the returned specification
     * @return the map with the mappings
     */
    private Map<String, String> jsonToMap(JSONObject dict)
    {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            Iterator<String> keys = dict.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value must be a string; one non-string value makes the whole map null.
                out.put(key, dict.getString(key));
            }
        } catch (JSONException ex) {
            logger.report(1088, ex.toString());
            return null;
        }

        return out;
    }

    /**
     * Applies the configuration specification to generate settings
     * @param response is the parsed JSON response data
     * @return the calibration version (empty if none) or null on failure
     */
    private String applyResponseConfig(JSONObject response) {
        // Mark the configuration as refreshed
        settings.markRefreshed();
        // Report the "ari" value when present
        if (response.has("ari")) {
            try {
                final String rate = response.getString("ari");
                if (rate != null)
                    logger.report(1226, rate);
            } catch (JSONException ex) {
                logger.report(1071, ex.toString());
                return null;
            }
        }
        // Apply the new configuration if any was found
        if (response.has("cj")) {
            try {
                final String cfg = response.getString("cj");
                if (cfg != null) {
                    logger.report(1074, "" + cfg.length() + " bytes");
                    // Update the configuration if it is accepted
                    final String devKey = deviceInfo.getDeviceId();
                    // The stored configuration and ping setting change only when the new
                    // configuration is accepted.
                    if (settings.updateConfig(cfg, devKey, true)) {
                        logger.report(1100, settings.getVersionString());
                        // Update the configuration storage
                        deviceInfo.storeDynamicConfig(cfg);
                        transport.setPingEnabled(settings.isPing());
                    }
                }
            } catch (JSONException ex) {
                logger.report(1071, ex.toString());
                return null;
            }
        }
        // Handle the "cl" value when present
        if (response.has("cl")) {
            try {
                final String branch = response.getString("cl");
                if (branch != null) {
                    logger.report(1075);
                    // The "cl" value is only a lookup key; the cached signature it selects becomes
                    // the stored token.
                    final String tok = requests.getCachedSignature(branch);
                    if (tok == null)
                        logger.report(1077);
                    else {
                        configStore.setToken(tok);
                        logger.report(1112, tok);
                    }
                }
            } catch (JSONException ex) {
                logger.report(1076, ex.toString());
                return null;
            }
        }
        // Apply the "of" value when present
        if (response.has("of")) {
            try {
                final String digest = response.getString("of");
                if (digest != null) {
                    logger.report(1132, digest);
                    requests.updateSettings(digest);
                }
            } catch (JSONException ex) {
                logger.report(1131, ex.toString());
                return null;
            }
        }
        // Store the "pip" value when present
        if (response.has("pip")) {
            try {
                final String binder = response.getString("pip");
                if (binder != null) {
                    logger.report(1209);
                    configStore.setUserProperty(binder);
                }
            } catch (JSONException ex) {
                logger.report(1208, ex.toString());
                return null;
            }
        }
        // Store the "dst" value when present
        if (response.has("dst")) {
            try {
                final String secure = response.getString("dst");
                if (secure != null) {
                    logger.report(1175);
                    deviceInfo.storeDst(secure);
                }
            } catch (JSONException ex) {
                logger.report(1174, ex.toString());
                return null;
            }
        }
        // Probe the "pu" URL when present
        if (response.has("pu")) {
            URL base = null;
            boolean shouldPing = false;
            try {
                final String src = response.getString("pu");
                // A leading '?' requests a ping
                if (src.charAt(0) == '?') {
                    shouldPing = true;
                    base = new URL(src.substring(1));
                } else {
                    base = new URL(src);
                }
            } catch (JSONException ex) {
                logger.report(1147, ex.toString());
                return null;
            } catch (MalformedURLException ex) {
                // A malformed URL is reported but is not fatal; the rest of the response is still
                // applied.
                logger.report(1148, ex.toString());
            }
            if (base != null) {
                logger.report(1149, base.toString());
                if (shouldPing)
                    logger.report(1150);
                final String file = transport.probeHost(base, shouldPing);
                // Store the probe result
                configStore.setPinKey(file);
                if (file == null)
                    logger.report(1151);
            }
        }
        // Apply the "fv" level when present
        if (response.has("fv")) {
            try {
                final String text = response.getString("fv");
                if (text != null) {
                    int num = 0;
                    try {
                        num = Integer.parseInt(text);
                    } catch (NumberFormatException ex) {
                        logger.report(1140, ex.toString());
                        return null;
                    }
                    // A level of zero is ignored and leaves the current required level in place.
                    if (num != 0) {
                        logger.report(1141, text);
                        settings.setRequiredLevel(num);
                    }
                }
            } catch (JSONException ex) {
                logger.report(1139, ex.toString());
                return null;
            }
        }
        // Store the "nt" value with its lifetime in seconds
        if (response.has("nt") && response.has("nl")) {
            try {
                final String nt = response.getString("nt");
                final String nl = response.getString("nl");
                if ((nt != null) && (nl != null)) {
                    int num = 0;
                    try {
                        num = Integer.parseInt(nl);
                    } catch (NumberFormatException ex) {
                        logger.report(1073, ex.toString());
                        return null;
                    }
                    // A zero lifetime ignores the value; for example, nl "300" stores the token
                    // with a 300000 ms lifetime.
                    if (num != 0) {
                        long time = deviceInfo.getCurrentTimeMillis();
                        // Seconds times 1000 is int arithmetic and overflows above 2147483
                        // seconds.
                        configStore.setTokenState(time, num * 1000, nt);
                        logger.report(1080, "" + num + "s");
                    }
                }
            } catch (JSONException ex) {
                logger.report(1072, ex.toString());
                return null;
            }
        }
        // Apply the "at" value with its lifetime in seconds
        if (response.has("at") && response.has("al")) {
            try {
                final String rawAt = response.getString("at");
                final String rawAl = response.getString("al");
                if ((rawAt != null) && (rawAl != null)) {
                    int num = 0;
                    try {
                        num = Integer.parseInt(rawAl);
                    } catch (NumberFormatException ex) {
                        logger.report(1084, ex.toString());
                        return null;
                    }
                    if (num != 0) {
                        // Reject an invalid value
                        if (!requests.isValidConfig(rawAt)) {
                            logger.report(1085);
                            return null;
                        }
                        long time = deviceInfo.getCurrentTimeMillis();
                        int msec = num * 1000;
                        configStore.setExpiryWindow(time, msec);
                        logger.report(1081, "" + num + "s");
                    }
                }
            } catch (JSONException ex) {
                logger.report(1083, ex.toString());
                return null;
            }
        }
        // Check the "msk" value when present
        if (response.has("msk")) {
            try {
                final String mk = response.getString("msk");
                if (mk != null) {
                    if (requests.checkCertificate(mk))
                        logger.report(1155);
                    else logger.report(1156);
                }
            } catch (JSONException ex) {
                logger.report(1154, ex.toString());
                return null;
            }
        }
        // Store the "th" value when present
        if (response.has("th")) {
            try {
                String attestation = response.getString("th");
                if (attestation != null) {
                    logger.report(1212);
                    configStore.setSignature(attestation);
                }
            } catch (JSONException ex) {
                logger.report(1213, ex.toString());
                return null;
            }
        }
        // Check the "dek" value when present
        if (response.has("dek")) {
            try {
                String attestation = response.getString("dek");
                if (attestation != null) {
                    if (requests.validateInstall(attestation))
                        logger.report(1184);
                    else logger.report(1185);
                }
            } catch (JSONException ex) {
                logger.report(1183, ex.toString());
                return null;
            }
        }
        // Check the "pss" value when present
        if (response.has("pss")) {
            try {
                String thd = response.getString("pss");
                if (thd != null) {
                    if (requests.isPinValid(thd))
                        logger.report(1187);
                    else logger.report(1188);
                }
            } catch (JSONException ex) {
                logger.report(1186, ex.toString());
                return null;
            }
        }

        // Reset the token value
        configStore.setTokenValue(null);
        // Store the "arc" value when present
        if (response.has("arc")) {
            try {
                final String content = response.getString("arc");
                if (content != null) {
                    configStore.setTokenValue(content);
                    logger.report(1153, content);
                }
            } catch (JSONException ex) {
                logger.report(1152, ex.toString());
                return null;
            }
        }

        // Reset the status message
        configStore.setStatusMessage(null);
        // Store the "rr" value when present
        if (response.has("rr")) {
            try {
                final String ctr = response.getString("rr");
                if (ctr != null) {
                    configStore.setStatusMessage(ctr);
                    logger.report(1182, ctr);
                }
            } catch (JSONException ex) {
                logger.report(1181, ex.toString());
                return null;
            }
        }

        // Store the "ft" map with its lifetime in seconds
        if (response.has("ft") && response.has("fl")) {
            try {
                final JSONObject hashes = response.getJSONObject("ft");
                final String refresh = response.getString("fl");
                if ((hashes != null) && (refresh != null)) {
                    int interval = 0;
                    try {
                        interval = Integer.parseInt(refresh);
                    } catch (NumberFormatException ex) {
                        logger.report(1087, ex.toString());
                        return null;
                    }
                    // A zero interval ignores the map; for example, fl "60" stores the pins with a
                    // 60000 ms lifetime.
                    if (interval != 0) {
                        long time = deviceInfo.getCurrentTimeMillis();
                        Map<String, String> pins = jsonToMap(hashes);
                        // A pin map with a non-string value fails the whole response.
                        if (pins == null)
                            return null;
                        int msec = interval * 1000;
                        configStore.setExpiryWithPins(time, msec, pins);
                        logger.report(1082, "" + interval + "s");
                    }
                }
            } catch (JSONException ex) {
                logger.report(1086, ex.toString());
                return null;
            }
        }
        // Detect a new calibration version
        String version = "";
        if (response.has("cv")) {
            logger.report(1078);
            try {
                version = response.getString("cv");
            } catch (JSONException ex) {
                logger.report(1079, ex.toString());
                return null;
            }
        }
        return version;
    }

    /**
     * Selects the first request state
     *
     * @param mode - the fetch mode
     * @return the first state
     */
    private RequestExecutor.NetworkRequestType nextStep(FetchMode mode) {
        // Determine if the operation should only fetch a configuration
        if (mode == FetchMode.ConfigOnly)
            return RequestExecutor.NetworkRequestType.NR_CONFIG;

        RequestExecutor executor = settings.getNetworkRules(false);
        // Determine if a preconnect is required on a resume
        if (mode == FetchMode.Resume) {
            if (executor.hasRoute(RequestExecutor.NetworkRequestType.NR_PRECONNECT))
                return RequestExecutor.NetworkRequestType.NR_PRECONNECT;

            // Determine if there is an attestation to resume
            if (executor.hasRoute(RequestExecutor.NetworkRequestType.NR_RESUME))
                return RequestExecutor.NetworkRequestType.NR_RESUME;

            // A resume with neither a preconnect nor a resume route ends at once with no network
            // request.
            return RequestExecutor.NetworkRequestType.NR_FAIL;
        }

        // Check if the token has expired
        if (deviceInfo.getCurrentTimeMillis() >= configStore.getLastFetchTime())
            return RequestExecutor.NetworkRequestType.NR_REFRESH;
        // Verify that there is some token in storage
        final String token = configStore.getToken();
        // Without a stored token nothing can be reattested, so a refresh is needed.
        if (token == null)
            return RequestExecutor.NetworkRequestType.NR_REFRESH;

        // Check if re-connects are permitted
        if (!executor.hasRoute(RequestExecutor.NetworkRequestType.NR_RECONNECT) || settings.isNoReconnect())
            return RequestExecutor.NetworkRequestType.NR_ATTEST;

        return RequestExecutor.NetworkRequestType.NR_RECONNECT;
    }

    /**
     * The next request state
     * @param prev the previous request state
     * @param response is the parsed JSON response data
     * @return the next request state
     */
    private RequestExecutor.NetworkRequestType nextState(RequestExecutor.NetworkRequestType prev, JSONObject response) {
        switch (prev) {
            case NR_CONFIG: {
                // Update the metrics
                analytics.increment("net-config");

                if (response == null)
                    return RequestExecutor.NetworkRequestType.NR_PASS;

                // A calibration version takes priority over a new token in every state that checks
                // both.
                if (response.has("cv"))
                    return RequestExecutor.NetworkRequestType.NR_CALIBRATE;
                if (response.has("nt"))
                    return RequestExecutor.NetworkRequestType.NR_PASS;

                return RequestExecutor.NetworkRequestType.NR_REPORT;
            }
            case NR_REFRESH: {
                // Update the metrics
                analytics.increment("net-refresh");

                // Perform a failover attestation on failure
                if (response == null)
                    return RequestExecutor.NetworkRequestType.NR_FAILOVER;
                // Check if a calibration should be constructed
                if (response.has("cv"))
                    return RequestExecutor.NetworkRequestType.NR_CALIBRATE;
                // An attestation follows a refresh only when the reply carried a new token and a
                // stored token exists.
                if (response.has("nt") && configStore.getToken() != null)
                    return RequestExecutor.NetworkRequestType.NR_ATTEST;

                return RequestExecutor.NetworkRequestType.NR_FAILOVER;
            }
            case NR_CALIBRATE: {
                // Update the metrics
                analytics.increment("net-calibrate");

                if (response == null)
                    return RequestExecutor.NetworkRequestType.NR_FAILOVER;
                if (response.has("nt"))
                    return RequestExecutor.NetworkRequestType.NR_REATTEST;

                return RequestExecutor.NetworkRequestType.NR_FAILOVER;
            }
            case NR_ATTEST: {
                // Update the metrics
                analytics.increment("net-attest");

                if (response == null)
                    return RequestExecutor.NetworkRequestType.NR_FAILOVER;
                if (response.has("cv"))
                    return RequestExecutor.NetworkRequestType.NR_CALIBRATE;
                if (response.has("cl"))
                    return RequestExecutor.NetworkRequestType.NR_REATTEST;
                if (response.has("at"))
                    return RequestExecutor.NetworkRequestType.NR_PASS;

                return RequestExecutor.NetworkRequestType.NR_FAILOVER;
            }
            case NR_REATTEST: {
                // Update the metrics
                analytics.increment("net-reattest");

                if (response == null)
                    return RequestExecutor.NetworkRequestType.NR_FAILOVER;
                if (response.has("at"))
                    return RequestExecutor.NetworkRequestType.NR_PASS;

                return RequestExecutor.NetworkRequestType.NR_FAILOVER;
            }
            case NR_FAILOVER: {
                // Update the metrics
                analytics.increment("net-failover");

                // A failover passes only when the reply carries the "ft" pin map; anything else
                // goes on to a report.
                if (response == null || !response.has("ft"))
                    return RequestExecutor.NetworkRequestType.NR_REPORT;

                return RequestExecutor.NetworkRequestType.NR_PASS;
            }
            case NR_REPORT: {
                // Update the metrics
                analytics.increment("net-report");

                // A report that got no reply is logged locally; the fetch fails either way.
                if (response == null) {
                    deviceInfo.logError(requests.getInstallId());
                }

                return RequestExecutor.NetworkRequestType.NR_FAIL;
            }
            case NR_PRECONNECT: {
                // Update the metrics
                analytics.increment("net-preconnect");

                // A preconnect always moves to resume whatever its reply.
                return RequestExecutor.NetworkRequestType.NR_RESUME;
            }
            case NR_RESUME: {
                // Update the metrics
                analytics.increment("net-resume");

                if (response != null && response.has("cv"))
                    return RequestExecutor.NetworkRequestType.NR_CALIBRATE;

                // A resume with no reply still passes, so the fetch succeeds with the stored
                // state.
                return RequestExecutor.NetworkRequestType.NR_PASS;
            }
            case NR_RECONNECT: {
                // Update the metrics
                analytics.increment("net-reconnect");

                return RequestExecutor.NetworkRequestType.NR_ATTEST;
            }
        }
        // Terminal or unknown states end in failure.
        return RequestExecutor.NetworkRequestType.NR_FAIL;
    }

    /**
     * Fetches the result from a service request
     * @param mode indicates the nature of the operation to perform
     * @param hostname is the hostname used for a measurement
     * @return the result from the service request
     */
    private TokenFetchResult fetchToken(FetchMode mode, String hostname) {
        // Nothing to fetch when only waiting
        if (mode == FetchMode.WaitOnly)
            return new TokenFetchResult(Approov.TokenFetchStatus.SUCCESS, null);

        // Determine the network state
        boolean avail;
        try {
            avail = deviceInfo.isNetworkAvailable();
        } catch (SecurityException ex) {
            logger.report(1113, ex.toString());
            return new TokenFetchResult(Approov.TokenFetchStatus.NO_NETWORK_PERMISSION, null);
        }

        // Wait out any remaining minimum interval since the last request
        long time = deviceInfo.getCurrentTimeMillis();
        // Elapsed time since the stored expiry is compared with the stored minimum interval; for
        // example, with an interval of 5000 ms and 1200 ms elapsed, the thread sleeps 3800 ms
        // before any request.
        time -= configStore.getExpiry();
        long delay = configStore.getMinRequestInterval();
        if (time < delay) {
            delay = delay - time;
            logger.report(1062, "" + delay + "ms");
            try {
                // An interrupt here cuts the wait short; the restored flag then ends the request
                // loop at once and yields POOR_NETWORK.
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                // Restore the interrupt flag
                Thread.currentThread().interrupt();
                logger.report(1063, ex.toString());
            }
        }

        // Record the last ping time
        int count = transport.getLastPingTime();
        if (count != 0)
            networkMonitor.record("ping", count);

        // The parsed response of the latest request
        JSONObject response = null;

        // Run the configuration update on the network
        byte[] secret = null;
        boolean mitm = false;
        String version = null;
        FailureFlag failure = new FailureFlag();
        // Step through the request states until a final state is reached
        RequestExecutor.NetworkRequestType what;
        // The loop ends on NR_PASS, NR_FAIL or an interrupt from the backstop timeout; each pass
        // resets response, so nextState sees only the latest request's parsed reply, or null when
        // it was skipped, failed or rejected.
        for (what = nextStep(mode); what != RequestExecutor.NetworkRequestType.NR_FAIL
                && what != RequestExecutor.NetworkRequestType.NR_PASS
                && !Thread.currentThread().isInterrupted(); what = nextState(what, response)) {
            // Attestation states clear any stored resumption token
            boolean setup = what == RequestExecutor.NetworkRequestType.NR_ATTEST || what == RequestExecutor.NetworkRequestType.NR_REATTEST
                    || what == RequestExecutor.NetworkRequestType.NR_RESUME;
            if (setup)
                deviceInfo.clearResumptionToken();

            boolean conn = setup || what == RequestExecutor.NetworkRequestType.NR_PRECONNECT || what == RequestExecutor.NetworkRequestType.NR_RECONNECT;
            response = null;
            // Skip connecting states when unversioned
            if (conn && settings.isUnversioned()) {
                logger.report(1170);
                continue;
            }
            // Reinitialise the attestation services when required
            if (setup && settings.isNoScanInstalledApps()) {
                requests.initialise();
                logger.report(1229);
            }

            // Determine the request parameters
            AttestationServices.FetchRequest req = buildRequest(what, version);
            if (req == null || req.name == null) {
                logger.report(1108);
                // A skipped request leaves response null, so the next state is chosen as if the
                // request had failed.
                continue;
            }
            // Apply the request interval and monitoring flag
            if (setup) {
                // The interval set here is the minimum wait applied before the next fetch.
                configStore.setMinRequestInterval(req.attempts);
                logger.report(1121, "" + req.attempts + "ms");
                deviceInfo.setNetworkMonitoring(req.enabled);
                if (req.enabled)
                    logger.report(1122);
            }
            // Include Approov headers for the request
            Map<String, String> headers = buildHeaders(req.name, request.getCustomJwt(), what);
            // Sign the measurement
            if (mode == FetchMode.Measurement && (setup || what == RequestExecutor.NetworkRequestType.NR_FAILOVER))
                secret = signMeasurement(hostname, headers, what == RequestExecutor.NetworkRequestType.NR_FAILOVER);

            // Report requests use the alternative network rules
            RequestExecutor executor = settings.getNetworkRules(false);
            // Report requests use the alternative rules so a failure report can go out even when
            // the normal route has failed.
            if (what == RequestExecutor.NetworkRequestType.NR_REPORT)
                executor = settings.getNetworkRules(true);
            NetworkTransport.TransportResponse res = null;
            try {
                // Perform the request operation from the network layer
                res = executor.execute(what, settings.getApproovPins(), conn, req.bytes, headers, failure, !avail);
            } catch (SecurityException ex) {
                logger.report(1113, ex.toString());
                return new TokenFetchResult(Approov.TokenFetchStatus.NO_NETWORK_PERMISSION, null);
            } catch (NoClassDefFoundError ex) {
                // Fail immediately when there is a missing dependency
                logger.report(1130, ex.toString());
                return new TokenFetchResult(Approov.TokenFetchStatus.MISSING_LIB_DEPENDENCY, null);
            }
            // A null response with the network up falls through; the failure flag or the
            // server-failure status then decides the outcome after the loop.
            if (res == null) {
                // Without a response and without a network, report no network
                if (!avail) {
                    logger.report(1134);
                    analytics.increment("result-no-network");
                    return new TokenFetchResult(Approov.TokenFetchStatus.NO_NETWORK, null);
                }
            } else {
                // Determine if the failure is from a trust verification failure
                if (res.pinningFailed)
                    mitm = true;
                else {
                    // Reset metrics after an attestation request
                    if (setup) {
                        // Counts, measurements and install attributes are cleared only once an
                        // attestation request reached the server, so nothing is lost when it
                        // fails.
                        analytics.reset();
                        networkMonitor.reset();
                        configStore.applyInstallAttrs(null);
                    }
                    // Parse the response from the Approov cloud as a JSON object
                    response = null;
                    try {
                        response = new JSONObject(res.body);
                    } catch (JSONException ex) {
                        // Set to null on JSON parse error
                        response = null;
                        logger.report(1070, ex.toString());
                    }
                    if (response != null) {
                        // Apply the response and keep the calibration version
                        version = applyResponseConfig(response);
                        // A null from applyResponseConfig means some field failed to parse, so the
                        // response is treated as absent and the state machine takes its failure
                        // branch.
                        if (version == null)
                            response = null;
                    }
                    // Refresh the resumption token after a successful attestation
                    if (setup && response != null) {
                        // A resumption token is stored only after a full attestation or
                        // reattestation, never after a resume, and only when a resume route exists
                        // and resumption is allowed.
                        boolean standard = executor.hasRoute(RequestExecutor.NetworkRequestType.NR_RESUME) && !settings.isNoResumption()
                                && (what == RequestExecutor.NetworkRequestType.NR_ATTEST || what == RequestExecutor.NetworkRequestType.NR_REATTEST);
                        if (standard)
                            refreshResumptionToken();
                    }
                }
            }
        }

        // Perform the cleanup operation
        transport.resetConnections();

        // Handle unsuccessful results
        if (Thread.currentThread().isInterrupted()) {
            logger.report(1109);
            analytics.increment("backstop-timeout");
            analytics.increment("result-poor-network");
            return new TokenFetchResult(Approov.TokenFetchStatus.POOR_NETWORK, null);
        }
        // The signed key bytes are returned only on success; every failure result carries null.
        if (what == RequestExecutor.NetworkRequestType.NR_PASS) {
            // We successfully completed the operation
            logger.report(1135);
            analytics.increment("result-success");
            return new TokenFetchResult(Approov.TokenFetchStatus.SUCCESS, secret);
        }
        // Handle the case where a Man-in-the-Middle attack was detected
        if (mitm) {
            logger.report(1137);
            analytics.increment("result-mitm-detected");
            return new TokenFetchResult(Approov.TokenFetchStatus.MITM_DETECTED, null);
        }
        // Process network failures
        if (failure.isFailed()) {
            logger.report(1136);
            analytics.increment("result-poor-network");
            return new TokenFetchResult(Approov.TokenFetchStatus.POOR_NETWORK, null);
        }
        // Otherwise consider the server has failed us
        logger.report(1138);
        analytics.increment("result-no-approov");
        return new TokenFetchResult(Approov.TokenFetchStatus.NO_APPROOV_SERVICE, null);
    }

    /**
     * Construct a URI from the given string
     *
     * @param url - the URL
     * @return a URI instance or <code>null</code> on failure
     */
    private URI parseUri(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        }
        catch (URISyntaxException ex) {
            logger.report(1048);
            return uri;
        }

        // Add a missing scheme and reject insecure URIs
        String proto = null;
        try {
            proto = uri.getScheme();
            if (proto == null) {
                // A scheme-less string is tried again with https; if that fails too, the first
                // parse without a scheme is returned.
                url = "https://" + url;
                uri = new URI(url);
            } else if (!proto.equals("https")) {
                logger.report(1049);
                uri = null;
            }
        } catch (URISyntaxException ex) {
            // The originally parsed URI is kept
            logger.report(1048);
        }

        return uri;
    }

    /**
     * Reports the attestation event
     * @param what is the reason for the attestation
     */
    private void reportAttestationEvent(String what) {
        // Update the metrics
        switch (what) {
            case "expiry": analytics.increment("att-expiry"); break;
            case "data-hash-change": analytics.increment("att-data-hash-change"); break;
            case "review-fail": analytics.increment("att-review-fail"); break;
            case "custom-jwt": analytics.increment("att-custom-jwt"); break;
            case "user-error-report": analytics.increment("att-user-error-report"); break;
            case "measurement": analytics.increment("att-measurement"); break;
            case "new-install-attrs": analytics.increment("att-new-install-attrs"); break;
            case "ip-change": analytics.increment("att-ip-change"); break;
            case "launch": analytics.increment("att-launch"); break;
        }
    }

    /**
     * Result from resolving a token
     */
    public class TokenResult {
        String token;
        String header;
        Approov.TokenFetchStatus status;

        /**
         * Constructor
         *
         * @param token - the token
         * @param status - the operation status
         */
        TokenResult(String token, Approov.TokenFetchStatus status) {
            this.token = token;
            this.header = null;
            this.status = status;
        }

        /**
         * Constructor
         *
         * @param token - the token
         * @param header - the Base64 encoded key data
         * @param status - the operation status
         */
        TokenResult(String token, String header, Approov.TokenFetchStatus status) {
            this.token = token;
            this.header = header;
            this.status = status;
        }
    }

    /**
     * Resolves the token to send for a URL
     *
     * @param hostname - the hostname of the request
     * @param file - the path of the request
     * @param shouldDevice - whether to report the outcome
     * @return the TokenResult with the token and operation status
     */
    private TokenResult resolveUrlToken(String hostname, String file, boolean shouldDevice) {
        final Map<String, String> pinmap = configStore.getPins();
        // There may be a token stored for the hostname
        String token = pinmap.get(hostname);
        byte[] keydata = null;
        if (token == null) {
            // Try to get a payload for this hostname
            AttestationServices.SignedPayload result = requests.createPayload(hostname, file);
            if (result != null) {
                token = result.keyId;
                keydata = result.payload;
            }
        }
        if (token == null) {
            // Try to get the wildcard payload
            AttestationServices.SignedPayload result = requests.createPayload("*", file);
            if (result != null) {
                token = result.keyId;
                keydata = result.payload;
            } else {
                // Fall back to the stored wildcard token
                token = pinmap.get("*");
            }
        }
        if (token == null) {
            if (shouldDevice)
                logger.report(1045, hostname);

            return new TokenResult("", Approov.TokenFetchStatus.UNKNOWN_URL);
        }
        // An empty token marks an unprotected URL
        if (token.equals("")) {
            if (shouldDevice)
                logger.report(1046, hostname);

            return new TokenResult("", Approov.TokenFetchStatus.UNPROTECTED_URL);
        }
        if (shouldDevice)
            logger.report(1047, hostname);

        // Encode the key data when present
        if (keydata != null) {
            String key = Base64Codec.encodeBase64Url(keydata);
            return new TokenResult(token, key, Approov.TokenFetchStatus.SUCCESS);
        }

        return new TokenResult(token, Approov.TokenFetchStatus.SUCCESS);
    }

    /**
     * Resolves the token stored under the "@" key
     *
     * @param shouldDevice - whether to report the outcome
     * @return - the TokenResult with the token and operation status
     */
    private TokenResult resolveApproovHeader(boolean shouldDevice) {
        final Map<String, String> pinmap = configStore.getPins();
        // The stored "@" entry is preferred over a generated payload.
        String service = pinmap.get("@");
        if (service == null) {
            AttestationServices.SignedPayload result = requests.createPayload("@", null);
            if (result != null) {
                service = result.keyId;
            }
        }
        if (service == null) {
            if (shouldDevice)
                logger.report(1191);

            return new TokenResult(null, Approov.TokenFetchStatus.DISABLED);
        }
        // An empty token marks a rejection
        if (service.equals("")) {
            if (shouldDevice)
                logger.report(1192);

            return new TokenResult("", Approov.TokenFetchStatus.REJECTED);
        }
        if (shouldDevice)
            logger.report(1193);

        return new TokenResult(service, Approov.TokenFetchStatus.SUCCESS);
    }

    /**
     * Resolves the secure string to send
     *
     * @param shouldDevice - whether to report the outcome
     * @return - the TokenResult with the token and operation status
     */
    private TokenResult resolveSecureString(boolean shouldDevice) {
        if (!requests.isRefreshNeeded()) {
            if (shouldDevice)
                logger.report(1194, request.getSecureStringKey());

            return new TokenResult(null, Approov.TokenFetchStatus.DISABLED);
        }
        if (requests.isExpired()) {
            if (shouldDevice)
                logger.report(1195, request.getSecureStringKey());

            return new TokenResult(null, Approov.TokenFetchStatus.REJECTED);
        }
        // Handle a request to set the secure string
        if (request.getSecureStringValue() != null) {
            // An empty value removes the secure string
            if (request.getSecureStringValue().isEmpty()) {
                deviceInfo.putSecureString(request.getSecureStringKey(), request.getSecureStringValue());
                logger.report(1210, request.getSecureStringKey());

                return new TokenResult(null, Approov.TokenFetchStatus.UNKNOWN_KEY);
            }
            String str = requests.composeMessage(request.getSecureStringKey(), request.getSecureStringValue());
            if (str == null) {
                logger.report(1201, request.getSecureStringKey());
                return new TokenResult(null, Approov.TokenFetchStatus.INTERNAL_ERROR);
            }
            // Store the composed value and return the original value
            deviceInfo.putSecureString(request.getSecureStringKey(), str);
            logger.report(1196, request.getSecureStringKey());

            return new TokenResult(request.getSecureStringValue(), Approov.TokenFetchStatus.SUCCESS);
        }
        // Retrieve and return the secure string when present
        String secure = deviceInfo.getSecureString(request.getSecureStringKey());
        if (secure != null) {
            // A stored string that cannot be encoded is reported even when shouldDevice is false.
            String val = requests.encodeClaim(request.getSecureStringKey(), secure);
            if (val == null) {
                logger.report(1197, request.getSecureStringKey());
                return new TokenResult(null, Approov.TokenFetchStatus.UNKNOWN_KEY);
            }
            if (shouldDevice)
                logger.report(1198, request.getSecureStringKey());

            return new TokenResult(val, Approov.TokenFetchStatus.SUCCESS);
        }
        // With no stored string, the value comes from the attestation services, and a missing one
        // is UNKNOWN_KEY.
        final String traffic = requests.getDevKey(request.getSecureStringKey());
        if (traffic == null) {
            if (shouldDevice)
                logger.report(1199, request.getSecureStringKey());

            return new TokenResult(null, Approov.TokenFetchStatus.UNKNOWN_KEY);
        }
        if (shouldDevice)
            logger.report(1200, request.getSecureStringKey());

        return new TokenResult(traffic, Approov.TokenFetchStatus.SUCCESS);
    }

    @Override
    public void run() {
        TokenFetchResult fetchResult = null;
        FetchMode update = FetchMode.None;
        Approov.TokenFetchStatus status = Approov.TokenFetchStatus.SUCCESS;
        String file = null;
        String hostname = null;
        boolean shouldConfirm = true;

        // Check if processing is required
        switch (request.getType()) {
        case Config: {
            // These request types skip the deadline check, so they never force or start a token
            // fetch.
            shouldConfirm = false;
            // Only fetch the configuration in the default or custom state
            if (settings.getState() == ApproovConfig.ConfigState.Default || settings.getState() == ApproovConfig.ConfigState.Custom) {
                update = FetchMode.ConfigOnly;
                logger.report(1040);
                analytics.increment("fetches-config");
            } else {
                logger.report(1217);
            }
            break;
        }
        case Resumption: {
            shouldConfirm = false;
            update = FetchMode.Resume;
            logger.report(1234);
            break;
        }
        case ApproovToken: {
            // Check if this is a request to get a traffic token
            final URI uri = parseUri(request.getApproovToken());
            // A URI without a host is rejected, and no network request is made.
            if ( (uri == null) || (uri.getHost() == null) ) {
                status = Approov.TokenFetchStatus.BAD_URL;
                shouldConfirm = false;
                logger.report(1044, request.getApproovToken());
                break;
            }
            hostname = uri.getHost();
            file = uri.getPath();
            // Check for a measurement request
            if (request.getApproovToken().contains("?measurement")) {
                update = FetchMode.Measurement;
                configStore.resetForReason("measurement");
                logger.report(1043);
            }
            break;
        }
        case CustomJWT: {
            // Force a new attestation for the custom JWT
            configStore.resetForReason("custom-jwt");
            logger.report(1203);
            break;
        }
        case TraceMessage: {
            shouldConfirm = false;
            // Pass the message to the attestation services
            requests.setSecret(request.getTraceMessage());
            break;
        }
        case WaitOnly: {
            // Only wait for pending operations
            shouldConfirm = false;
            update = FetchMode.WaitOnly;
            break;
        }
        }
        // Check whether an attestation is needed
        if (shouldConfirm) {
            // Force a new attestation on a network change
            if (deviceInfo.hasNetworkChanged()) {
                configStore.resetForReason("ip-change");
                logger.report(1090);
            }
            // A non-empty pin map counts as custom and turns off the readiness check.
            final boolean isCustom = !configStore.getPins().isEmpty();
            final long now = deviceInfo.getCurrentTimeMillis();
            // A failed readiness check before the deadline forces a new attestation by reason
            // "review-fail".
            if (now <= configStore.getDeadline() && !isCustom && !requests.isReady()) {
                configStore.resetForReason("review-fail");
                logger.report(1041);
            }

            // Fetch a token once the deadline has passed
            if (now > configStore.getDeadline()) {
                if (update == FetchMode.None) {
                    update = FetchMode.Normal;
                }
                logger.report(1042);
                analytics.increment("fetches-token");
                reportAttestationEvent(configStore.getReason());
            }
        }
        // Check if a network request should be made
        byte[] secret = null;
        if (update != FetchMode.None) {
            configStore.incrementRequestCount();
            final FetchMode mode = update;
            final String host = hostname;
            // Run the network I/O on the result handler
            fetchResult = resultHandler.awaitFetch(settings.getBackstopTimeout(), new Callable<TokenFetchResult>() {
                @Override
                public TokenFetchResult call() {
                    return fetchToken(mode, host);
                }
            });
            status = fetchResult.getStatus();
            secret = fetchResult.getTokenBytes();
        } else if (request.getType() == ApproovRequest.PendingAction.ApproovToken && status == Approov.TokenFetchStatus.SUCCESS) {
            // Refresh the resumption token when none is stored
            if (deviceInfo.getResumptionToken() == null && settings.getNetworkRules(false).hasRoute(RequestExecutor.NetworkRequestType.NR_RESUME) && !settings.isNoResumption()) {
                refreshResumptionToken();
            }
        }

        // Set the latest computed traffic token
        String token = "";
        String key = null;
        if (status == Approov.TokenFetchStatus.SUCCESS) {
            // Report the outcome only when a network request was made
            final boolean shouldDevice = update != FetchMode.None;
            switch (request.getType()) {
            case ApproovToken: {
                // Resolve the token for the URL
                final TokenResult result = resolveUrlToken(hostname, file, shouldDevice);
                token = result.token;
                status = result.status;
                break;
            }
            case CustomJWT: {
                // Resolve the token stored under the "@" key
                final TokenResult result = resolveApproovHeader(shouldDevice);
                token = result.token;
                status = result.status;
                break;
            }
            case SecureString: {
                // Check if this is a request to get a secure string
                final TokenResult result = resolveSecureString(shouldDevice);
                // The secure string goes in the key field, not the token field, so the token stays
                // empty.
                key = result.token;
                status = result.status;
                break;
            }
            }
        }

        // Construct the result with the currently computed token
        String arc = configStore.getTokenValue();
        if (arc == null)
            arc = "";
        String rejectionReasons = configStore.getStatusMessage();
        if (rejectionReasons == null)
            rejectionReasons = "";

        final boolean reconfigured = settings.getState() == ApproovConfig.ConfigState.Pending;
        Approov.TokenFetchResult result = null;
        if (status == Approov.TokenFetchStatus.SUCCESS) {
            result = resultHandler.createSuccessResult(token, key, arc, rejectionReasons, reconfigured, settings.isPing(), secret);
        } else if (status == Approov.TokenFetchStatus.NO_APPROOV_SERVICE) {
            // A server failure never sets the ping flag on the result.
            result = resultHandler.createFailureResult(status, arc, rejectionReasons, reconfigured, false);
        } else {
            result = resultHandler.createFailureResult(status, arc, rejectionReasons, reconfigured, settings.isPing());
        }

        // Inform the Approov SDK of the completed request
        resultHandler.deliverResult(result, getCallback());
    }

    enum FetchMode {
        None,
        Normal,
        Measurement,
        ConfigOnly,
        Resume,
        WaitOnly
    }

}
