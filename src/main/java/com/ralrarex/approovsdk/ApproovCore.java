/*
 * Holds the SDK's live state and turns each public call into a direct read or update, or into a
 * fetch job. Construction and reinitialization build the config, platform store, session state,
 * signer, call counter and monitor in a fixed order, apply any dynamic config, reconcile the
 * install key and, when the store is supported, try to resume a stored session. Each fetch wraps a
 * request in a TokenFetcher that shares the same config, session, store and registry, and hands it
 * to the fetch coordinator. The blocking variants wait on a one-count latch until the callback
 * fires. The class also validates proof inputs and computes a measurement HMAC locally.
 */
package com.ralrarex.approovsdk;

import android.app.Activity;
import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

final class ApproovCore {

    private Context context;
    private  String initialConfig;
    private  String secondaryConfig;
    private RequestSigner requestSigner;
    private NetworkMeasurements registry;
    private NetworkTransport networkServices;
    private ApproovConfig config;
    private ErrorReporter logger;
    private AttestationServices attestation;
    private SessionState sessionState;
    private ApproovPlatform tokenStore;
    private EventCounter callTracker;
    private FetchCoordinator fetchFactory;
    private AppMonitor appMonitor;
    /**
     * Request count last seen by getPins; starting at -1 makes the first call log, since the
     * session count starts at 0.
     */
    private int lastPinRevision;
    /**
     * Same role as lastPinRevision, for setDataHash.
     */
    private int lastDataHashRevision;
    /**
     * Set true by ResultCallback once a background fetch reports SUCCESS or UNKNOWN_URL; reset to
     * false on construction and on reinitialization.
     */
    private boolean tokenAvailable;
    /**
     * Parsed only from the constructor's options; reinitialize does not reparse options, so it
     * keeps its constructed value.
     */
    private boolean noInstallKey;

    /**
     * Bridges an asynchronous fetch to a blocking caller: the callback stores the result and
     * releases the latch, and the waiter reads getResult after await returns, which the latch
     * orders after the write.
     */
    private class SyncFetchCallback implements Approov.TokenFetchCallback {
        private CountDownLatch latch;
        private Approov.TokenFetchResult result;

        SyncFetchCallback(CountDownLatch l) {
            latch = l;
            // Preset failure result, so a caller whose wait is interrupted before the callback
            // runs still gets this NO_APPROOV_SERVICE result.
            result = fetchFactory.createFailureResult(Approov.TokenFetchStatus.NO_APPROOV_SERVICE, "", null, false, false);
        }

        @Override
        public void approovCallback(Approov.TokenFetchResult r) {
            result = r;
            // Count down only after storing the result; the other order would let the waiter read
            // the preset instead.
            latch.countDown();
        }

        Approov.TokenFetchResult getResult() {
            return result;
        }
    }

    /**
     * Callback for the background fetch started by loadStoredToken; nothing waits on it, it only
     * records availability and logs the status.
     */
    private class ResultCallback implements Approov.TokenFetchCallback {

        ResultCallback() {}

        @Override
        public void approovCallback(Approov.TokenFetchResult r) {
            // UNKNOWN_URL counts as available along with SUCCESS; any other status leaves
            // tokenAvailable unchanged rather than clearing it.
            if (r.getStatus() == Approov.TokenFetchStatus.SUCCESS || r.getStatus() == Approov.TokenFetchStatus.UNKNOWN_URL) {
                tokenAvailable = true;
            }
            logger.report(1216, r.getStatus().toString());
        }
    }

    /**
     * Null and the empty string both do nothing. "auto" substitutes the copy held by the platform
     * store, and a null copy is skipped. Any other text is merged as given, together with the
     * stored device id. The outcome of updateConfig is only logged.
     */
    private void processConfig(String dynamicConfig) {
        if (dynamicConfig != null && dynamicConfig.equals("")) return;

        String s = dynamicConfig;
        if (dynamicConfig != null && dynamicConfig.equals("auto")) {
            logger.report(1204, config.getAccountId());
            s = tokenStore.getDynamicConfig();
        }

        if (s != null) {
            logger.report(1205, config.getAccountId());
            String did = tokenStore.getDeviceId();
            if (config.updateConfig(s, did, false)) {
                logger.report(1207);
            } else {
                logger.report(1101);
            }
        }
    }

    /**
     * With no-install-key set, a cached key for the account clears the stored dst and resumption
     * token and calls storeToken with the account id. Without the option, a missing cached key
     * clears the same two items and looks up a value for the stored device id, logging it if
     * found. Both callers run this before loadStoredToken, so a cleared resumption token means no
     * resumption that time.
     */
    private void syncInstallKey() {
        if (noInstallKey) {
            if (attestation.isCached(config.getAccountId())) {
                tokenStore.clearDst();
                tokenStore.clearResumptionToken();
                attestation.storeToken(config.getAccountId());
                logger.report(1227, config.getAccountId());
            }
            logger.report(1240);
        } else if (!attestation.isCached(config.getAccountId())) {
            tokenStore.clearDst();
            tokenStore.clearResumptionToken();
            String recoveredDeviceID = attestation.lookupToken(tokenStore.getDeviceId());
            if (recoveredDeviceID != null) {
                logger.report(1221, recoveredDeviceID);
            }
        }
    }

    /**
     * Any of platform, attestationServices and transport may be null, and the Android
     * implementation is then built. Order matters: the registry comes before the default
     * attestation and network services that take it, the logger before the config, and the config
     * before the default platform store, which needs its account id and reinit hash.
     */
    ApproovCore(Context appContext, String configString, String dynamicConfig, String options, ApproovPlatform platform,
                AttestationServices attestationServices, NetworkTransport transport) {
        // A null configString is rejected before any field is assigned.
        if (configString != null) {
            context = appContext;
        } else {
            throw new IllegalArgumentException("Initial configuration cannot be null");
        }

        initialConfig = configString;
        secondaryConfig = dynamicConfig;
        attestation = attestationServices;
        registry = new NetworkMeasurements();
        if (attestation == null) {
            attestation = new AttestationServicesAndroid(context, registry);
        }
        logger = new ErrorReporter(attestation);
        networkServices = transport;
        if (networkServices == null) {
            networkServices = new NetworkServicesAndroid(logger, registry);
        }
        config = new ApproovConfig(logger, configString, options, networkServices);
        tokenStore = platform;
        if (tokenStore == null) {
            tokenStore = new AndroidPlatform(logger, context, config.getAccountId(),
                options, config.getReinitHash());
        }
        noInstallKey = false;
        boolean containsPrestartIsolatedProcessOption = false;
        // options are given as a comma separated list after the "options:" prefix
        if (options != null && options.startsWith("options:")) {
            // For example "options:did:abc,no-install-key" gives "did:abc" and "no-install-key";
            // substring(8) drops the eight-character prefix, and unrecognised elements are
            // ignored.
            String arr[] = options.substring(8).split(",");
            for (String element : arr) {
                if (element.startsWith("did:")) {
                    // Needs tokenStore, which is built above; the value after "did:" is passed
                    // with the reinit hash.
                    tokenStore.setDeviceId(element.substring(4), config.getReinitHash());
                    logger.report(1228, tokenStore.getDeviceId());
                } else if (element.equals("no-install-key")) {
                    noInstallKey = true;
                } else if (element.equals("prestart-isoproc")) {
                    containsPrestartIsolatedProcessOption = true;
                }
            }
        }
        // The dynamic config must be applied before pinging is set and before the components that
        // capture config are built, so that they see the merged settings.
        processConfig(dynamicConfig);
        networkServices.setPingEnabled(config.isPing());
        sessionState = new SessionState(logger);
        requestSigner = new RequestSigner(logger, tokenStore, attestation, config);
        fetchFactory = new FetchCoordinator(logger, config, tokenStore);
        callTracker = new EventCounter(logger);
        appMonitor = new AppMonitor(logger, tokenStore, config, callTracker, registry,
            sessionState, attestation);
        // The monitor is registered once here; reinitialize keeps this same monitor and only
        // reconfigures it.
        attestation.registerListener(appMonitor);
        lastPinRevision = -1;
        lastDataHashRevision = -1;
        syncInstallKey();
        // Prestart runs if either the prestart-isoproc option or the config flag asks for it;
        // reinitialize never prestarts.
        if (containsPrestartIsolatedProcessOption || config.isPrestartIsoProc()) {
            logger.report(1230);
            attestation.prestart();
        }
        tokenStore.logStatus(attestation.getCurrentTimeMillis());
        tokenAvailable = false;
        // Resumption is attempted only when the platform store reports support.
        if (tokenStore.isSupported()) {
            loadStoredToken();
        }
    }

    /**
     * Submits a config-only fetch and blocks until its callback fires. SUCCESS and
     * NO_APPROOV_SERVICE mark the config refreshed. Because the callback's preset result is
     * NO_APPROOV_SERVICE, an interrupted wait also marks it refreshed.
     */
    private void awaitConfigFetch() {
        CountDownLatch l = new CountDownLatch(1);
        SyncFetchCallback callback = new SyncFetchCallback(l);
        ApproovRequest r = new ApproovRequest();
        r.setConfig();
        TokenFetcher fetcher = new TokenFetcher(callback, r, attestation, logger, config,
            sessionState, tokenStore, fetchFactory, callTracker, registry, networkServices);
        fetchFactory.submitFetch(fetcher);
        try {
            l.await();
        } catch (InterruptedException e) {
            // Catching the exception leaves the thread's interrupt status cleared; execution
            // continues with whatever result the callback holds.
            logger.report(1220, e.toString());
        }
        Approov.TokenFetchResult result = callback.getResult();
        Approov.TokenFetchStatus status = result.getStatus();
        if (status == Approov.TokenFetchStatus.SUCCESS
            || status == Approov.TokenFetchStatus.NO_APPROOV_SERVICE) {
            config.markRefreshed();
        }
    }

    /**
     * Compares, with null-safe equality, the strings given to the constructor (which reinitialize
     * does not update) and the unique id of the current config. For example, two null dynamic
     * configs match.
     */
    boolean matchesConfig(String configString, String dynamicConfig, String uniqueId) {
        return Objects.equals(initialConfig, configString)
            && Objects.equals(secondaryConfig, dynamicConfig)
            && Objects.equals(config.getUniqueId(), uniqueId);
    }

    /**
     * Config, session state, signer and call counter become new objects, while registry,
     * fetchFactory, appMonitor, tokenStore and networkServices survive and are reset or
     * reconfigured. All three argument checks run before attestation is reset, so a rejected call
     * changes nothing. Options are not reparsed, so noInstallKey keeps its constructed value.
     */
    void reinitialize(Context appContext, String configString, String dynamicConfig, String comment) {
        if (configString == null) {
            throw new IllegalArgumentException("Initial configuration cannot be null");
        }

        if (comment == null) {
            throw new IllegalArgumentException("Reinitialization comment cannot be null");
        }

        // Compared by reference: the very same Context object must be passed again.
        if (context != appContext) {
            throw new IllegalArgumentException("Application context cannot be changed");
        }

        attestation.resetAttestation();
        // The comment carries the options, as the constructor passes them to the new config.
        config = new ApproovConfig(logger, configString, comment, networkServices);
        // Runs before processConfig, which reads the store's dynamic config and device id.
        tokenStore.configure(config.getAccountId(), comment, config.getReinitHash());
        processConfig(dynamicConfig);
        networkServices.setPingEnabled(config.isPing());
        sessionState = new SessionState(logger);
        requestSigner = new RequestSigner(logger, tokenStore, attestation, config);
        fetchFactory.updateConfig(config, tokenStore);
        callTracker = new EventCounter(logger);
        // The registry is reset before appMonitor is reconfigured with it.
        registry.reset();
        appMonitor.reconfigure(config, callTracker, registry, sessionState);
        // Reset to -1 so the next getPins and setDataHash calls log against the new session, whose
        // request count starts at 0.
        lastPinRevision = -1;
        lastDataHashRevision = -1;
        syncInstallKey();
        tokenStore.logStatus(attestation.getCurrentTimeMillis());
        tokenAvailable = false;
        if (tokenStore.isSupported()) {
            loadStoredToken();
        }
    }

    /**
     * Tries to restore a saved session from the stored resumption token, then starts at most one
     * background fetch. That fetch is a resumption request if restoring worked, or otherwise, only
     * when the config asks for an initial fetch, a token fetch for a default URL. Restoring is
     * skipped when the network rules have no resume route or the config disables resumption.
     */
    void loadStoredToken() {
        logger.report(1215);
        boolean restored = false;
        if (!config.getNetworkRules(false).hasRoute(RequestExecutor.NetworkRequestType.NR_RESUME)) {
            logger.report(1254);
        } else if (config.isNoResumption()) {
            logger.report(1255);
        } else {
            String s = tokenStore.getResumptionToken();
            if (s != null) {
                // Cleared before decoding, so the token is used at most once: a malformed or
                // unparseable one is dropped from the store, not retried later.
                tokenStore.clearResumptionToken();
                byte[] b = Base64Codec.decodeBase64(s);
                // decodeBase64 signals bad input with null; only a non-null parseRecord result
                // counts as restored.
                if (b == null) {
                    logger.report(1236);
                } else {
                    AttestationServices.AttestationRecord record = attestation.parseRecord(b);
                    if (record != null) {
                        // Copies the record's fields into the session; setTokenState with 0 and 0
                        // leaves lastFetchTime at 0.
                        sessionState.setTokenState(0L, 0L, record.installId);
                        sessionState.setDataHash(record.token);
                        sessionState.setUserProperty(record.signature);
                        sessionState.setUserReport(record.deviceId);
                        sessionState.setSecret(record.devKey);
                        sessionState.setSignature(record.dataHash);
                        sessionState.setToken(record.installAttrs);
                        restored = true;
                        logger.report(1235);
                    }
                }
            }
        }
        // restored is true only when a stored record was parsed successfully.
        if (restored || config.isInitFetch()) {
            // This callback only marks tokenAvailable and logs; nothing here waits on the fetch.
            ResultCallback callback = new ResultCallback();
            ApproovRequest r = new ApproovRequest();
            if (restored) {
                r.setResumption();
            } else {
                r.setApproovToken("approov.io");
            }
            TokenFetcher fetcher = new TokenFetcher(callback, r, attestation, logger, config,
                sessionState, tokenStore, fetchFactory, callTracker, registry, networkServices);
            fetchFactory.submitFetch(fetcher);
        }
    }

    /**
     * Waits for a config fetch only while the state is Default or Custom; in any other state the
     * current config string is returned without submitting a fetch.
     */
    String fetchConfig() {
        logger.report(1035);
        callTracker.increment("calls-fetch-config");
        ApproovConfig.ConfigState state = config.getState();
        if (state == ApproovConfig.ConfigState.Default || state == ApproovConfig.ConfigState.Custom) {
            awaitConfigFetch();
        }
        return config.getConfigString();
    }

    /**
     * Unlike fetchConfig, only the Default state triggers a blocking config fetch here. The debug
     * log fires once per change in the session's request count.
     */
    Map<String, List<String>> getPins(String type) {

        int newPinRevision = sessionState.getRequestCount();
        if (newPinRevision != lastPinRevision) {
            logger.report(1034);
            lastPinRevision = newPinRevision;
        }

        callTracker.increment("calls-get-pins");
        if (config.getState() == ApproovConfig.ConfigState.Default) {
            awaitConfigFetch();
        }

        return config.getPinsByType(type);
    }

    /**
     * Returns right after submitting; the result reaches the caller through its own callback,
     * which is handed to the fetcher.
     */
    void fetchTokenAsync(Approov.TokenFetchCallback callback, String urlString) {
        logger.report(1033);
        callTracker.increment("calls-fetch-async");
        ApproovRequest request = new ApproovRequest();
        request.setApproovToken(urlString);
        TokenFetcher fetcher = new TokenFetcher(callback, request, attestation, logger,
            config, sessionState, tokenStore, fetchFactory, callTracker, registry, networkServices);
        fetchFactory.submitFetch(fetcher);
    }

    /**
     * Blocking form of fetchTokenAsync; if the wait is interrupted before the callback runs, the
     * preset NO_APPROOV_SERVICE result is returned.
     */
    Approov.TokenFetchResult fetchTokenSync(String urlString) {

        logger.report(1032);
        callTracker.increment("calls-fetch-sync");
        CountDownLatch l = new CountDownLatch(1);
        SyncFetchCallback callback = new SyncFetchCallback(l);
        ApproovRequest request = new ApproovRequest();
        request.setApproovToken(urlString);
        TokenFetcher fetcher = new TokenFetcher(callback, request, attestation, logger, config,
                sessionState, tokenStore, fetchFactory, callTracker, registry, networkServices);
        fetchFactory.submitFetch(fetcher);
        try {
            l.await();
        } catch (InterruptedException e) {
            logger.report(1036, e.toString());
        }
        return callback.getResult();
    }

    /**
     * The payload is validated before the call is logged or counted, so rejected payloads leave no
     * counter trace. A null payload fails with NullPointerException at the length check.
     */
    void fetchCustomJwtAsync(Approov.TokenFetchCallback callback, String payload) {

        // The limit counts UTF-16 chars: 8192 is accepted, 8193 is rejected.
        if (payload.length() > 8192) {
            logger.report(1202);
            throw new IllegalArgumentException("Approov custom JWT payload too big");
        }

        // Let's check we have got JSON
        try {
            // JSONObject's constructor accepts only a JSON object, so an array such as [1] or a
            // bare number is rejected too.
            new JSONObject(payload);
        } catch (JSONException e) {
            logger.report(1189, e.toString());
            throw new IllegalArgumentException("Approov custom JWT payload is not JSON");
        }

        logger.report(1178);
        callTracker.increment("calls-fetch-custom-jwt-async");
        ApproovRequest request = new ApproovRequest();
        request.setCustomJwt(payload);
        TokenFetcher fetcher = new TokenFetcher(callback, request, attestation, logger,
            config, sessionState, tokenStore, fetchFactory, callTracker, registry, networkServices);
        fetchFactory.submitFetch(fetcher);
    }

    /**
     * Same payload checks as the async form, then blocks like fetchTokenSync.
     */
    Approov.TokenFetchResult fetchCustomJwtSync(String payload) {

        if (payload.length() > 8192) {
            logger.report(1202);
            throw new IllegalArgumentException("Approov custom JWT payload too big");
        }

        // Let's check we have got JSON
        try {
            new JSONObject(payload);
        } catch (JSONException e) {
            logger.report(1189, e.toString());
            throw new IllegalArgumentException("Approov custom JWT payload is not JSON");
        }

        logger.report(1177);
        callTracker.increment("calls-fetch-custom-jwt-sync");
        CountDownLatch l = new CountDownLatch(1);
        SyncFetchCallback callback = new SyncFetchCallback(l);
        ApproovRequest request = new ApproovRequest();
        request.setCustomJwt(payload);
        TokenFetcher fetcher = new TokenFetcher(callback, request, attestation, logger, config,
            sessionState, tokenStore, fetchFactory, callTracker, registry, networkServices);
        fetchFactory.submitFetch(fetcher);
        try {
            l.await();
        } catch (InterruptedException e) {
            logger.report(1036, e.toString());
        }
        return callback.getResult();
    }

    /**
     * Only the key is checked, and its length must be 1 to 64: "" or a 65-char key throws, and a
     * null key throws NullPointerException. The value goes into the request unchecked.
     */
    void fetchSecureStringAsync(Approov.TokenFetchCallback callback, String key, String value) {

        if (key.length() == 0 || key.length() > 64) {
            logger.report(1190);
            throw new IllegalArgumentException("Approov secure string key is invalid");
        }

        logger.report(1180);
        callTracker.increment("calls-fetch-sec-string-async");
        ApproovRequest request = new ApproovRequest();
        request.setSecureString(key, value);
        TokenFetcher fetcher = new TokenFetcher(callback, request, attestation, logger,
            config, sessionState, tokenStore, fetchFactory, callTracker, registry, networkServices);
        fetchFactory.submitFetch(fetcher);
    }

    /**
     * Same key rule as the async form, then blocks like fetchTokenSync.
     */
    Approov.TokenFetchResult fetchSecureStringSync(String key, String value) {

        if (key.length() == 0 || key.length() > 64) {
            logger.report(1190);
            throw new IllegalArgumentException("Approov secure string key is invalid");
        }

        logger.report(1179);
        callTracker.increment("calls-fetch-sec-string-sync");
        CountDownLatch l = new CountDownLatch(1);
        SyncFetchCallback callback = new SyncFetchCallback(l);
        ApproovRequest request = new ApproovRequest();
        request.setSecureString(key, value);
        TokenFetcher fetcher = new TokenFetcher(callback, request, attestation, logger, config,
            sessionState, tokenStore, fetchFactory, callTracker, registry, networkServices);
        fetchFactory.submitFetch(fetcher);
        try {
            l.await();
        } catch (InterruptedException e) {
            logger.report(1036, e.toString());
        }
        return callback.getResult();
    }

    @Deprecated
    void bindActivity(Activity activity) {
        appMonitor.trackInitActivity(activity);
    }

    AccessibilityTracker getConfigSnapshot() {
        return appMonitor.getAccessibilityCounter();
    }

    /**
     * A value starting with '#' is sent as a trace message through a fetch that is submitted but
     * not awaited, and it is neither counted nor stored. Any other value, null included, goes to
     * setUserReport, where "$error" zeroes the deadline instead of being stored.
     */
    void setUserProperty(String value) {
        if (value != null && value.length() != 0 && value.charAt(0) == '#') {
            CountDownLatch l = new CountDownLatch(1);
            SyncFetchCallback callback = new SyncFetchCallback(l);
            ApproovRequest r = new ApproovRequest();
            r.setTraceMessage(value);
            TokenFetcher fetcher = new TokenFetcher(callback, r, attestation, logger, config,
                sessionState, tokenStore, fetchFactory, callTracker, registry, networkServices);
            fetchFactory.submitFetch(fetcher);
        } else {
            logger.report(1158);
            callTracker.increment("calls-set-user-property");
            sessionState.setUserReport(value);
        }
    }

    /**
     * Stored as the session's secret, the same field that loadStoredToken fills from a restored
     * record.
     */
    void setDevKey(String value) {
        logger.report(1211);
        callTracker.increment("calls-set-dev-key");
        sessionState.setSecret(value);
    }

    /**
     * The raw value is hashed by updateDataHash, which zeroes the deadline only when the hash
     * differs from the stored one.
     */
    void setDataHash(String hash) {
        int newDataHashRevision = sessionState.getRequestCount();
        if (newDataHashRevision != lastDataHashRevision) {
            logger.report(1029);
            lastDataHashRevision = newDataHashRevision;
        }
        callTracker.increment("calls-set-data-hash");
        sessionState.updateDataHash(hash);
    }

    /**
     * Up to 2048 chars are accepted and 2049 throws before anything is logged; a null value throws
     * NullPointerException at the length check.
     */
    void setInstallAttrs(String newInstallAttrs) {
        if (newInstallAttrs.length() > 2048) {
            throw new IllegalArgumentException("setInstallAttrsInToken token too long");
        }
        logger.report(1222);
        callTracker.increment("calls-set-install-attrs");
        sessionState.applyInstallAttrs(newInstallAttrs);
    }

    /**
     * Logs and counts before validating, so rejected calls are still counted. measurementConfig is
     * checked first, so when both arguments are null the message names it. The nonce must be
     * exactly 16 bytes.
     */
    byte[] getIntegrityProof(byte[] nonce, byte[] measurementConfig) {
        logger.report(1030);
        callTracker.increment("calls-integrity-proof");
        if (measurementConfig == null) {
            throw new IllegalArgumentException("MeasurementConfig cannot be null");
        }
        if (nonce == null) {
            throw new IllegalArgumentException("Nonce cannot be null");
        }
        if (nonce.length != 16) {
            throw new IllegalArgumentException("Nonce must be 16 bytes (128-bits) in length");
        }

        byte[] returned = requestSigner.signRequestWithClaims(nonce, measurementConfig);
        // A null from the signer becomes an IllegalArgumentException rather than being returned.
        if (returned == null) {
            throw new IllegalArgumentException("Unable to compute integrity measurement proof, config may be corrupted");
        }
        return returned;
    }

    /**
     * Same checks and error handling as getIntegrityProof, but signs through signRequest instead
     * of signRequestWithClaims.
     */
    byte[] getDeviceProof(byte[] nonce, byte[] measurementConfig) {
        logger.report(1031);
        callTracker.increment("calls-device-proof");
        if (measurementConfig == null) {
            throw new IllegalArgumentException("MeasurementConfig cannot be null");
        }
        if (nonce == null) {
            throw new IllegalArgumentException("Nonce cannot be null");
        }
        if (nonce.length != 16) {
            throw new IllegalArgumentException("Nonce must be 16 bytes (128-bits) in length");
        }

        byte[] returned = requestSigner.signRequest(nonce, measurementConfig);
        if (returned == null) {
            throw new IllegalArgumentException("Unable to compute device measurement proof, config may be corrupted");
        }
        return returned;
    }

    // HMAC-SHA256 of nonce and measurement, keyed with the decoded proof key
    String computeMeasurementHmac(byte[] nonce, String key64, String measurement64) {

        // Sizes are fixed: a 16-byte nonce, a key decoding to 16 bytes and a measurement decoding
        // to 32 bytes; anything else, or base64 that fails to decode, throws
        // IllegalArgumentException.
        if (nonce == null || nonce.length != 16) {
            throw new IllegalArgumentException("Nonce in incorrect format");
        }

        // 64 is the SHA-256 block size; the 16-byte key is copied into a zeroed 64-byte buffer, so
        // bytes 16 to 63 stay 0.
        final int moblen = 64;
        byte[] key = Base64Codec.decodeBase64(key64);
        if (key == null || key.length != 16) {
            throw new IllegalArgumentException("Measurement proof key in incorrect format");
        }

        byte[] measurement = Base64Codec.decodeBase64(measurement64);
        if (measurement == null || measurement.length != 32) {
            throw new IllegalArgumentException("Measurement in incorrect format");
        }

        try {
            MessageDigest hashInner = MessageDigest.getInstance("SHA-256");
            byte[] paddedKey = new byte[moblen];
            for (int i = 0; i < key.length; i++) {
                paddedKey[i] = key[i];
            }
            // Each pad is the padded key XORed with its constant, so over the zero tail
            // innerPad[16..63] become 0x36 and outerPad[16..63] become 0x5c.
            byte[] innerPad = new byte[moblen];
            for (int i = 0; i < moblen; i++) {
                innerPad[i] = (byte)(paddedKey[i] ^ 0x36);
            }
            byte[] outerPad = new byte[moblen];
            for (int i = 0; i < moblen; i++) {
                outerPad[i] = (byte)(paddedKey[i] ^ 0x5c);
            }
            // The inner hash covers the inner pad, then the nonce, then the measurement; the outer
            // hash covers the outer pad and the 32-byte inner digest. Any change of order changes
            // the result.
            hashInner.update(innerPad);
            hashInner.update(nonce);
            hashInner.update(measurement);
            byte[] message = hashInner.digest();
            MessageDigest hashOuter = MessageDigest.getInstance("SHA-256");
            hashOuter.update(outerPad);
            hashOuter.update(message);
            byte[] result = hashOuter.digest();

            return Base64Codec.encodeBase64(result);

        } catch (NoSuchAlgorithmException e) {
            // Every Java SE implementation must provide SHA-256, so this path is not expected in
            // practice.
            throw new IllegalArgumentException(e.toString());
        }
    }

    long getTokenExpiry() {
        return attestation.getCurrentTimeMillis();
    }

    String getStoredToken() {
        return tokenStore.getDeviceId();
    }

    String getDeviceId() {
        return attestation.getDeviceIdentifier();
    }

    String signAccountMessage(String message) {
        logger.report(1157);
        callTracker.increment("calls-account-message-signature");
        return attestation.extractClaim(message);
    }

    /**
     * A null signature is returned to the caller after the attestation's error detail is logged;
     * no exception is thrown.
     */
    String signInstallMessage(String message) {
        logger.report(1223);
        callTracker.increment("calls-install-message-signature");
        String signed = attestation.getInstallSignature(message);
        if (signed == null) {
            logger.report(1224, attestation.getErrorDetail());
        }
        return signed;
    }
}
