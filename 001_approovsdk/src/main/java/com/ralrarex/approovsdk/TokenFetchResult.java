package com.ralrarex.approovsdk;

// TokenFetchResult encapsulates the result of a fetch operation
class TokenFetchResult {

    // status result of a fetch, including error conditions
    private Approov.TokenFetchStatus status;

    // token or secure string data
    private byte[] data;

    // TokenFetchResult compiles the result of a token fetch (or token-like item)
    TokenFetchResult(Approov.TokenFetchStatus status, byte[] data) {
        // data may be null when the status is an error; it is stored without copying.
        this.status = status;
        this.data = data;
    }

    Approov.TokenFetchStatus getStatus() {
        return status;
    }

    byte[] getData() {
        return data;
    }
}
