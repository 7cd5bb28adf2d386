package com.ralrarex.approovsdk;

// ApproovRequest provides the queue entries for asynchronous operations
class ApproovRequest {

    // pending action values
    enum PendingAction {
        Unknown,
        Config,
        Resumption,
        ApproovToken,
        SecureString,
        CustomJWT,
        TraceMessage,
        WaitOnly
    }

    // type of action being requested
    private PendingAction type;
    // message to be added to the trace
    private String traceMessage;
    // URL to fetch an Approov token for, set from GetApproovToken
    private String url;
    // secure string to be set from GetSecureString
    private String secureStringKey;
    private String secureStringValue;
    // custom JWT to be set from GetCustomJWT
    private String customJwt;

    // ApproovRequest creates a new asynchronous request object
    ApproovRequest() {
        // A request stays Unknown until one of the setters picks its type; each setter replaces
        // the type but leaves earlier fields intact.
        type = PendingAction.Unknown;
    }

    // setConfig sets the type of a queue entry for performing just configuration
    void setConfig() {
        type = PendingAction.Config;
    }

    // setResumption sets the type of a queue entry for performing resumption tasks
    // only
    void setResumption() {
        type = PendingAction.Resumption;
    }

    // setApproovToken indicates this queue entry is to fetch a single Approov token
    void setApproovToken(String url) {
        type = PendingAction.ApproovToken;
        // The url argument is kept in the url field and returned by getApproovToken.
        this.url = url;
    }

    // setSecureString indicates this queue entry is to fetch a single secure string
    void setSecureString(String key, String value) {
        type = PendingAction.SecureString;
        secureStringKey = key;
        secureStringValue = value;
    }

    // setCustomJwt indicates this queue entry is to fetch a single custom JWT
    void setCustomJwt(String value) {
        type = PendingAction.CustomJWT;
        customJwt = value;
    }

    // setTraceMessage stores a trace message
    void setTraceMessage(String message) {
        // Only the last setter called decides how the queue entry is handled; fields from earlier
        // setters are ignored for other types.
        type = PendingAction.TraceMessage;
        traceMessage = message;
    }

    PendingAction getType() {
        return type;
    }

    String getApproovToken() {
        return url;
    }

    String getCustomJwt() {
        return customJwt;
    }

    String getSecureStringKey() {
        return secureStringKey;
    }

    String getSecureStringValue() {
        return secureStringValue;
    }

    String getTraceMessage() {
        return traceMessage;
    }
}
