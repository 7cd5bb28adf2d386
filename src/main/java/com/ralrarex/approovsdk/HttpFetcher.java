package com.ralrarex.approovsdk;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The base for network fetch implementations; FetchResponse defaults describe a failed fetch.
 */
abstract class HttpFetcher {

    // Nested class for fetch result response
    class FetchResponse {

        /**
         * A 404 status with success false holds until a fetch fills in a real result.
         */
        int statusCode = HttpURLConnection.HTTP_NOT_FOUND;
        String message = null;
        boolean success = false;
    }

    // Cancel any existing fetch operation
    abstract void cancel();

    // Perform a fetch on the specified URL using any user defined headers
    abstract FetchResponse fetch(URL url, int timeoutMs, Map pins, boolean isOkToBackoffPins, byte[] requestData, Map headers);
}
