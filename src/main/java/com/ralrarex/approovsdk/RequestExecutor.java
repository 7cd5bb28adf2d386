package com.ralrarex.approovsdk;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

// RequestExecutor provides a platform independent middle layer to the management of network requests, providing
// mechanisms to create routes which can be ordered and retried. This is independent of the actual
// network transport which provides access to the lower level network request operation. As it executes the routes
// it interprets the results and decides on request outcomes depending upon the network and content responses.
class RequestExecutor {

    // error reporter
    private ErrorReporter reporter;

    // the live networking interface into the platform
    private NetworkTransport transport;

    // routes for each request type, tried in the order they were added
    private Map<NetworkRequestType, List<RouteEntry>> routes;
    /**
     * Routes of one type are tried in the order they were added; retryCodes lists the HTTP
     * statuses that trigger a backoff wait before the next route.
     */
    private static class RouteEntry {
        private String label;
        private URL url;
        private int timeoutMs;
        private Set<Integer> retryCodes;
        private int backoffMinMs;
        private int backoffMaxMs;

        // RouteEntry compiles a route entry with its URL, timeout, retry codes and back off timing
        RouteEntry(String label, URL url, int timeoutMs, Set<Integer> retryCodes, int backoffMinMs,
                int backoffMaxMs) {
            this.label = label;
            this.url = url;
            this.timeoutMs = timeoutMs;
            this.retryCodes = retryCodes;
            this.backoffMinMs = backoffMinMs;
            this.backoffMaxMs = backoffMaxMs;
        }
    }

    // retry random number generator
    private Random random;

    // network request types defining the paths which can be requested
    public enum NetworkRequestType {
        NR_PASS("pass"),
        NR_FAIL("fail"),
        NR_CONFIG("config"),
        NR_REFRESH("refresh"),
        NR_CALIBRATE("calibrate"),
        NR_ATTEST("attest"),
        NR_REATTEST("reattest"),
        NR_FAILOVER("failover"),
        NR_REPORT("report"),
        NR_PRECONNECT("preconnect"),
        NR_RESUME("resume"),
        NR_RECONNECT("reconnect");

        // provide the mapping between the enum and strings
        private static Map<String, NetworkRequestType> valuesByName;
        static {
            valuesByName = new HashMap<String, NetworkRequestType>();
            for (NetworkRequestType type : NetworkRequestType.values()) {
                // fromValue returns null for a string that matches no type.
                valuesByName.put(type.value, type);
            }
        }
        static NetworkRequestType fromValue(String value) {
            return valuesByName.get(value);
        }

        // save our equivalent string
        private String value;
        NetworkRequestType(String value) {
            this.value = value;
        }

        // get our string value
        String getValue() {
            return value;
        }
    }

    // RequestExecutor creates the internal network request routing engine and support structures
    RequestExecutor(ErrorReporter reporter, NetworkTransport transport) {
        this.reporter = reporter;
        this.transport = transport;
        routes = new HashMap<NetworkRequestType, List<RouteEntry>>();
        random = new Random();
    }

    // addRoute declares a new route for an API request
    void addRoute(NetworkRequestType type, String label, URL url, int timeoutMs, Set<Integer> retryCodes, int minMs,
            int maxMs) {
        // create the route entry
        RouteEntry route = new RouteEntry(label, url, timeoutMs, retryCodes, minMs, maxMs);

        // add the route
        List<RouteEntry> entries = routes.get(type);
        if (entries == null) {
            entries = new ArrayList<RouteEntry>();
            routes.put(type, entries);
        }
        entries.add(route);
    }

    // hasRoute determines if a route is available
    boolean hasRoute(NetworkRequestType type) {
        // True only once addRoute has been called for the type; there is no way to remove a route.
        return routes.containsKey(type);
    }

    // execute runs through the list of routes for a given request, returning once one has succeeded and
    // not backed off
    NetworkTransport.TransportResponse execute(NetworkRequestType type, Map<String, List<String>> pins, boolean strictPinning,
            byte[] bodyData, Map<String, String> headers, FailureFlag failureOccurred, boolean silentRetry) {
        // don't do anything, if there is no route
        List<RouteEntry> entries = routes.get(type);
        if (entries == null) {
            reporter.report(1050, type.getValue());
            return null;
        }

        // for each entry in this retry mechanism
        String lastUrlStr = null;
        NetworkTransport.TransportResponse lastResult = null;
        for (RouteEntry route : entries) {
            // check if this thread has been interrupted
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            // stop at a repeat of the URL whose pinning failed, returning that result
            if ((lastUrlStr != null) && lastUrlStr.equals(route.url.toString())) {
                return lastResult;
            }

            // log the details
            String logmsg = type.getValue() + ":" + route.label + ":" + route.url.toString() + ":" + route.timeoutMs +
                    "ms";
            if ((bodyData != null) && transport.isVerbose()) {
                logmsg += ":sending " + bodyData.length + " bytes";
            }
            reporter.report(1051, logmsg);

            // special case for preconnect and reconnect which have no return value
            if ((type == NetworkRequestType.NR_PRECONNECT) || (type == NetworkRequestType.NR_RECONNECT)) {
                transport.preconnect(type.getValue(), route.url, route.timeoutMs, pins, headers);
                reporter.report(1054, type.getValue() + ":" + route.label);
                return null;
            }

            // send the request on this route
            NetworkTransport.TransportResponse result = transport.send(type.getValue(), route.url, route.timeoutMs, pins,
                    strictPinning, bodyData, headers);

            // don't continue, if this thread has been interrupted
            if (Thread.currentThread().isInterrupted()) {
                failureOccurred.setFailed(true);
                reporter.report(1114, type.getValue() + ":" + route.label);
                return null;
            }

            // a null response is an internal failure which will have been reported earlier
            if (result == null) {
                // indicate this was a failure
                failureOccurred.setFailed(true);

                // if silentRetry is set this is the end of this request, otherwise try the next route
                if (silentRetry) {
                    reporter.report(1238, type.getValue() + ":" + route.label);
                    return null;
                }
                reporter.report(1052, type.getValue() + ":" + route.label);
                continue;
            }

            // check pinning
            if (result.pinningFailed) {
                reporter.report(1110, type.getValue() + ":" + route.label);
                if (silentRetry) {
                    return result;
                }
                lastUrlStr = route.url.toString();
                lastResult = result;
                continue;
            }

            // Only 200 counts as success. Other statuses fall through to the retry check and then
            // to the next route.
            if (result.status == 200) {
                // no content response body is actually permitted, if there status is success
                if (result.body == null) {
                    reporter.report(1069, type.getValue() + ":" + route.label);
                    return null;
                }

                // log the details, a success case is now determined
                String logmsg2 = type.getValue() + ":" + route.label;
                if (transport.isVerbose()) {
                    logmsg2 += ":received " + result.body.length() + " bytes";
                }
                reporter.report(1054, logmsg2);
                return result;
            } else if (result.status == 408) {
                // set a failure flag
                failureOccurred.setFailed(true);

                // there has been a network failure for this request (if silentRetry is set, this will result
                // in an immediate failure)
                if (silentRetry) {
                    reporter.report(1239, type.getValue() + ":" + route.label);
                    return null;
                }
            }

            // if we are not success, wait and include a randomized value to reduce duplicate retries
            reporter.report(1053, type.getValue() + ":" + route.label + ":" + result.status);
            if (route.retryCodes.contains(result.status)) {
                // calculate the wait time as a result of adding the range, maximum included, to the minimum
                int jitterMs = random.nextInt(route.backoffMaxMs - route.backoffMinMs + 1);
                int waitDurationMs = route.backoffMinMs + jitterMs;

                // wait before trying again
                reporter.report(1056, type.getValue() + ":" + route.label + ":" + route.backoffMinMs + "-" +
                        route.backoffMaxMs + "ms");
                try {
                    Thread.sleep(waitDurationMs);
                } catch (InterruptedException e) {
                    // ensure that any IsInterrupted calls return true
                    Thread.currentThread().interrupt();
                    reporter.report(1057, e.toString());
                }
            }
        }

        // it was not possible to run the request
        reporter.report(1055, type.getValue());
        // After all routes are tried this returns null, or the last pinning-failed response if
        // there was one.
        return lastResult;
    }
}
