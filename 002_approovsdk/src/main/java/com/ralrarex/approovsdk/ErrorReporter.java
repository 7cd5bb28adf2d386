package com.ralrarex.approovsdk;

/**
 * Maps each DiagnosticEvent to its integer code for NativeBridge.reportError.
 */
class ErrorReporter {

    // Logger for reporting diagnostic events
    private NativeBridge logger;

    // Constructor for the ErrorReporter class
    ErrorReporter(NativeBridge logger) {

        // Store the logger for reuse
        this.logger = logger;
    }

    // Report a diagnostic event to the underlying logging bridge
    void report(DiagnosticEvent event) {
        // A null detail means the event carries no extra text.
        logger.reportError(event.getCode(), null);
    }

    // Report a diagnostic event with details to the underlying logging bridge
    void reportWithDetail(DiagnosticEvent event, String detail) {
        logger.reportError(event.getCode(), detail);
    }
}
