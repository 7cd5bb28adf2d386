package com.ralrarex.approovsdk;

/**
 * TokenFetchResult encapsulates the status of the token fetch and the obtained bytes
 * if present.
 */
class TokenFetchResult {
    /**
     * the status of the fetch
     */
    private Approov.TokenFetchStatus status;
    /**
     * the Approov token bytes obtained
     */
    private byte[] tokenBytes;

    /**
     * the constructor to create a new instance
     *
     * @param status is the status of the fetch
     * @param tokenBytes is the Approov token value if present, otherwise null
     */
    TokenFetchResult(Approov.TokenFetchStatus status, byte[] tokenBytes) {
        // tokenBytes is null when no token was obtained.
        this.status = status;
        this.tokenBytes = tokenBytes;
    }

    /**
     * the token fetch status code
     * @return the fetch status
     */
    Approov.TokenFetchStatus getStatus() {
        return this.status;
    }

    /**
     * the token fetched if successful, otherwise null
     * @return the token bytes if present
     */
    byte[] getTokenBytes() {
        // The array is returned as stored, so changes by the caller show through this result.
        return this.tokenBytes;
    }

    // token or secure string data
    private byte[] data;

    byte[] getData() {
        return data;
    }
}
