package com.ralrarex.approovsdk;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ApproovManager class manages the Approov service.
 */
final class ApproovManager
{
    /**
     * Field names differ from their types; the code goes by the types.
     */
    private ErrorReporter services;
    private ApproovState state;
    private ApproovConfigManager config;
    private NetworkTransport configStore;
    private NativeBridge nativeBridge;
    private FetchCoordinator requestQueue;
    private ProofGenerator integrityProver;
    private AppMonitor appMonitor;
    private PlatformBridge tokenStore;
    private MetricsCollector metrics;
    private Context context;

    private int lastPinsVersion;
    private int lastDataHashVersion;


    /**
     * Constructs the Approov manager - this includes reading any stored state
     * and configuration information as well as initial validation of the
     * provided configuration.
     *
     * @param context is the application context that is being protected
     * @param config is the initial configuration that is being used
     * @param comment is a comment string associated with the protected application
     * @param options are the Approov options set by the wrapper API
     */
    ApproovManager(Context context, final String config, final String comment, final String options,
                   PlatformBridge forcedTokenStore, NativeBridge forcedNativeBridge, NetworkTransport forcedConfigStore)
    {
        // Locals are assigned and then copied to the fields; the forced parameters are not used.
        NativeBridge anativeBridge = null;
        NetworkTransport aconfigStore = null;
        PlatformBridge atokenStore = null;

        // check for an invalid initial configuration
        if (config == null)
            throw new IllegalArgumentException("Initial configuration cannot be null");

        // save the application context
        this.context = context;

        // initialize the services used by the Approov manager
        anativeBridge = new AttestationServicesAndroid(context);
        nativeBridge = anativeBridge;
        services = new ErrorReporter(nativeBridge);
        aconfigStore = new NetworkServicesAndroid(services, new NetworkMeasurements());
        configStore = aconfigStore;
        // The config manager needs the reporter and HTTP client, so those are built first.
        this.config = new ApproovConfigManager(services, config, options, configStore);
        // Platform state is keyed by the account id and reinit hash from the config just parsed.
        atokenStore = new PlatformState(services, context, this.config.getAccountId(), options, this.config.getReinitHash());
        tokenStore = atokenStore;

        // apply the initial dynamic configuration
        boolean fetchDynamicConfigAtStartup = applyInitialConfig(comment);

        // initialize additional objects in the right order
        state = new ApproovState(services);
        integrityProver = new ProofGenerator(services, tokenStore, nativeBridge, this.config);
        requestQueue = new FetchCoordinator(services, this.config, tokenStore);
        metrics = new MetricsCollector(services);
        // The monitor gets the new state and metrics, so those are built before it.
        appMonitor = new AppMonitor(services, tokenStore, this.config, metrics, state);

        // The native layer needs the monitor before any fetch can start.
        nativeBridge.setAppMonitor(appMonitor);

        // -1 never equals a state counter, which starts at 0, so the first getPins and setDataHash
        // calls always report.
        lastPinsVersion = -1;
        lastDataHashVersion = -1;

        // The status is logged with the native clock time at construction.
        tokenStore.logStatus(nativeBridge.getCurrentTime());

        // fetch the dynamic configuration if required, waiting for it to complete before returning
        if (fetchDynamicConfigAtStartup)
            fetchConfig();
    }


    /**
     * Reinitialize the Approov manager - this includes reading any stored state
     * and configuration information as well as initial validation of the
     * provided configuration.
     *
     * @param context is the application context that is being protected
     * @param config is the initial configuration that is being used
     * @param comment is a comment string associated with the protected application
     * @param options are the Approov options set by the wrapper API
     */
    void reconfigure(Context context, final String config, final String comment, final String options)
    {
        // check for an invalid initial configuration
        if (config == null)
            throw new IllegalArgumentException("Initial configuration cannot be null");

        // ensure the supplied context is the same as we first constructed Approov with
        if (this.context != context)
            throw new IllegalArgumentException("Application context cannot be changed");

        // reset the native layer
        nativeBridge.reset();

        // update the configuration object
        this.config = new ApproovConfigManager(services, config, options, configStore);

        // store the new configuration details and apply the initial dynamic configuration
        tokenStore.storeBlob(this.config.getAccountId(), options, this.config.getReinitHash());
        // Runs after the new blob is stored, so "auto" reads this configuration's dynamic config.
        boolean fetchDynamicConfigAtStartup = applyInitialConfig(comment);

        // reinitialize additional objects in the right order
        state = new ApproovState(services);
        integrityProver = new ProofGenerator(services, tokenStore, nativeBridge, this.config);
        // The fetch coordinator and monitor are kept and updated in place, while state and metrics
        // are replaced.
        requestQueue.updateConfig(this.config, tokenStore);
        metrics = new MetricsCollector(services);
        appMonitor.reconfigure(this.config, metrics, state);

        // reinitialize
        lastPinsVersion = -1;
        lastDataHashVersion = -1;

        tokenStore.logStatus(nativeBridge.getCurrentTime());

        // fetch the dynamic configuration if required, waiting for it to complete before returning
        if (fetchDynamicConfigAtStartup)
            fetchConfig();
    }



    /**
     * Applies the initial configuration that should be used by the implementation.
     *
     * @param comment is a comment string associated with the protected application
     * @return true if a config fetch needs to be done at startup
     */
    private boolean applyInitialConfig(String comment)
    {
        // A fetch at startup is needed only when "auto" finds no stored dynamic config.
        boolean fetchDynamicConfigAtStartup = false;

        // apply any application provided comment - if this is set to "auto" then the stored value is used instead
        if ((comment != null) && (!comment.equals(""))) {

            // check for auto dynamic config selection
            if (comment.equals("auto")) {
                services.reportWithDetail(DiagnosticEvent.DLE_AUTO_CONFIG_UPDATE, config.getAccountId());

                // use the stored dynamic config in place of "auto"
                comment = tokenStore.getDynamicConfig();
                // With no stored dynamic config, no config is applied now; the synchronous fetch in the
                // caller supplies one.
                if (comment == null) {

                    // perform a fetch immediately to get an initial dynamic config
                    fetchDynamicConfigAtStartup = true;
                }
            }

            // apply the configuration if there is one
            if (comment != null) {
                services.reportWithDetail(DiagnosticEvent.DLE_INIT_CONFIG_UPDATE, config.getAccountId());

                // attempt to apply an initial dynamic config
                String deviceId = tokenStore.getDeviceId();
                // The third argument is false for this initial update.
                if (config.updateConfig(comment, deviceId, false))
                    services.report(DiagnosticEvent.DLE_INIT_DYNAMIC_CONFIG);
                else
                    services.report(DiagnosticEvent.DLE_UPDATE_CONFIG_REJECTED);
            }
        }

        // return details
        return fetchDynamicConfigAtStartup;
    }


    /**
     * Synchronously fetches the Approov Dynamic Configuration.
     *
     * @return the configuration string
     */
    String fetchConfig()
    {
        // report on this being called
        services.report(DiagnosticEvent.DLE_CALLED_FETCH_CONFIG);

        // track metrics
        metrics.increment(MetricsCollector.Metric.FETCH_CONFIG_CALLS);

        // perform a synchronous fetch if the configuration is still the initial one
        if (config.getState() == ApproovConfigManager.ConfigState.Initial) {
            // Blocks the calling thread until the queued task calls back, so this must not run on
            // the thread that processes fetches.
            CountDownLatch latch = new CountDownLatch(1);
            SyncFetchCallback syncCallback = new SyncFetchCallback(latch);
            TokenFetchTask fetchTask = new TokenFetchTask(syncCallback, null,
                    null, null, null, nativeBridge, services, config, state, tokenStore, requestQueue, metrics, configStore);

            // submit the new fetch task
            requestQueue.submitFetch(fetchTask);
            try {

                // wait here until the task completes
                latch.await();
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait early, and the current config string is returned
                // anyway.
                services.reportWithDetail(DiagnosticEvent.DLE_FETCH_SYNC_INTERRUPTED, e.toString());
            }
        }

        // return the current configuration
        return config.fetchConfigString();
    }


    /**
     * Gets the current pins.
     *
     * @param pinType is the type of pin required
     * @return map of the current pins
     */
    Map getPins(final String pinType)
    {
        // report on this being called only if the state counter has changed
        if (state.getCounter() != lastPinsVersion) {

            // report on this being called
            services.report(DiagnosticEvent.DLE_CALLED_GET_PINS);
            lastPinsVersion = state.getCounter();
        }

        // track metrics
        metrics.increment(MetricsCollector.Metric.GET_PINS_CALLS);

        // return active pins
        return config.getPinsForType(pinType);
    }


    /**
     * Fetches an Approov token
     *
     * @param callback is the callback object to use when the fetch has been completed
     * @param host is the host being provided
     */
    void fetchTokenAsync(final Approov.TokenFetchCallback callback, final String host)
    {
        // report on this being called
        services.reportWithDetail(DiagnosticEvent.DLE_CALLED_FETCH_ASYNC, host);

        // track metrics
        metrics.increment(MetricsCollector.Metric.FETCH_ASYNC_CALLS);

        // construct the fetch task
        TokenFetchTask fetchTask = new TokenFetchTask(callback, host,
            null, null, null, nativeBridge, services, config, state, tokenStore, requestQueue, metrics, configStore);

        // submit the new fetch task
        requestQueue.submitFetch(fetchTask);
    }


    /**
     * Gets an Approov token
     *
     * @param host is the host being provided
     * @return Approov.TokenFetchResult containing token and error
     */
    Approov.TokenFetchResult fetchTokenSync(final String host)
    {
        // report on this being called
        services.reportWithDetail(DiagnosticEvent.DLE_CALLED_FETCH_SYNC, host);

        // track metrics
        metrics.increment(MetricsCollector.Metric.FETCH_SYNC_CALLS);

        // create a latch and callback
        CountDownLatch latch = new CountDownLatch(1);
        // The callback starts with a failure result, so an interrupted wait returns that instead
        // of null.
        SyncFetchCallback syncCallback = new SyncFetchCallback(latch);

        // construct the fetch task
        TokenFetchTask fetchTask = new TokenFetchTask(syncCallback, host,
                null, null, null, nativeBridge, services, config, state, tokenStore, requestQueue, metrics, configStore);

        // submit the new fetch task
        requestQueue.submitFetch(fetchTask);
        try {

            // wait here until the task completes
            latch.await();
        }
        catch (InterruptedException e) {
            // After an interrupt the task may still run later; its result is then ignored by this
            // caller.
            services.reportWithDetail(DiagnosticEvent.DLE_FETCH_SYNC_INTERRUPTED, e.toString());
        }
        return syncCallback.getResult();
    }


    /**
     * Fetch callbacks for synchronous fetches.
     */
    private class SyncFetchCallback implements Approov.TokenFetchCallback
    {
        private CountDownLatch latch;
        private Approov.TokenFetchResult result;

        SyncFetchCallback(CountDownLatch latch)
        {
            this.latch = latch;
            // Default result if the callback never runs: NO_APPROOV_SERVICE with empty text.
            this.result = requestQueue.createFailureResult(Approov.TokenFetchStatus.NO_APPROOV_SERVICE,
                "", null, false, false);
        }

        @Override
        public void approovCallback(Approov.TokenFetchResult result)
        {
            this.result = result;
            // The result is stored before the latch is released, so the waiting thread sees it.
            this.latch.countDown();
        }

        Approov.TokenFetchResult getResult()
        {
            return result;
        }
    }


    /**
     * Fetches an Approov custom JWT.
     *
     * @param callback is the callback object to use when the fetch has been completed
     * @param payload is the JWT payload to be signed
     */
    void fetchCustomJwtAsync(final Approov.TokenFetchCallback callback, final String payload)
    {
        // check the payload has a reasonable size
        if (payload.length() > 8192) {
            services.report(DiagnosticEvent.DLE_CUSTOM_JWT_PAYLOAD_TOO_BIG);
            throw new IllegalArgumentException("Approov custom JWT payload too big");
        }

        // check the payload is JSON
        try {
            // Parsing is done only as a check; the payload is passed on as the original string.
            new JSONObject(payload);
        }
        catch (JSONException e) {
            services.reportWithDetail(DiagnosticEvent.DLE_CUSTOM_JWT_PAYLOAD_NOT_JSON, e.toString());
            throw new IllegalArgumentException("Approov custom JWT payload is not JSON");
        }

        // report on this being called
        services.report(DiagnosticEvent.DLE_CALLED_FETCH_CUSTOM_JWT_ASYNC);

        // track metrics
        metrics.increment(MetricsCollector.Metric.FETCH_CUSTOM_JWT_ASYNC_CALLS);

        // construct the fetch task
        TokenFetchTask fetchTask = new TokenFetchTask(callback, null,
            payload, null, null, nativeBridge, services, config, state, tokenStore, requestQueue, metrics, configStore);

        // submit the new fetch task
        requestQueue.submitFetch(fetchTask);
    }


    /**
     * Synchronous fetch for Approov custom JWT token.
     *
     * @param payload is the JWT payload to be signed
     * @return Approov.TokenFetchResult containing token and error
     */
    Approov.TokenFetchResult fetchCustomJwtSync(final String payload)
    {
        // check the payload has a reasonable size
        if (payload.length() > 8192) {
            services.report(DiagnosticEvent.DLE_CUSTOM_JWT_PAYLOAD_TOO_BIG);
            throw new IllegalArgumentException("Approov custom JWT payload too big");
        }

        // check the payload is JSON
        try {
            new JSONObject(payload);
        }
        catch (JSONException e) {
            services.reportWithDetail(DiagnosticEvent.DLE_CUSTOM_JWT_PAYLOAD_NOT_JSON, e.toString());
            throw new IllegalArgumentException("Approov custom JWT payload is not JSON");
        }

        // report on this being called
        services.report(DiagnosticEvent.DLE_CALLED_FETCH_CUSTOM_JWT_SYNC);

        // track metrics
        metrics.increment(MetricsCollector.Metric.FETCH_CUSTOM_JWT_SYNC_CALLS);

        // create a latch and callback
        CountDownLatch latch = new CountDownLatch(1);
        SyncFetchCallback syncCallback = new SyncFetchCallback(latch);

        // construct the fetch task
        TokenFetchTask fetchTask = new TokenFetchTask(syncCallback, null,
            payload, null, null, nativeBridge, services, config, state, tokenStore, requestQueue, metrics, configStore);

        // submit the new fetch task
        requestQueue.submitFetch(fetchTask);
        try {

            // wait here until the task completes
            latch.await();
        }
        catch (InterruptedException e) {
            services.reportWithDetail(DiagnosticEvent.DLE_FETCH_SYNC_INTERRUPTED, e.toString());
        }
        return syncCallback.getResult();
    }


    /**
     * Fetches an Approov secure string. Check the status field in the returned result for the
     * outcome.
     *
     * @param callback is the callback object to use when the fetch has been completed
     * @param key is the key for which a value is required
     * @param newDef is a new definition for the key or null
     */
    void fetchSecureStringAsync(final Approov.TokenFetchCallback callback, final String key, final String newDef)
    {
        // check the key is valid
        if ((key.length() == 0) || (key.length() > 64)) {
            services.report(DiagnosticEvent.DLE_SECURE_STRING_KEY_ERROR);
            throw new IllegalArgumentException("Approov secure string key is invalid");
        }

        // report on this being called
        services.report(DiagnosticEvent.DLE_CALLED_FETCH_SEC_STRING_ASYNC);

        // track metrics
        metrics.increment(MetricsCollector.Metric.FETCH_SEC_STRING_ASYNC_CALLS);

        // construct the fetch task
        TokenFetchTask fetchTask = new TokenFetchTask(callback, null,
            null, key, newDef, nativeBridge, services, config, state, tokenStore, requestQueue, metrics, configStore);

        // submit the new fetch task
        requestQueue.submitFetch(fetchTask);
    }


    /**
     * Synchronous fetch for Approov secure string. Check the status field in the returned result for
     * the outcome.
     *
     * @param key is the key for which a value is required
     * @param newDef is a new definition for the key or null
     * @return Approov.TokenFetchResult containing token and error
     */
    Approov.TokenFetchResult fetchSecureStringSync(final String key, final String newDef)
    {
        // check the key is valid
        if ((key.length() == 0) || (key.length() > 64)) {
            services.report(DiagnosticEvent.DLE_SECURE_STRING_KEY_ERROR);
            throw new IllegalArgumentException("Approov secure string key is invalid");
        }

        // report on this being called
        services.report(DiagnosticEvent.DLE_CALLED_FETCH_SEC_STRING_SYNC);

        // track metrics
        metrics.increment(MetricsCollector.Metric.FETCH_SEC_STRING_SYNC_CALLS);

        // create a latch and callback
        CountDownLatch latch = new CountDownLatch(1);
        SyncFetchCallback syncCallback = new SyncFetchCallback(latch);

        // construct the fetch task
        TokenFetchTask fetchTask = new TokenFetchTask(syncCallback, null,
            null, key, newDef, nativeBridge, services, config, state, tokenStore, requestQueue, metrics, configStore);

        // submit the new fetch task
        requestQueue.submitFetch(fetchTask);
        try {

            // wait here until the task completes
            latch.await();
        }
        catch (InterruptedException e) {
            services.reportWithDetail(DiagnosticEvent.DLE_FETCH_SYNC_INTERRUPTED, e.toString());
        }
        return syncCallback.getResult();
    }


    /**
     * Binds an Activity to the manager.
     */
    @Deprecated
    void bindActivity(final Activity activity)
    {
        appMonitor.onActivitySet(activity);
    }


    /**
     * Returns the AccessibilityTracker instance.
     *
     * @return AccessibilityTracker instance
     */
    AccessibilityTracker getAccessibilityTracker() {
        return appMonitor.getAccessibilityTracker();
    }


    /**
     * Allows Approov to use additional information about the device in its decision when fetching tokens
     *
     * @param property is a String containing the Approov property to be used
     */
    void setUserProperty(final String property)
    {
        // report on this being called
        services.report(DiagnosticEvent.DLE_CALLED_SET_USER_PROPERTY);

        // track metrics
        metrics.increment(MetricsCollector.Metric.SET_USER_PROPERTY_CALLS);

        // set the property, triggering a refresh if an error is being reported
        state.setUserProperty(property);
    }


    /**
     * Set the current data hash to be included in future Approov token fetches. A SHA-256 hash of
     * the passed string is computed and stored base64 encoded.
     *
     * @param data is a string whose hash is to be included in future fetches.
     */
    void setDataHash(String data)
    {
        // report on this being called only if the state counter has changed
        if (state.getCounter() != lastDataHashVersion) {

            // report on this being called
            services.report(DiagnosticEvent.DLE_CALLED_SET_DATA_HASH);
            lastDataHashVersion = state.getCounter();
        }

        // track metrics
        metrics.increment(MetricsCollector.Metric.SET_DATA_HASH_CALLS);

        // update the data hash - if the data has changed this will trigger a refresh
        state.updateDataHash(data);
    }


    /**
     * Returns an integrity measurement proof of the device.
     *
     * @param nonce is the nonce to include in the measurement
     * @param challenge is the data required to generate a proof for, or null for no data
     * @return byte array representing the measurement proof
     */
    byte[] getIntegrityMeasurementProof(final byte[] nonce, final byte[] challenge)
    {
        // report on this being called
        services.report(DiagnosticEvent.DLE_CALLED_INTEGRITY_MEASUREMENT_PROOF);

        // track metrics
        metrics.increment(MetricsCollector.Metric.GET_INTEGRITY_PROOF_CALLS);

        // check parameters
        if (nonce.length != 16)
            throw new IllegalArgumentException("Nonce must be 16 bytes (128-bits) in length");

        // get the proof
        byte[] hmac = integrityProver.computeIntegrityProof(nonce, challenge);
        // A null proof becomes an exception, so callers never receive null.
        if (hmac == null)
            throw new IllegalArgumentException("Unable to compute integrity measurement proof, config may be corrupted");
        return hmac;
    }


    /**
     * Returns a device measurement proof.
     *
     * @param nonce is the nonce to include in the measurement
     * @param challenge is the data required to generate a proof for, or null for no data
     * @return byte array representing the measurement proof
     */
    byte[] getDeviceMeasurementProof(final byte[] nonce, final byte[] challenge)
    {
        // report on this being called
        services.report(DiagnosticEvent.DLE_CALLED_DEVICE_MEASUREMENT_PROOF);

        // track metrics
        metrics.increment(MetricsCollector.Metric.GET_DEVICE_PROOF_CALLS);

        // check parameters
        if (nonce.length != 16)
            throw new IllegalArgumentException("Nonce must be 16 bytes (128-bits) in length");

        // get the proof
        byte[] hmac = integrityProver.computeDeviceProof(nonce, challenge);
        if (hmac == null)
            throw new IllegalArgumentException("Unable to compute device measurement proof, config may be corrupted");
        return hmac;
    }


    /**
     * Return the native timestamp.
     *
     * @return long value
     */
    long getNativeTimestamp()
    {
        return nativeBridge.getCurrentTime();
    }


    /**
     * Returns the device ID.
     */
    String getDeviceId()
    {
        return tokenStore.getDeviceId();
    }


    /**
     * Gets a signature of a request using the configured message signing key.
     */
    String getMessageSignature(String message)
    {
        // report on this being called
        services.report(DiagnosticEvent.DLE_CALLED_GET_MESSAGE_SIG);

        // track metrics
        metrics.increment(MetricsCollector.Metric.GET_MESSAGE_SIG_CALLS);

        // return the signature
        return nativeBridge.getPinConfig(message);
    }
}
