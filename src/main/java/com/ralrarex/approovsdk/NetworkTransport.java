package com.ralrarex.approovsdk;

import java.net.URL;
import java.util.List;
import java.util.Map;

// NetworkTransport provides a platform dependent network layer allowing different implementations on different
// platforms
abstract class NetworkTransport {

    // response details containing the result of a request, including the status, pinning errors, and any returned
    // body
    class TransportResponse {
        /**
         * The defaults are 404, no body and no pinning failure, so a response that is never filled
         * in reads as not found.
         */
        int status = 404;
        /**
         * A 200 response with a null body is treated by RequestExecutor as a failure.
         */
        String body = null;
        /**
         * When set, RequestExecutor moves to the next route instead of accepting this response,
         * unless silentRetry is on.
         */
        boolean pinningFailed = false;
    }

    // preconnect sets up a connection to the specified endpoint without returning a result
    abstract void preconnect(final String requestLabel, final URL verifiedUrl, final int timeoutMs,
            final Map<String, List<String>> pins, final Map<String, String> headers);

    // setPingEnabled sets whether each host is pinged as it is connected
    abstract void setPingEnabled(boolean enabled);

    // probeHost probes the host with a dummy pin, reporting the pins it presents unless connectOnly is set
    abstract String probeHost(final URL url, final boolean connectOnly);

    // resetConnections resets the pooled connections
    abstract void resetConnections();

    // getLastPingTime provides the time of the last ping
    abstract int getLastPingTime();

    // isVerbose determines if verbose output is required
    abstract boolean isVerbose();

    // send sets up the HTTP request, sends it and parses the result
    abstract TransportResponse send(final String requestLabel, final URL url, final int timeoutMs,
        final Map<String, List<String>> pins, final boolean strictPinning, final byte[] bodyData,
        final Map<String, String> headers);
}
