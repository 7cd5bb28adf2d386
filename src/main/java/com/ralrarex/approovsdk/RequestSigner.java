package com.ralrarex.approovsdk;

import java.util.Arrays;

// RequestSigner produces request payloads either encrypted together with the configuration claims or as a digest,
// after checking the supplied certificate data.
class RequestSigner {

    // error reporter
    private ErrorReporter reporter;

    // attestation services
    private AttestationServices attestation;

    // SDK platform
    private ApproovPlatform platform;

    // configuration data
    private ApproovConfig config;

    // the last verified certificate data which allows us to skip a repeated verification of the same data
    private byte[] lastDigest;

    // RequestSigner creates a new instance for signation services
    RequestSigner(ErrorReporter reporter, ApproovPlatform platform, AttestationServices attestation,
            ApproovConfig config) {
        // store variables
        this.reporter = reporter;
        this.platform = platform;
        this.attestation = attestation;
        this.config = config;
        this.lastDigest = null;
    }

    // signRequestWithClaims encrypts the body data together with the configuration claims, returning null on failure
    synchronized byte[] signRequestWithClaims(byte[] bodyData, final byte[] cert) {
        // check the returned certificate matches the last verified one
        if (!Arrays.equals(cert, lastDigest)) {
            // Verification runs only when cert differs from the last one accepted. A failed check
            // does not clear lastDigest.
            if (!attestation.verifySignature(cert)) {
                reporter.report(1123);
                return null;
            }
            // The caller's array is stored by reference, so changing it later would change what is
            // compared.
            lastDigest = cert;
            reporter.report(1094);
        }

        // issue the event to encrypt the data using a JWT claim structure
        String sdkVersionStr = platform.getSdkVersion();
        String certHashStr = config.getPublicKeyHash();
        String appStr = platform.getAppLabel();
        String packageStr = platform.getPackageName();
        String versionStr = platform.getAppVersion();
        String uniqueIdStr = config.getUniqueId();
        String clientPropertiesStr = config.getInitialVersionJson();
        // ConfigRecord is an inner class, so it is created through the attestation instance.
        AttestationServices.ConfigRecord cfg = attestation.new ConfigRecord(sdkVersionStr, certHashStr, appStr,
                packageStr, versionStr, uniqueIdStr, clientPropertiesStr);
        // The device ID is passed in the account ID argument position.
        String deviceIdStr = platform.getDeviceId();
        byte[] encryptedResult = attestation.encryptPayload(deviceIdStr, cfg, bodyData);
        if (encryptedResult == null) {
            reporter.report(1092);
        }
        return encryptedResult;
    }

    // signRequest computes the digest of the body data, returning null on failure
    synchronized byte[] signRequest(byte[] bodyData, final byte[] cert) {
        // check the returned certificate matches the last verified one
        if (!Arrays.equals(cert, lastDigest)) {
            // This shares lastDigest with signRequestWithClaims, so a cert verified by either
            // method is skipped by the other.
            if (!attestation.verifySignature(cert)) {
                reporter.report(1124);
                return null;
            }
            lastDigest = cert;
            reporter.report(1095);
        }

        // issue the event to compute the digest of the data
        String deviceIdStr = platform.getDeviceId();
        byte[] digestResult = attestation.computeDigest(deviceIdStr, bodyData);
        if (digestResult == null) {
            reporter.report(1093);
        }
        return digestResult;
    }
}
