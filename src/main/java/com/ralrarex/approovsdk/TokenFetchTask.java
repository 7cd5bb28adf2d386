/*
 * Runs one token request from start to finish. run() works out what the caller asked for (a URL
 * token, a custom JWT, a secure string, or only a config refresh) and decides whether a network
 * fetch is due. If one is, it hands fetchToken to the coordinator under the backstop timeout.
 * fetchToken drives a rule state machine that sends one request per rule and writes each parsed
 * reply into the shared token state, settings and native bridge before choosing the next rule.
 * After the fetch, run() resolves the domain, the "@" entry and the secure string from that
 * updated state, each step only while the status is still SUCCESS, and delivers a single result to
 * the callback.
 */
package com.ralrarex.approovsdk;

import android.os.Build;
import android.util.Log;

import com.ralrarex.approovsdk.RequestExecutor.NetworkRequestType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A concrete implementation of the {@link Runnable} interface specifically for fetching an
 * Approov token from the Approov cloud service.
 */
class TokenFetchTask implements Runnable {

    /**
     * Receives the single result that run() passes to resultFactory.deliverResult at its end;
     * getCallback returns the same reference.
     */
    private Approov.TokenFetchCallback callback;
    /**
     * Its domain selects the returned token. When it, customJwt and secureStringName are all null,
     * run() forces a config-only fetch. A URL containing "?measurement" switches the fetch to
     * measurement mode.
     */
    private String url;
    /**
     * When non-null, its UTF-8 bytes are base64-encoded into the Cjp header of attest, reattest
     * and failover requests. It also sets the refresh reason to CUSTOM_JWT and makes run() resolve
     * the "@" entry after the fetch.
     */
    private String customJwt;
    /**
     * Names the secure string to handle. If secureStringValue is also set, run() stores a value
     * under this name; otherwise it reads one.
     */
    private String secureStringName;
    private String secureStringValue;
    private NativeBridge messageFactory;
    private ErrorReporter logger;
    private ApproovConfigManager settings;
    /**
     * Shared token state. fetchToken reads it to choose the first rule and to build requests, and
     * reply items write into it. After the fetch, run() reads its pins, device token and error
     * text.
     */
    private ApproovState tokenState;
    private PlatformBridge deviceInfo;
    /**
     * Runs the fetch under the backstop timeout, builds the success or failure result and delivers
     * it to the callback.
     */
    private FetchCoordinator resultFactory;
    private MetricsCollector metrics;
    /**
     * Its connections are reset once after each completed rule loop in fetchToken.
     */
    private NetworkTransport networkClient;

    /**
     * Only stores its arguments; all work happens when run() is invoked.
     */
    TokenFetchTask(Approov.TokenFetchCallback callback, String url, String customJwt, 
                   String secureStringName, String secureStringValue, NativeBridge messageFactory, 
                   ErrorReporter logger, ApproovConfigManager settings,
                   ApproovState tokenState, PlatformBridge deviceInfo, FetchCoordinator resultFactory, 
                   MetricsCollector metrics, NetworkTransport networkClient) {
        this.callback = callback;
        this.url = url;
        this.customJwt = customJwt;
        this.secureStringName = secureStringName;
        this.secureStringValue = secureStringValue;
        this.messageFactory = messageFactory;
        this.logger = logger;
        this.settings = settings;
        this.tokenState = tokenState;
        this.deviceInfo = deviceInfo;
        this.resultFactory = resultFactory;
        this.metrics = metrics;
        this.networkClient = networkClient;
    }

    /**
     * Returns the callback given to the constructor, which is the one run() delivers its result
     * to.
     */
    Approov.TokenFetchCallback getCallback() {
        return callback;
    }

    /**
     * Builds a tuple of information pertaining to the Android platform.
     *
     * @return Information pertaining to the Android platform as a Tuple.
     */
    private NativeBridge.ClaimsConfig buildRequestInfo() {
        // Builds a new ClaimsConfig on each call from the settings and device values current at
        // that moment. Both createRequest and the measurement step in fetchToken call it; the
        // leading "3.0.0" literal is passed through unchanged.
        return messageFactory.new ClaimsConfig("3.0.0", settings.getInitialPublicKeyHash(), deviceInfo.getAppLabel(), deviceInfo.getPackageName(), deviceInfo.getAppVersion(), settings.getSourceName(), settings.getInitialVersionJson());
    }

    /**
     * The kind of network fetch performed by this task.
     */
    enum FetchMode {
        /**
         * None means no network fetch. run() picks ConfigOnly when no token, custom JWT or secure
         * string was requested, and Measurement for a URL containing "?measurement". It picks
         * Normal only when a refresh is due and no other mode was chosen. fetchToken starts
         * ConfigOnly at NR_CONFIG and adds measurement headers only in Measurement mode.
         */
        None,
        Normal,
        Measurement,
        ConfigOnly
    }

    /**
     * Runs the network rule processing against the Approov cloud service and maps the final
     * state to a fetch result.
     */
    static TokenFetchResult fetchToken(TokenFetchTask task, FetchMode fetchMode, String domain) {
        // Set when any round reports a pinning failure and never cleared within this fetch. It
        // decides the result only when the loop ends without NR_PASS and without an interrupt, and
        // in that case it takes precedence over the network failure flag.
        boolean mitmDetected = false;

        // check if the device is ready for network access
        try {
            // A false readiness check returns NO_NETWORK before any wait or request. A
            // SecurityException from the check is reported as NO_NETWORK_PERMISSION, and unlike
            // the not-ready case it increments no result metric.
            if (!task.deviceInfo.isReady()) {
                task.logger.report(DiagnosticEvent.DLE_RESULT_NO_NETWORK);
                task.metrics.increment(MetricsCollector.Metric.RESULT_NO_NETWORK);
                return new TokenFetchResult(Approov.TokenFetchStatus.NO_NETWORK, null);
            }
        } catch (SecurityException e) {
            task.logger.reportWithDetail(DiagnosticEvent.DLE_NO_NETWORK_PERMISSION, e.toString());
            return new TokenFetchResult(Approov.TokenFetchStatus.NO_NETWORK_PERMISSION, null);
        }

        // wait if the minimum interval since the last fetch has not yet passed
        long now = System.currentTimeMillis();
        // Enforces a minimum gap between fetches, using the value that setAttempts stored in an
        // earlier NR_ATTEST round and logged in ms. For example, a token issued 1,000 ms ago with
        // a stored 3,000 gives a 2,000 ms sleep. Once 3,000 ms or more have passed, no sleep
        // happens.
        long interval = now - task.tokenState.getIssuedAt();
        long delay = task.tokenState.getAttempts();
        if (interval < delay) {
            long sleepTime = delay - interval;
            task.logger.reportWithDetail(DiagnosticEvent.DLE_TOKEN_REFRESH_SLEEP, "" + sleepTime + "ms");
            // An interrupted sleep sets the interrupt flag again, so the rule loop below does not
            // run at all. The result then becomes POOR_NETWORK after resetConnections.
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // set the interrupt marker
                task.logger.reportWithDetail(DiagnosticEvent.DLE_REFRESH_SLEEP_INTERRUPTED, e.toString());
            }
        }

        // Calibration value passed into each createRequest. It is null before any reply and after
        // a failed one, empty after a good reply without "cv", and the "cv" string when one
        // arrived; the following NR_CALIBRATE request then carries that string.
        String jsonCalibration = null;
        // One flag object is passed to every execute call in this fetch. After the loop, it
        // decides between POOR_NETWORK and the no-service status when neither success nor a
        // pinning failure applies.
        FailureFlag networkFailed = new FailureFlag();
        // Holds the bytes from the latest successful measurement step and is returned only when
        // the loop ends in NR_PASS without an interrupt. A round that is not a measurement round
        // leaves the earlier value in place.
        byte[] measurementCfg = null;

        // select the initial network rule depending on the fetch mode and the token state
        NetworkRequestType ruleType;
        // A config-only fetch always starts at NR_CONFIG. Otherwise an expired or missing token
        // starts at NR_REFRESH, and a current token goes straight to NR_ATTEST. For example, an
        // expiresAt 10 s in the past gives NR_REFRESH even when a token is held.
        if (fetchMode == FetchMode.ConfigOnly) {
            ruleType = NetworkRequestType.NR_CONFIG;
        } else {
            now = System.currentTimeMillis();
            if ((now >= task.tokenState.getExpiresAt()) || (task.tokenState.getToken() == null)) {
                ruleType = NetworkRequestType.NR_REFRESH;
            } else {
                ruleType = NetworkRequestType.NR_ATTEST;
            }
        }

        // rule processing loop for end-to-end request/responses
        while (!((ruleType == NetworkRequestType.NR_FAIL) || (ruleType == NetworkRequestType.NR_PASS) || Thread.currentThread().isInterrupted())) {
            // Each round sends at most one request and then moves to a later rule; no transition
            // leads back. A fetch therefore makes at most six rounds (refresh, attest, calibrate,
            // reattest, failover, report) before it reaches NR_PASS or NR_FAIL.
            boolean sendingAttestation = (ruleType == NetworkRequestType.NR_ATTEST) || (ruleType == NetworkRequestType.NR_REATTEST);
            NativeBridge.NativeResult reqMessage;
            JSONObject jsonResponse = null;

            // skip attestation if no pins are available
            if (sendingAttestation && task.settings.isUnversioned()) {
                // With unversioned settings, attest and reattest rounds send nothing and count as
                // a missing reply. The switch below then moves them on to NR_FAILOVER.
                task.logger.report(DiagnosticEvent.DLE_SKIP_ATTEST_NO_PINS);
                jsonResponse = null;
            } else {
                // create the request message for the current rule (a placeholder message for the failover state)
                if (ruleType == NetworkRequestType.NR_FAILOVER) {
                    // Failover rounds skip createRequest. The fixed non-null text keeps the
                    // null-text check below from treating them as a creation error.
                    reqMessage = task.messageFactory.new NativeResult("failover");
                } else {
                    // NR_REFRESH, NR_CONFIG and NR_REPORT use the basic request type; calibrate
                    // uses the calibration type, and both attest rules use the attest type.
                    NativeBridge.RequestType reqType = NativeBridge.RequestType.REQUEST_BASIC;
                    if (ruleType == NetworkRequestType.NR_CALIBRATE) {
                        reqType = NativeBridge.RequestType.REQUEST_CALIBRATION;
                    } else if ((ruleType == NetworkRequestType.NR_ATTEST) || (ruleType == NetworkRequestType.NR_REATTEST)) {
                        reqType = NativeBridge.RequestType.REQUEST_ATTEST;
                    }
                    // Carries jsonCalibration from the previous good reply and the token-state
                    // fields set by earlier replies or by run(). These include the reason label
                    // and the custom JWT value, which a probe result from a "pu" item may have
                    // replaced.
                    reqMessage = task.messageFactory.createRequest(reqType, jsonCalibration, task.deviceInfo.getDeviceId(), task.buildRequestInfo(), task.messageFactory.new AttestationConfig(task.tokenState.getTokenSubject(), task.metrics.toJson(), task.tokenState.getReason().getLabel(), task.tokenState.getDataHash(), task.tokenState.getSecureString(), task.tokenState.getMessageSignature(), task.tokenState.getCustomJwt(), task.tokenState.getUserProperty()));
                }

                // if an error occurred during request message creation then it is fatal
                if (reqMessage.text == null) {
                    // A null text turns the round into a missing reply without any network call,
                    // so the switch follows its no-reply branch; for example, NR_REFRESH goes to
                    // NR_FAILOVER.
                    task.logger.report(DiagnosticEvent.DLE_REQ_MESSAGE_CREATE_ERROR);
                    jsonResponse = null;
                } else {
                    // if success we need to set the new required time interval before sending off the request
                    if (ruleType == NetworkRequestType.NR_ATTEST) {
                        // Only NR_ATTEST, not NR_REATTEST, stores the returned code as the minimum
                        // interval. The wait at the start of the next fetch compares against that
                        // value.
                        task.tokenState.setAttempts(reqMessage.code);
                        task.logger.reportWithDetail(DiagnosticEvent.DLE_SET_MIN_TOKEN_REFRESH, "" + reqMessage.code + "ms");
                        // The cached flag turns network monitoring on or off. On the next run() it sets
                        // the refresh reason to IP_CHANGE.
                        task.deviceInfo.setNetworkMonitoring(reqMessage.cached);
                        if (reqMessage.cached) {
                            task.logger.report(DiagnosticEvent.DLE_INVALIDATE_ON_IP_CHANGE);
                        }
                    }

                    // form the actual message for sending off to the Approov cloud service
                    String msg = reqMessage.text;

                    // build the headers to be sent with the request
                    HashMap<String, String> headers = new LinkedHashMap<>();
                    // A LinkedHashMap keeps insertion order, so the headers iterate in the order
                    // they are put. Optional headers below are simply left out when their value is
                    // absent.
                    headers.put("Aid", task.messageFactory.getAttestationId());
                    headers.put("Acd", task.settings.getAccountId());
                    headers.put("Sid", "" + task.messageFactory.getCurrentTime());
                    headers.put("Did", task.deviceInfo.getDeviceId());
                    headers.put("Kid", task.settings.getInitialKeyId());
                    headers.put("Apn", task.deviceInfo.getPackageName());
                    // Clh is added only when a token is held, so a first fetch with no token sends
                    // no Clh header.
                    String token = task.tokenState.getToken();
                    if (token != null) {
                        headers.put("Clh", token);
                    }
                    headers.put("Cjv", task.settings.getVersionJson());
                    headers.put("Ahm", msg);
                    // Only attest, reattest and failover rounds attach the custom JWT; refresh,
                    // calibrate, config and report rounds never do.
                    boolean doingJwt = (ruleType == NetworkRequestType.NR_ATTEST) || (ruleType == NetworkRequestType.NR_REATTEST) || (ruleType == NetworkRequestType.NR_FAILOVER);
                    if (doingJwt && (task.customJwt != null)) {
                        headers.put("Cjp", Base64Codec.encodeBase64(task.customJwt.getBytes(Charset.forName("UTF-8"))));
                    }
                    headers.put("Device", "Android " + Build.VERSION.RELEASE + ", " + Build.MODEL + ", " + Build.BRAND + ", "
                            + Build.DEVICE + ", " + Locale.getDefault().getLanguage());
                    // Cdh is sent only on failover rounds, and only when a data hash is set.
                    if (ruleType == NetworkRequestType.NR_FAILOVER) {
                        if (task.tokenState.getDataHash() != null) {
                            headers.put("Cdh", task.tokenState.getDataHash());
                        }
                    }
                    String dst = task.deviceInfo.getStoredDst();
                    if (dst != null) {
                        headers.put("Dst", dst);
                    } else {
                        // Dst is always present, with "unset" standing in for a null stored Dst.
                        headers.put("Dst", "unset");
                    }
                    // Lid and Nrt are added together, and only when the instance id is non-zero.
                    // Lid carries that id as text, and Nrt carries ruleType.getValue().
                    int logId = task.deviceInfo.getInstanceId();
                    if (logId != 0) {
                        headers.put("Lid", String.valueOf(logId));
                        headers.put("Nrt", ruleType.getValue());
                    }
                    // Measurement data is attached only in Measurement mode, and only to attest,
                    // reattest and failover rounds. If issueToken or computeHmac fails, all three
                    // measurement headers are left out and measurementCfg is cleared, but the
                    // request is still sent.
                    if ((fetchMode == FetchMode.Measurement) && (sendingAttestation || (ruleType == NetworkRequestType.NR_FAILOVER))) {
                        boolean failover = (ruleType == NetworkRequestType.NR_FAILOVER);
                        // Failover rounds pass a null subject; the other measurement rounds pass
                        // the token subject. The same value goes to issueToken, computeHmac and
                        // getSecretBytes.
                        String extra = failover ? null : task.tokenState.getTokenSubject();
                        String deviceId = task.deviceInfo.getDeviceId();
                        NativeBridge.ClaimsConfig info = task.buildRequestInfo();
                        String data = task.messageFactory.issueToken(deviceId, info, extra);
                        if (data == null) {
                            measurementCfg = null;
                            task.logger.report(DiagnosticEvent.DLE_INTEGRITY_MEASUREMENT_FAIL);
                        } else {
                            String result = task.messageFactory.computeHmac(deviceId, extra);
                            if (result == null) {
                                measurementCfg = null;
                                task.logger.report(DiagnosticEvent.DLE_DEVICE_MEASUREMENT_FAIL);
                            } else {
                                // domain is non-null here because run() selects Measurement mode
                                // only after it has extracted a domain from the URL.
                                headers.put("Mrd", domain);
                                headers.put("Imh", data);
                                headers.put("Dmh", result);
                                // A null here is only logged; the three headers are already in
                                // place, and a success result would carry null bytes unless a
                                // later measurement round sets them.
                                measurementCfg = task.messageFactory.getSecretBytes(extra);
                                if (measurementCfg == null) {
                                    task.logger.report(DiagnosticEvent.DLE_MEASUREMENT_CONFIG_FAIL);
                                }
                            }
                        }
                    }

                    // make the request to the Approov cloud service
                    RequestExecutor attestRules = task.settings.getNetworkRules(false);
                    // Only NR_REPORT uses the rule set obtained with true; every other rule uses
                    // the set obtained with false.
                    if (ruleType == NetworkRequestType.NR_REPORT) {
                        attestRules = task.settings.getNetworkRules(true);
                    }
                    NetworkTransport.TransportResponse fetchResponse;
                    // The pins come from settings. sendingAttestation and the shared networkFailed
                    // flag go along with the payload reqMessage.data and the headers.
                    try {
                        // Both catches return at once. The networkClient.resetConnections() after the loop
                        // is skipped, and the metrics are not incremented.
                        fetchResponse = attestRules.execute(ruleType, task.settings.getPins(), sendingAttestation, reqMessage.data, headers, networkFailed, false);
                    } catch (SecurityException e) {
                        task.logger.reportWithDetail(DiagnosticEvent.DLE_NO_NETWORK_PERMISSION, e.toString());
                        return new TokenFetchResult(Approov.TokenFetchStatus.NO_NETWORK_PERMISSION, null);
                    } catch (NoClassDefFoundError e) {
                        task.logger.reportWithDetail(DiagnosticEvent.DLE_MISSING_LIB_DEPENDENCY, e.toString());
                        return new TokenFetchResult(Approov.TokenFetchStatus.MISSING_LIB_DEPENDENCY, null);
                    }

                    // process the response from the Approov cloud service for the current rule
                    if (fetchResponse == null) {
                        // A null reply, like a skipped or failed round, leaves jsonResponse null,
                        // so the switch takes its no-reply branch.
                        jsonResponse = null;
                    } else if (fetchResponse.pinningFailed) {
                        // A pinning failure is recorded for the final result, and the round is
                        // treated as having no reply. The state machine still continues; for
                        // example, NR_ATTEST moves on to NR_FAILOVER.
                        mitmDetected = true;
                        jsonResponse = null;
                    } else {
                        // successfully completed attestation, clear out runtime metrics
                        if (sendingAttestation) {
                            // The reset happens as soon as an attest or reattest round gets a body
                            // back, before the body is parsed. Even an unparsable reply therefore
                            // clears the collected metrics.
                            task.metrics.reset();
                        }

                        // parse the returned message to extract attestation results and act upon them (if cannot be parsed then fail)
                        try {
                            // A body that is not a JSON object leaves jsonResponse null and counts
                            // as no reply for the switch.
                            jsonResponse = new JSONObject(fetchResponse.body);
                        } catch (JSONException e) {
                            task.logger.reportWithDetail(DiagnosticEvent.DLE_RESPONSE_NOT_JSON, e.toString());
                            jsonResponse = null;
                        }
                        if (jsonResponse != null) {
                            // Marked before any item is processed, so a reply that later fails an
                            // item still counts as checked.
                            task.settings.markChecked();
                            boolean good = false;

                            // Runs once. Each break abandons the remaining items and leaves good
                            // false, which clears jsonCalibration and jsonResponse below. Items
                            // handled before the break keep their effects; for example, an
                            // accepted "cj" config stays stored even if a later item fails.
                            do {
                                // process <cj> - new configuration
                                if (jsonResponse.has("cj")) {
                                    try {
                                        String jsonConfig = jsonResponse.getString("cj");
                                        if (jsonConfig != null) {
                                            task.logger.reportWithDetail(DiagnosticEvent.DLE_NEW_CONFIG_RECEIVED, "" + jsonConfig.length() + " bytes");
                                            String deviceId = task.deviceInfo.getDeviceId();
                                            // The stored dynamic config changes only when updateConfig
                                            // accepts the new config.
                                            if (task.settings.updateConfig(jsonConfig, deviceId, true)) {
                                                task.logger.reportWithDetail(DiagnosticEvent.DLE_CONFIG_UPDATE_ACCEPTED, task.settings.getVersionString());
                                                task.deviceInfo.storeDynamicConfig(jsonConfig);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_CONFIG_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <cl>
                                if (jsonResponse.has("cl")) {
                                    try {
                                        String jsonResp = jsonResponse.getString("cl");
                                        if (jsonResp != null) {
                                            task.logger.report(DiagnosticEvent.DLE_NEW_CMDLIST_RECEIVED);
                                            // lookupSetting turns the "cl" value into the new
                                            // token, while a null result is only logged and the
                                            // old token is kept. The new token goes out as Clh on
                                            // the next round and satisfies the token check in the
                                            // NR_REFRESH transition.
                                            String token2 = task.messageFactory.lookupSetting(jsonResp);
                                            if (token2 == null) {
                                                task.logger.report(DiagnosticEvent.DLE_CMDLIST_INVALID);
                                            } else {
                                                task.tokenState.setToken(token2);
                                                task.logger.reportWithDetail(DiagnosticEvent.DLE_NEW_CMDLIST_HASHED, token2);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_CMDLIST_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <of>
                                if (jsonResponse.has("of")) {
                                    try {
                                        String jsonFlags = jsonResponse.getString("of");
                                        if (jsonFlags != null) {
                                            task.logger.reportWithDetail(DiagnosticEvent.DLE_NEW_OPTION_FLAGS_RECEIVED, jsonFlags);
                                            // The "of" string is handed to the native bridge as it
                                            // is; only a JSON error fails the reply.
                                            task.messageFactory.setConfigString(jsonFlags);
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_OPTION_FLAGS_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <sk>
                                if (jsonResponse.has("sk")) {
                                    try {
                                        String apiKey = jsonResponse.getString("sk");
                                        if (apiKey != null) {
                                            task.logger.report(DiagnosticEvent.DLE_SAFETYNET_API_KEY_RECEIVED);
                                            // Stored in the token state, from which the next
                                            // createRequest passes it in the attestation config.
                                            task.tokenState.setSecureString(apiKey);
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_SAFETYNET_API_KEY_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <dst>
                                if (jsonResponse.has("dst")) {
                                    try {
                                        String jsonToken = jsonResponse.getString("dst");
                                        if (jsonToken != null) {
                                            task.logger.report(DiagnosticEvent.DLE_DST_RECEIVED);
                                            // The "dst" value is stored on the device bridge; only
                                            // a JSON error fails the reply.
                                            task.deviceInfo.setToken(jsonToken);
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_DST_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <pu>
                                if (jsonResponse.has("pu")) {
                                    URL url = null;
                                    boolean connectOnly = false;
                                    try {
                                        String probeUrl = jsonResponse.getString("pu");
                                        // A leading '?' selects connect-only mode and is stripped
                                        // before parsing. "?" followed by a URL therefore probes
                                        // the same URL as the URL alone, but failures then report
                                        // nothing.
                                        if (probeUrl.charAt(0) == '?') {
                                            connectOnly = true;
                                            url = new URL(probeUrl.substring(1));
                                        } else {
                                            url = new URL(probeUrl);
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_PROBE_URL_EXCEPTION, e.toString());
                                        break;
                                    } catch (MalformedURLException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_PROBE_URL_MALFORMED, e.toString());
                                        // continue processing the remaining items
                                    }
                                    if (url != null) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_PROBE_URL_RECEIVED, url.toString());
                                        if (connectOnly) {
                                            task.logger.report(DiagnosticEvent.DLE_PROBE_CONNECT_ONLY);
                                        }
                                        // pin a dummy hash so that a failed pin check reports the server's actual pins
                                        OkHttpClient probeClient = new OkHttpClient.Builder()
                                                .connectTimeout(2000L, TimeUnit.MILLISECONDS)
                                                .readTimeout(2000L, TimeUnit.MILLISECONDS)
                                                .writeTimeout(2000L, TimeUnit.MILLISECONDS)
                                                .callTimeout(2000L, TimeUnit.MILLISECONDS)
                                                .certificatePinner(new CertificatePinner.Builder()
                                                        .add(url.getHost(), "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
                                                        .build())
                                                .build();
                                        Request probeRequest = new Request.Builder()
                                                .url(url)
                                                .build();
                                        // The result text starts with a line naming the URL. Each
                                        // outcome appends further lines, separated by the platform
                                        // line separator.
                                        String crlf = System.getProperty("line.separator");
                                        String result = "probe result for " + url.toString() + ":" + crlf;
                                        try {
                                            // HTTP 200 replaces the whole text with "CONNECT", and
                                            // any other code is appended. A pin mismatch appends
                                            // the server's pins, and an IOException appends its
                                            // text. In connect-only mode, a non-200 code, a pin
                                            // mismatch and an IOException all give null.
                                            final Response probeResponse = probeClient.newCall(probeRequest).execute();
                                            if (probeResponse == null) {
                                                result += "NoResponse" + crlf;
                                            } else if (probeResponse.code() == 200) {
                                                result = "CONNECT";
                                            } else {
                                                if (!connectOnly) {
                                                    result += "HttpResponseCode: " + probeResponse.code() + crlf;
                                                } else {
                                                    result = null;
                                                }
                                            }
                                            if (probeResponse != null)
                                                probeResponse.close();
                                        } catch (SSLPeerUnverifiedException e) {
                                            if (!connectOnly) {
                                                String pemData = e.toString();
                                                // Each line starting with four spaces and "sha256/"
                                                // names one pin. substring(11) drops those 4 + 7
                                                // characters, and the dummy pin used above is
                                                // skipped, so only the server's own pins are
                                                // appended, one per line with a leading space.
                                                String[] tokens = pemData.split(crlf);
                                                for (int j = 0; j < tokens.length; j++) {
                                                    if (tokens[j].startsWith("    sha256/") && !tokens[j].startsWith("    sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")) {
                                                        result += " " + tokens[j].substring(11) + crlf;
                                                    }
                                                }
                                            } else {
                                                result = null;
                                            }
                                        } catch (IOException e) {
                                            if (!connectOnly) {
                                                result += "IOException: " + e.toString() + crlf;
                                            } else {
                                                result = null;
                                            }
                                        }
                                        // The probe text replaces the token state's custom JWT
                                        // value, which later createRequest calls include. A null
                                        // from a connect-only failure clears that value and is
                                        // logged.
                                        task.tokenState.setCustomJwt(result);
                                        if (result == null) {
                                            task.logger.report(DiagnosticEvent.DLE_PROBE_RESULT_EMPTY);
                                        }
                                    }
                                }

                                // process <fv>
                                if (jsonResponse.has("fv")) {
                                    try {
                                        String jsonString = jsonResponse.getString("fv");
                                        if (jsonString != null) {
                                            int forcedVersion = 0;
                                            try {
                                                // "fv" must be a decimal integer, and a non-numeric
                                                // value fails the whole reply. 0 is accepted but
                                                // leaves the required version unchanged.
                                                forcedVersion = Integer.parseInt(jsonString);
                                            } catch (NumberFormatException e2) {
                                                task.logger.reportWithDetail(DiagnosticEvent.DLE_FORCED_VERSION_NAN, e2.toString());
                                                jsonResponse = null;
                                                break;
                                            }
                                            if (forcedVersion != 0) {
                                                task.logger.reportWithDetail(DiagnosticEvent.DLE_FORCED_VERSION, jsonString);
                                                task.settings.setRequiredVersion(forcedVersion);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_FORCED_VERSION_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <nt> and <nl>
                                if (jsonResponse.has("nt") && jsonResponse.has("nl")) {
                                    String xNonce;
                                    int nonceLifetime = 0;
                                    try {
                                        String jsonToken = jsonResponse.getString("nt");
                                        xNonce = jsonToken;
                                        jsonToken = jsonResponse.getString("nl");
                                        // Both "nt" and "nl" must be present. A non-numeric "nl"
                                        // fails the reply, and a lifetime of 0 leaves the expiry
                                        // untouched.
                                        if ((xNonce != null) && (jsonToken != null)) {
                                            try {
                                                nonceLifetime = Integer.parseInt(jsonToken);
                                            } catch (NumberFormatException e3) {
                                                task.logger.reportWithDetail(DiagnosticEvent.DLE_NONCE_LIFETIME_NAN, e3.toString());
                                                jsonResponse = null;
                                                break;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_NONCE_EXCEPTION, e.toString());
                                        break;
                                    }
                                    if (nonceLifetime != 0) {
                                        now = System.currentTimeMillis();
                                        // The lifetime is in seconds: an "nl" of 300 sets an
                                        // expiry 300,000 ms after now, together with the "nt"
                                        // value.
                                        task.tokenState.setTokenExpiry(now, nonceLifetime * 1000, xNonce);
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_NONCE_RECEIVED, "" + nonceLifetime + "s");
                                    }
                                }

                                // process <at> and <al>
                                if (jsonResponse.has("at") && jsonResponse.has("al")) {
                                    String jsonToken;
                                    int primaryTokenLifetime = 0;
                                    try {
                                        String jsonList = jsonResponse.getString("at");
                                        jsonToken = jsonList;
                                        jsonList = jsonResponse.getString("al");
                                        // "al" is in seconds, like "nl". A non-numeric value fails
                                        // the reply, and 0 skips the whole update, including
                                        // applyConfig.
                                        if ((jsonToken != null) && (jsonList != null)) {
                                            try {
                                                primaryTokenLifetime = Integer.parseInt(jsonList);
                                            } catch (NumberFormatException e4) {
                                                task.logger.reportWithDetail(DiagnosticEvent.DLE_PRIMARY_TOKENS_LIFETIME_NAN, e4.toString());
                                                jsonResponse = null;
                                                break;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_PRIMARY_TOKENS_EXCEPTION, e.toString());
                                        break;
                                    }
                                    if (primaryTokenLifetime != 0) {
                                        // applyConfig must accept the "at" value before the expiry
                                        // moves, and a rejection fails the reply.
                                        if (!task.messageFactory.applyConfig(jsonToken)) {
                                            task.logger.report(DiagnosticEvent.DLE_PRIMARY_TOKENS_INVALID);
                                            break;
                                        }
                                        now = System.currentTimeMillis();
                                        // An "al" of 600 sets the expiry 600,000 ms from now.
                                        task.tokenState.expire(now, primaryTokenLifetime * 1000);
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_PRIMARY_TOKENS_RECEIVED, "" + primaryTokenLifetime + "s");
                                    }
                                }

                                // process <msk>
                                if (jsonResponse.has("msk")) {
                                    try {
                                        String jsonToken = jsonResponse.getString("msk");
                                        if (jsonToken != null) {
                                            // The "msk", "dek" and "pss" values are only checked
                                            // and logged. An invalid value does not fail the
                                            // reply; only a JSON error does.
                                            if (task.messageFactory.checkValue(jsonToken)) {
                                                task.logger.report(DiagnosticEvent.DLE_MSK_RECEIVED_OKAY);
                                            } else {
                                                task.logger.report(DiagnosticEvent.DLE_MSK_RECEIVED_INVALID);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_MSK_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <dek>
                                if (jsonResponse.has("dek")) {
                                    try {
                                        String jsonToken = jsonResponse.getString("dek");
                                        if (jsonToken != null) {
                                            if (task.messageFactory.isUserPropertySet(jsonToken)) {
                                                task.logger.report(DiagnosticEvent.DLE_ENCRYPTION_KEY_VALID);
                                            } else {
                                                task.logger.report(DiagnosticEvent.DLE_ENCRYPTION_KEY_INVALID);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_ENCRYPTION_KEY_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <pss>
                                if (jsonResponse.has("pss")) {
                                    try {
                                        String jsonToken = jsonResponse.getString("pss");
                                        if (jsonToken != null) {
                                            if (task.messageFactory.hasFeature(jsonToken)) {
                                                task.logger.report(DiagnosticEvent.DLE_PRED_SEC_STRINGS_VALID);
                                            } else {
                                                task.logger.report(DiagnosticEvent.DLE_PRED_SEC_STRINGS_INVALID);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_PRED_SEC_STRINGS_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <arc>
                                task.tokenState.setDeviceToken(null);
                                // The device token was cleared just before this check, so every
                                // reply that gets this far replaces any earlier value, with null
                                // when "arc" is absent. A reply that broke out earlier keeps the
                                // old value.
                                if (jsonResponse.has("arc")) {
                                    try {
                                        String jsonToken = jsonResponse.getString("arc");
                                        if (jsonToken != null) {
                                            task.tokenState.setDeviceToken(jsonToken);
                                            task.logger.reportWithDetail(DiagnosticEvent.DLE_ARC_RECEIVED, jsonToken);
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_ARC_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <rr>
                                task.tokenState.setErrorText(null);
                                // The error text is cleared first, as with "arc", so run() reports
                                // an empty string unless the last reply to reach here carried
                                // "rr".
                                if (jsonResponse.has("rr")) {
                                    try {
                                        String jsonToken = jsonResponse.getString("rr");
                                        if (jsonToken != null) {
                                            task.tokenState.setErrorText(jsonToken);
                                            task.logger.reportWithDetail(DiagnosticEvent.DLE_REJECTON_REASONS_RECEIVED, jsonToken);
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_REJECTION_REASONS_EXCEPTION, e.toString());
                                        break;
                                    }
                                }

                                // process <ft> and <fl>
                                if (jsonResponse.has("ft") && jsonResponse.has("fl")) {
                                    HashMap<String, String> pins;
                                    Object failoverTokens;
                                    int failoverTokensLifetime = 0;
                                    try {
                                        // "ft" must be a JSON object; any other type raises
                                        // JSONException and fails the reply.
                                        failoverTokens = jsonResponse.getJSONObject("ft");
                                        String jsonToken = jsonResponse.getString("fl");
                                        if ((failoverTokens != null) && (jsonToken != null)) {
                                            try {
                                                failoverTokensLifetime = Integer.parseInt(jsonToken);
                                            } catch (NumberFormatException e4) {
                                                task.logger.reportWithDetail(DiagnosticEvent.DLE_FAILOVER_TOKENS_LIFETIME_NAN, e4.toString());
                                                jsonResponse = null;
                                                break;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_FAILOVER_TOKENS_EXCEPTION, e.toString());
                                        break;
                                    }
                                    if (failoverTokensLifetime != 0) {
                                        now = System.currentTimeMillis();
                                        // Copies each key of "ft" with its string value into an
                                        // ordered map. A JSONException while reading any value
                                        // discards the map and fails the reply.
                                        pins = new LinkedHashMap<>();
                                        try {
                                            JSONObject jsonObject = (JSONObject) failoverTokens;
                                            Iterator<?> keys = jsonObject.keys();
                                            while (keys.hasNext()) {
                                                String key = (String) keys.next();
                                                pins.put(key, jsonObject.getString(key));
                                            }
                                        } catch (JSONException e5) {
                                            task.logger.reportWithDetail(DiagnosticEvent.DLE_FAILOVER_TOKENS_INVALID, e5.toString());
                                            pins = null;
                                        }
                                        if (pins == null) {
                                            break;
                                        }
                                        // "fl" is in seconds: a value of 120 stores the copied map
                                        // with an expiry 120,000 ms from now.
                                        task.tokenState.setExpiredWithPins(now, failoverTokensLifetime * 1000, pins);
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_FAILOVER_TOKENS_RECEIVED, "" + failoverTokensLifetime + "s");
                                    }
                                }

                                // we have successfully processed a valid message with required contents to return to the caller (failures cause breaks, no response handled already)
                                jsonCalibration = "";
                                // Reaching here means every item passed. jsonCalibration becomes
                                // empty, or the "cv" value when present, and that value goes into
                                // the next createRequest.
                                if (jsonResponse.has("cv")) {
                                    task.logger.report(DiagnosticEvent.DLE_CALIB_VECTOR_RECEIVED);
                                    try {
                                        jsonCalibration = jsonResponse.getString("cv");
                                        good = true;
                                    } catch (JSONException e) {
                                        task.logger.reportWithDetail(DiagnosticEvent.DLE_JSON_CALIB_VECTOR_EXCEPTION, e.toString());
                                        break;
                                    }
                                } else {
                                    good = true;
                                }
                            } while (false);
                            // A failed item turns the whole reply into a missing reply for the
                            // switch and clears the calibration for the next request.
                            if (!good) {
                                jsonCalibration = null;
                            }
                            if (jsonCalibration == null) {
                                jsonResponse = null;
                            }
                        }
                    }
                }
            }

            // process the current rule on response from the Approov cloud service (or no response)
            switch (ruleType) {
                // Refresh goes to failover when there is no reply, when the reply lacks "nt", or
                // when no token is held after it. A "cv" leads to calibration first; otherwise
                // attestation follows.
                case NR_REFRESH:
                    task.metrics.increment(MetricsCollector.Metric.NET_RULE_REFRESH);
                    if (jsonResponse == null) {
                        ruleType = NetworkRequestType.NR_FAILOVER;
                    } else if (jsonResponse.has("cv")) {
                        ruleType = NetworkRequestType.NR_CALIBRATE;
                    } else if (!jsonResponse.has("nt") || (task.tokenState.getToken() == null)) {
                        ruleType = NetworkRequestType.NR_FAILOVER;
                    } else {
                        ruleType = NetworkRequestType.NR_ATTEST;
                    }
                    break;
                // The checks run in order. "cv" leads to calibration, "cl" to a second
                // attestation, and "at" to success, so a reply with both "cl" and "at" reattests.
                // Anything else, including no reply, goes to failover.
                case NR_ATTEST:
                    task.metrics.increment(MetricsCollector.Metric.NET_RULE_ATTEST);
                    if (jsonResponse == null) {
                        ruleType = NetworkRequestType.NR_FAILOVER;
                    } else if (jsonResponse.has("cv")) {
                        ruleType = NetworkRequestType.NR_CALIBRATE;
                    } else if (jsonResponse.has("cl")) {
                        ruleType = NetworkRequestType.NR_REATTEST;
                    } else if (jsonResponse.has("at")) {
                        ruleType = NetworkRequestType.NR_PASS;
                    } else {
                        ruleType = NetworkRequestType.NR_FAILOVER;
                    }
                    break;
                // Reattest succeeds only when a good reply contains "at"; everything else falls to
                // failover.
                case NR_REATTEST:
                    task.metrics.increment(MetricsCollector.Metric.NET_RULE_REATTEST);
                    if (!((jsonResponse == null) || !jsonResponse.has("at"))) {
                        ruleType = NetworkRequestType.NR_PASS;
                        break;
                    }
                    ruleType = NetworkRequestType.NR_FAILOVER;
                    break;
                // Calibrate moves on to reattest when a good reply carries "nt", and otherwise to
                // failover.
                case NR_CALIBRATE:
                    task.metrics.increment(MetricsCollector.Metric.NET_RULE_CALIBRATE);
                    if (!((jsonResponse == null) || !jsonResponse.has("nt"))) {
                        ruleType = NetworkRequestType.NR_REATTEST;
                        break;
                    }
                    ruleType = NetworkRequestType.NR_FAILOVER;
                    break;
                // A config round with no reply still ends in NR_PASS, so a config-only fetch can
                // succeed without a reply. "cv" leads to calibration, "nt" to success, and any
                // other reply to a report round.
                case NR_CONFIG:
                    task.metrics.increment(MetricsCollector.Metric.NET_RULE_CONFIG);
                    if (jsonResponse == null) {
                        ruleType = NetworkRequestType.NR_PASS;
                    } else if (jsonResponse.has("cv")) {
                        ruleType = NetworkRequestType.NR_CALIBRATE;
                    } else if (jsonResponse.has("nt")) {
                        ruleType = NetworkRequestType.NR_PASS;
                    } else {
                        ruleType = NetworkRequestType.NR_REPORT;
                    }
                    break;
                // Failover succeeds only when a good reply contains "ft"; otherwise a report round
                // follows.
                case NR_FAILOVER:
                    task.metrics.increment(MetricsCollector.Metric.NET_RULE_FAILOVER);
                    if (jsonResponse == null) {
                        ruleType = NetworkRequestType.NR_REPORT;
                    } else if (jsonResponse.has("ft")) {
                        ruleType = NetworkRequestType.NR_PASS;
                    } else {
                        ruleType = NetworkRequestType.NR_REPORT;
                    }
                    break;
                // Report always ends the loop in NR_FAIL. A missing reply also writes the native
                // bridge version to the platform log.
                case NR_REPORT:
                    task.metrics.increment(MetricsCollector.Metric.NET_RULE_REPORT);
                    ruleType = NetworkRequestType.NR_FAIL;
                    if (jsonResponse == null) {
                        Log.e("Approov", task.messageFactory.getVersion());
                    }
                    break;
                default:
                    // NR_PASS and NR_FAIL end the loop before the switch is reached, so this
                    // branch only catches other rule values and stops the fetch.
                    ruleType = NetworkRequestType.NR_FAIL;
                    break;
            }
        }
        
        // Runs after every loop exit, including one caused by an interrupted wait, before the
        // result is chosen.
        task.networkClient.resetConnections();

        // map the final rule state to the fetch result
        TokenFetchResult result;
        // An interrupt wins over every other outcome. Even a loop that reached NR_PASS reports
        // POOR_NETWORK when the flag is set, and it also counts in the BACKTOP_TIMEOUT metric.
        if (Thread.currentThread().isInterrupted()) {
            task.logger.report(DiagnosticEvent.DLE_FETCH_INTERRUPT_DETECTED);
            task.metrics.increment(MetricsCollector.Metric.BACKTOP_TIMEOUT);
            task.metrics.increment(MetricsCollector.Metric.RESULT_POOR_NETWORK);
            result = new TokenFetchResult(Approov.TokenFetchStatus.POOR_NETWORK, null);
        } else if (ruleType == NetworkRequestType.NR_PASS) {
            task.logger.report(DiagnosticEvent.DLE_RESULT_SUCCESS);
            task.metrics.increment(MetricsCollector.Metric.RESULT_SUCCESS);
            // Success carries measurementCfg, which is non-null only when a measurement round
            // produced it.
            result = new TokenFetchResult(Approov.TokenFetchStatus.SUCCESS, measurementCfg);
        } else {
            // For a failed loop, a detected pinning failure outranks the network failure flag,
            // even if a later round also set that flag.
            if (mitmDetected) {
                task.logger.report(DiagnosticEvent.DLE_RESULT_MITM_DETECTED);
                task.metrics.increment(MetricsCollector.Metric.RESULT_MITM_DETECTED);
                result = new TokenFetchResult(Approov.TokenFetchStatus.MITM_DETECTED, null);
            } else {
                // Without a success-flag response, failure is split by the network failure flag: a
                // poor network, or no reachable service.
                if (networkFailed.isFailed()) {
                    task.logger.report(DiagnosticEvent.DLE_RESULT_POOR_NETWORK);
                    task.metrics.increment(MetricsCollector.Metric.RESULT_POOR_NETWORK);
                    result = new TokenFetchResult(Approov.TokenFetchStatus.POOR_NETWORK, null);
                } else {
                    task.logger.report(DiagnosticEvent.DLE_RESULT_NO_APPROOV);
                    task.metrics.increment(MetricsCollector.Metric.RESULT_NO_APPROOV);
                    result = new TokenFetchResult(Approov.TokenFetchStatus.NO_APPROOV_SERVICE, null);
                }
            }
        }
        return result;
    }

    /**
     * Describes the main function that should be executed by this task. For this task it is to
     * fetch the relevant token from the Approov cloud service and deliver the result to the callback.
     */
    @Override
    public void run() {
        // None means no network fetch, and the result is then built from the state left by earlier
        // fetches.
        FetchMode fetchMode = FetchMode.None;

        // always force a config only fetch if not asked for token, not doing a custom JWT and not doing secure strings
        if ((url == null) && (customJwt == null) && (secureStringName == null)) {
            // Config-only mode starts a fetch whether or not a refresh is due. No lookups follow,
            // because the URL, custom JWT and secure string name are all null.
            fetchMode = FetchMode.ConfigOnly;
            logger.report(DiagnosticEvent.DLE_CONFIG_NETWORK_FETCH);
            metrics.increment(MetricsCollector.Metric.CONFIG_NETWORK_FETCHES);
        }

        // extract the domain from the URL, if any
        Approov.TokenFetchStatus status = Approov.TokenFetchStatus.SUCCESS;
        // The URL, custom JWT and secure string steps below each run only while status is still
        // SUCCESS. A fetch, when one runs, replaces status with its own result first.
        String domain = null;
        if (url != null) {
            domain = null;
            try {
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                domain = uri.getHost();
                if (domain == null) {
                    domain = scheme;
                    if (domain == null)
                        domain = uri.getPath();
                    // without a host the domain is cut out of the scheme or path
                    if ((domain != null)) {
                        // Each cut keeps the text before the first ':', '/', '?' or '#', applied
                        // in that order.
                        if (domain.contains(":"))
                            domain = domain.substring(0, domain.indexOf(':'));
                        if (domain.contains("/"))
                            domain = domain.substring(0, domain.indexOf('/'));
                        if (domain.contains("?"))
                            domain = domain.substring(0, domain.indexOf('?'));
                        if (domain.contains("#"))
                            domain = domain.substring(0, domain.indexOf('#'));
                    }
                } else if (!"https".equals(scheme)) {
                    // A URL that has a host must use https; host-less inputs reach a domain
                    // without any scheme check.
                    domain = null;
                    logger.report(DiagnosticEvent.DLE_BAD_URL_SCHEME);
                }
            } catch (URISyntaxException e) {
                logger.report(DiagnosticEvent.DLE_URI_SYNTAX_EXCEPTION);
            }
            // A syntax error also leaves domain null and ends as BAD_URL. No fetch mode is forced,
            // so a network fetch can still happen if one is due.
            if (domain == null) {
                status = Approov.TokenFetchStatus.BAD_URL;
                logger.reportWithDetail(DiagnosticEvent.DLE_BAD_URL, url);
            } else {
                // The marker is matched anywhere in the URL text, and only for a URL whose domain
                // was found.
                if (url.contains("?measurement")) {
                    fetchMode = FetchMode.Measurement;
                    tokenState.setReason(RefreshReason.MEASUREMENT);
                    logger.report(DiagnosticEvent.DLE_MEASUREMENT);
                }
            }
        }
        if (customJwt != null) {
            // Reasons are set in the order measurement, custom JWT, IP change, review failure, so
            // a later one that applies replaces an earlier one. The final reason picks the metric
            // below and goes into the next request as its label.
            tokenState.setReason(RefreshReason.CUSTOM_JWT);
            logger.report(DiagnosticEvent.DLE_CUSTOM_JWT);
        }
        if (status == Approov.TokenFetchStatus.SUCCESS) {
            // Only reached while status is SUCCESS, so a network change updates the reason only
            // for an acceptable URL or no URL.
            if (deviceInfo.hasNetworkChanged()) {
                tokenState.setReason(RefreshReason.IP_CHANGE);
                logger.report(DiagnosticEvent.DLE_IP_CHANGED);
            }
            boolean hasPins = !tokenState.getPins().isEmpty();
            long now = System.currentTimeMillis();
            // Review failure changes only the reason, and only when no refresh is due yet, no pins
            // are held and the native bridge is not initialized. It does not start a fetch by
            // itself.
            if ((now <= tokenState.getRefreshAt()) && !hasPins && !messageFactory.isInitialized()) {
                tokenState.setReason(RefreshReason.REVIEW_FAIL);
                logger.report(DiagnosticEvent.DLE_ATTEST_REVIEW_FAILED);
            }
            // A refresh is due only strictly after refreshAt. Config-only and measurement fetches
            // run even when not due, but reason metrics are counted only here, when a refresh is
            // due.
            if (now > tokenState.getRefreshAt()) {
                if (fetchMode == FetchMode.None) {
                    fetchMode = FetchMode.Normal;
                }
                logger.report(DiagnosticEvent.DLE_NETWORK_TOKEN_FETCH);
                metrics.increment(MetricsCollector.Metric.TOKEN_NETWORK_FETCHES);
                // The case numbers are RefreshReason ordinals, so this mapping depends on the
                // declaration order of that enum. An ordinal outside 0 to 7 counts nothing.
                switch (tokenState.getReason().ordinal()) {
                    case 0:
                        metrics.increment(MetricsCollector.Metric.ATT_REASON_LAUNCH);
                        break;
                    case 1:
                        metrics.increment(MetricsCollector.Metric.ATT_REASON_EXPIRED);
                        break;
                    case 2:
                        metrics.increment(MetricsCollector.Metric.ATT_REASON_IP_CHANGED);
                        break;
                    case 3:
                        metrics.increment(MetricsCollector.Metric.ATT_REASON_DATA_HASH_CHANGED);
                        break;
                    case 4:
                        metrics.increment(MetricsCollector.Metric.ATT_REASON_USER_ERROR_REPORT);
                        break;
                    case 5:
                        metrics.increment(MetricsCollector.Metric.ATT_REASON_REVIEW_FAIL);
                        break;
                    case 6:
                        metrics.increment(MetricsCollector.Metric.ATT_REASON_MEASUREMENT);
                        break;
                    case 7:
                        metrics.increment(MetricsCollector.Metric.ATT_REASON_CUSTOM_JWT);
                        break;
                    default:
                        break;
                }
            }
        }
        byte[] measurement = null;
        if (fetchMode != FetchMode.None) {
            // The counter is bumped once per fetch, before the fetch starts and whatever its
            // outcome.
            tokenState.incrementCounter();
            final FetchMode finalFetchMode = fetchMode;
            final String finalDomain = domain;
            // The fetch runs as a Callable under the backstop timeout from settings. Its status
            // replaces the current one, and its bytes become the measurement returned on success.
            TokenFetchResult fetchResult = resultFactory.awaitFetch(settings.getBackstopTimeout(), new Callable<TokenFetchResult>() {
                @Override
                public TokenFetchResult call() {
                    // finalDomain is passed on, so the Mrd header carries the extracted domain.
                    return fetchToken(TokenFetchTask.this, finalFetchMode, finalDomain);
                }
            });
            status = fetchResult.getStatus();
            measurement = fetchResult.getTokenBytes();
        }
        // Stays empty when no URL lookup runs, for example in a config-only fetch, unless the
        // custom JWT step supplies a value.
        String token = "";
        if ((domain != null) && (status == Approov.TokenFetchStatus.SUCCESS)) {
            boolean diagnose = (fetchMode != FetchMode.None);
            Map<String, String> attestPins = tokenState.getPins();
            // The exact domain is tried in the token-state pins first, then in the native bridge's
            // stored values. The wildcard "*" is tried the other way round, stored values first.
            // For example, a domain missing from both but with a stored "*" entry resolves to that
            // entry.
            String token2 = attestPins.get(domain);
            if (token2 == null)
                token2 = messageFactory.getStoredValue(domain);
            if ((token2 == null) && ((token2 = messageFactory.getStoredValue("*")) == null))
                token2 = attestPins.get("*");
            Outcome result;
            // null means the domain is unknown and "" means it is unprotected; both give an empty
            // token. Log lines are written only when this run fetched, so lookups served from
            // existing state stay silent.
            if (token2 == null) {
                if (diagnose)
                    logger.reportWithDetail(DiagnosticEvent.DLE_UNKNOWN_URL, domain);
                result = new Outcome("", Approov.TokenFetchStatus.UNKNOWN_URL);
            } else if (token2.equals("")) {
                if (diagnose)
                    logger.reportWithDetail(DiagnosticEvent.DLE_UNPROTECTED_URL, domain);
                result = new Outcome("", Approov.TokenFetchStatus.UNPROTECTED_URL);
            } else {
                if (diagnose)
                    logger.reportWithDetail(DiagnosticEvent.DLE_PROTECTED_URL, domain);
                result = new Outcome(token2, Approov.TokenFetchStatus.SUCCESS);
            }
            token = result.value;
            status = result.status;
        }
        // Runs after the URL lookup, so when both a URL and a custom JWT are given and both
        // succeed, the "@" value replaces the URL token.
        if ((customJwt != null) && (status == Approov.TokenFetchStatus.SUCCESS)) {
            boolean diagnose = (fetchMode != FetchMode.None);
            Map<String, String> attestPins = tokenState.getPins();
            // The "@" entry is looked up in the pins first, then in stored values. null disables
            // custom JWTs with a null token, and "" rejects them with an empty one.
            String token2 = attestPins.get("@");
            if (token2 == null)
                token2 = messageFactory.getStoredValue("@");
            Outcome result;
            if (token2 == null) {
                if (diagnose)
                    logger.report(DiagnosticEvent.DLE_CUSTOM_JWT_DISABLED);
                result = new Outcome(null, Approov.TokenFetchStatus.DISABLED);
            } else if (token2.equals("")) {
                if (diagnose)
                    logger.report(DiagnosticEvent.DLE_CUSTOM_JWT_REJECTED);
                result = new Outcome("", Approov.TokenFetchStatus.REJECTED);
            } else {
                if (diagnose)
                    logger.report(DiagnosticEvent.DLE_CUSTOM_JWT_VALID);
                result = new Outcome(token2, Approov.TokenFetchStatus.SUCCESS);
            }
            token = result.value;
            status = result.status;
        }
        String secure = null;
        if ((secureStringName != null) && (status == Approov.TokenFetchStatus.SUCCESS)) {
            boolean diagnose = (fetchMode != FetchMode.None);
            Outcome result;
            // The checks run in this order. An incomplete setup gives DISABLED, and isRunning()
            // true gives REJECTED. After that, a supplied value is stored; otherwise a stored or
            // predefined value is read.
            if (!messageFactory.isSetupComplete()) {
                if (diagnose)
                    logger.reportWithDetail(DiagnosticEvent.DLE_SEC_STRINGS_DISABLED, secureStringName);
                result = new Outcome(null, Approov.TokenFetchStatus.DISABLED);
            } else if (messageFactory.isRunning()) {
                if (diagnose)
                    logger.reportWithDetail(DiagnosticEvent.DLE_SEC_STRINGS_REJECTED, secureStringName);
                result = new Outcome(null, Approov.TokenFetchStatus.REJECTED);
            } else if (secureStringValue != null) {
                // getStringProperty transforms the plain value, and the transformed text is
                // written to preferences under the name. The caller gets back the plain value it
                // passed in. A null transform gives INTERNAL_ERROR, and nothing is written.
                String secure2 = messageFactory.getStringProperty(secureStringName, secureStringValue);
                if (secure2 == null) {
                    logger.reportWithDetail(DiagnosticEvent.DLE_SEC_STRINGS_ENCRYPT_ERROR, secureStringName);
                    result = new Outcome(null, Approov.TokenFetchStatus.INTERNAL_ERROR);
                } else {
                    deviceInfo.writePreference(secureStringName, secure2);
                    logger.reportWithDetail(DiagnosticEvent.DLE_SEC_STRINGS_ENCRYPTED, secureStringName);
                    result = new Outcome(secureStringValue, Approov.TokenFetchStatus.SUCCESS);
                }
            } else {
                // A preference stored under the name is passed through getSetting, and a null
                // result gives UNKNOWN_KEY. This error, like the one for storing, is logged even
                // when no fetch ran.
                String secure2 = deviceInfo.readPreference(secureStringName);
                if (secure2 != null) {
                    String secure3 = messageFactory.getSetting(secureStringName, secure2);
                    if (secure3 == null) {
                        logger.reportWithDetail(DiagnosticEvent.DLE_SEC_STRINGS_DECRYPT_ERROR, secureStringName);
                        result = new Outcome(null, Approov.TokenFetchStatus.UNKNOWN_KEY);
                    } else {
                        if (diagnose)
                            logger.reportWithDetail(DiagnosticEvent.DLE_SEC_STRINGS_DECRYPTED, secureStringName);
                        result = new Outcome(secure3, Approov.TokenFetchStatus.SUCCESS);
                    }
                } else {
                    // Without a stored preference, a predefined value from the native bridge is
                    // used; if there is none, the result is UNKNOWN_KEY.
                    secure2 = messageFactory.getTokenPayload(secureStringName);
                    if (secure2 == null) {
                        if (diagnose)
                            logger.reportWithDetail(DiagnosticEvent.DLE_SEC_STRINGS_UNKNOWN_KEY, secureStringName);
                        result = new Outcome(null, Approov.TokenFetchStatus.UNKNOWN_KEY);
                    } else {
                        if (diagnose)
                            logger.reportWithDetail(DiagnosticEvent.DLE_SEC_STRINGS_PREDEFINED, secureStringName);
                        result = new Outcome(secure2, Approov.TokenFetchStatus.SUCCESS);
                    }
                }
            }
            secure = result.value;
            status = result.status;
        }
        // Device token and error text come from the last reply that reached the "arc" and "rr"
        // items, possibly in an earlier fetch. A null becomes an empty string, so results never
        // carry null for either.
        String deviceToken = tokenState.getDeviceToken();
        if (deviceToken == null)
            deviceToken = "";
        String errorText = tokenState.getErrorText();
        if (errorText == null)
            errorText = "";
        // changed is true only when the settings report the Updated state at delivery time.
        boolean changed = (settings.getState() == ApproovConfigManager.ConfigState.Updated);
        Approov.TokenFetchResult outcome;
        if (status == Approov.TokenFetchStatus.SUCCESS) {
            // Success carries the token, the secure string and the measurement bytes. Failure
            // carries only the status plus the fields shared by both kinds of result.
            outcome = resultFactory.createSuccessResult(token, secure, deviceToken, errorText, changed, settings.needsReinitialization(), measurement);
        } else {
            outcome = resultFactory.createFailureResult(status, deviceToken, errorText, changed, settings.needsReinitialization());
        }
        // Delivery happens once per run, at the end, whichever step set the final status.
        resultFactory.deliverResult(outcome, callback);
    }

    /**
     * An internal class to report the result of the token fetch operation of this Task.
     */
    public class Outcome {

        /**
         * value is a token or secure string and may be empty or null; run() copies status into its
         * own status after each lookup step.
         */
        String value;
        Approov.TokenFetchStatus status;

        Outcome(String value, Approov.TokenFetchStatus status) {
            this.value = value;
            this.status = status;
        }
    }
}
