package com.ralrarex.approovsdk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts calls and events per Metric, then reports them as a JSON object.
 */
class MetricsCollector {

    /**
     * Each constant's key names its field in the JSON output, so the strings must stay unique and
     * stable.
     */
    enum Metric {

        // Initialization code for the enumeration
        FETCH_SYNC_CALLS("calls-fetch-sync"),
        FETCH_ASYNC_CALLS("calls-fetch-async"),
        FETCH_CONFIG_CALLS("calls-fetch-config"),
        GET_PINS_CALLS("calls-get-pins"),
        SET_DATA_HASH_CALLS("calls-set-data-hash"),
        SET_ACTIVITY_CALLS("calls-set-activity"),
        GET_INTEGRITY_PROOF_CALLS("calls-integrity-proof"),
        GET_DEVICE_PROOF_CALLS("calls-device-proof"),
        GET_MESSAGE_SIG_CALLS("calls-message-signature"),
        SET_USER_PROPERTY_CALLS("calls-set-user-property"),
        FETCH_CUSTOM_JWT_SYNC_CALLS("calls-fetch-custom-jwt-sync"),
        FETCH_CUSTOM_JWT_ASYNC_CALLS("calls-fetch-custom-jwt-async"),
        FETCH_SEC_STRING_SYNC_CALLS("calls-fetch-sec-string-sync"),
        FETCH_SEC_STRING_ASYNC_CALLS("calls-fetch-sec-string-async"),
        CONFIG_NETWORK_FETCHES("fetches-config"),
        TOKEN_NETWORK_FETCHES("fetches-token"),
        NET_RULE_CONFIG("net-config"),
        NET_RULE_REFRESH("net-refresh"),
        NET_RULE_CALIBRATE("net-calibrate"),
        NET_RULE_ATTEST("net-attest"),
        NET_RULE_REATTEST("net-reattest"),
        NET_RULE_FAILOVER("net-failover"),
        NET_RULE_REPORT("net-report"),
        /**
         * The key reads "backstop" while the name reads BACKTOP; the key is what appears in the
         * output.
         */
        BACKTOP_TIMEOUT("backstop-timeout"),
        ATT_REASON_LAUNCH("att-launch"),
        ATT_REASON_EXPIRED("att-expiry"),
        ATT_REASON_IP_CHANGED("att-ip-change"),
        ATT_REASON_DATA_HASH_CHANGED("att-data-hash-change"),
        ATT_REASON_USER_ERROR_REPORT("att-user-error-report"),
        ATT_REASON_REVIEW_FAIL("att-review-fail"),
        ATT_REASON_MEASUREMENT("att-measurement"),
        ATT_REASON_CUSTOM_JWT("att-custom-jwt"),
        RESULT_SUCCESS("result-success"),
        RESULT_NO_NETWORK("result-no-network"),
        RESULT_MITM_DETECTED("result-mitm-detected"),
        RESULT_POOR_NETWORK("result-poor-network"),
        RESULT_NO_APPROOV("result-no-approov"),
        APP_MONITOR_CONFIG_CHANGE("app-monitor-config-change"),
        APP_MONITOR_CONFIG_CHANGE_FAIL("app-monitor-config-fail"),
        APP_MONITOR_ATT_ON("app-monitor-att-on"),
        APP_MONITOR_ATT_OFF("app-monitor-att-off"),
        APP_MONITOR_ATT_FAIL("app-monitor-att-fail");

        // Private value representing the key for this metric within the JSON object
        private final String key;

        // Private constructor used for the enumeration values to initialize the key data
        Metric(String value) {
            key = value;
        }
    }

    // Reporter for sending diagnostic logging messages
    private ErrorReporter reporter;

    // Map holding the collected metric counts
    private Map counts;

    // Constructor for the metrics collector object
    MetricsCollector(ErrorReporter reporter) {

        // Keep a reference to the reporter
        this.reporter = reporter;

        // Allocate a new map for this metric counts
        counts = new LinkedHashMap();
    }

    // Resets the internal metric counts
    synchronized void reset() {
        counts.clear();
    }

    // Increments a particular metric
    synchronized void increment(Metric metric) {

        // Load the metric if possible
        Integer value = (Integer) counts.get(metric);

        // Increment the existing value or set to one
        int updated = (value == null) ? 1 : value + 1;

        // Set the updated value
        counts.put(metric, updated);
    }

    // Returns a JSON serialized representation of the metrics
    synchronized String toJson() {
        JSONObject json = new JSONObject();
        try {
            // The unchecked cast relies on increment being the only writer and storing only Metric
            // keys with Integer values.
            for (Map.Entry<Metric, Integer> entry : (Set<Map.Entry<Metric, Integer>>) counts.entrySet()) {
                json.put(entry.getKey().key, entry.getValue());
            }
        } catch (JSONException e) {
            reporter.report(DiagnosticEvent.DLE_METRICS_JSON_EXCEPTION);
            // If any put fails, the whole result falls back to an empty object rather than a
            // partial one.
            return "{}";
        }
        return json.toString();
    }
}
