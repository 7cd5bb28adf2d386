package com.ralrarex.approovsdk;

/**
 * An enum defining the various reasons for refreshing an Approov fetch token.
 */
enum RefreshReason
{
    /**
     * Each label is the text form of the reason; several differ from the constant name.
     */
    LAUNCH("launch"),
    EXPIRED("expiry"),
    IP_CHANGE("ip-change"),
    DATA_HASH_CHANGE("data-hash-change"),
    USER_ERROR_REPORT("user-error-report"),
    REVIEW_FAIL("review-fail"),
    MEASUREMENT("measurement"),
    CUSTOM_JWT("custom-jwt");

    private String label;
    RefreshReason(String label) {
        this.label = label;
    }
    String getLabel() {
        return label;
    }
}
