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
        // a NativeBridge is also the events listener of the int-coded reports
        this.listener = logger;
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

    // events listener
    private AttestationServices listener;

    // ErrorReporter creates an error reporter with the specified parameters
    ErrorReporter(AttestationServices listener) {
        this.listener = listener;
    }

    // report an event with no details
    void report(int msgcode) {
        // A null details value marks an event that has no extra text.
        listener.logEvent(msgcode, null);
    }

    // report an event with further details
    void report(int msgcode, String details) {
        listener.logEvent(msgcode, details);
    }
}
