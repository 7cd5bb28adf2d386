package com.ralrarex.approovsdk;

// ErrorReporter forwards event codes with optional details to the events listener
class ErrorReporter {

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
