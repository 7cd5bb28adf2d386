package com.ralrarex.approovsdk;

// FailureFlag provides a simple way to return via the parameter list that a failure condition has occurred
// which is an alternative to issuing exceptions.
class FailureFlag {

    // failure flag
    private boolean failed;

    // FailureFlag creates a failure tracking flag for returning a failed status from a parameter list
    FailureFlag() {
        // The flag is only ever set by callers; RequestExecutor sets it true and never clears it.
        failed = false;
    }

    // setFailed sets the failure flag
    void setFailed(boolean value) { failed = value; }

    // isFailed returns the state of the failure flag
    boolean isFailed() {
        return failed;
    }
}
