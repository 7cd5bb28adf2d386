package com.ralrarex.approovsdk;

import java.net.URL;
import java.util.List;
import java.util.Map;

// NetworkTransport provides a platform dependent network layer allowing different implementations on different
// platforms
abstract class NetworkTransport {

    // response details containing the result of a request, including the status, pinning errors, and any returned
    // body
    class Response2 {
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
            final Map<String, List<String>> headers, final Map<String, String> secConfig);

    // setFailover sets whether the failover target is used
    abstract void setFailover(boolean useFailoverTarget);

    // resolveHost performs the host resolution operation, handling failover if the boolean accepts this
    abstract String resolveHost(final URL url, final boolean allowFailover);

    // resetConnections resets the pooled connections
    abstract void resetConnections();

    // getPendingCount provides the pending count
    abstract int getPendingCount();

    // isVerbose determines if verbose output is required
    abstract boolean isVerbose();

    // send sets up the HTTP request, sends it and parses the result
    abstract Response2 send(final String requestLabel, final URL url, final int timeoutMs,
        final Map<String, List<String>> headers, final boolean httpPost, final byte[] bodyData,
        final Map<String, String> secConfig);
}
