package com.ralrarex.approovsdk;

import java.util.Arrays;

/**
 * Serializes proof requests and keeps the last data hash that passed signature verification.
 */
class ProofGenerator {

    private ErrorReporter reporter;
    private PlatformBridge config;
    private NativeBridge proofSigner;
    private ApproovConfigManager deviceInfo;

    /**
     * Shared by both proof kinds, so an accepted integrity hash also counts as current for device
     * proofs, and the reverse.
     */
    private byte[] lastDataHash;

    ProofGenerator(ErrorReporter reporter, PlatformBridge config, NativeBridge proofSigner,
            ApproovConfigManager deviceInfo) {
        this.reporter = reporter;
        this.config = config;
        this.proofSigner = proofSigner;
        this.deviceInfo = deviceInfo;
        lastDataHash = null;
    }

    // Request an integrity proof over the given bytes, using an updated data hash if one is given
    synchronized byte[] computeIntegrityProof(byte[] configBytes, byte[] dataHash) {

        // If a hash is given and has changed then we need to check its signature before accepting it
        if ((dataHash != null) && !Arrays.equals(dataHash, lastDataHash)) {
            // A rejected hash leaves lastDataHash unchanged, so the same hash is checked again on
            // every call.
            if (proofSigner.verifySignature(dataHash)) {

                // Store the updated hash
                lastDataHash = dataHash;

                // Log that the integrity config has changed
                reporter.report(DiagnosticEvent.DLE_INTEGRITY_CONFIG_CHANGE);
            } else {

                // Log an error that we received an invalid integrity config
                reporter.report(DiagnosticEvent.DLE_INTEGRITY_CONFIG_FAIL);

                // Return the error
                return null;
            }
        }

        // The signing call needs the platform config
        byte[] proof = null;
        byte[] message = null;
        if (config != null) {
            String publicKeyHash = deviceInfo.getInitialPublicKeyHash();
            String configVersion = config.getVersion();
            String devIDHash = config.getDeviceId();
            String sdkVersion = config.getKey();
            String sourceName = deviceInfo.getSourceName();
            String initialVersion = deviceInfo.getInitialVersionJson();
            NativeBridge.ClaimsConfig claimsConfig =
                    proofSigner.new ClaimsConfig("3.0.0", publicKeyHash, configVersion, devIDHash,
                            sdkVersion, sourceName, initialVersion);
            String packageName = config.getPackageName();
            message = configBytes;

            // Perform the main signing request
            proof = proofSigner.signMessage(packageName, claimsConfig, message);

            // Signing proof failed
            if (proof == null) {
                reporter.report(DiagnosticEvent.DLE_INTEGRITY_PROOF_FAIL);
            }
            return proof;
        } else {

            // Without a platform config the proof cannot be made
            throw new NullPointerException();
        }
    }

    // Request a device proof over the given bytes, using an updated data hash if one is given
    synchronized byte[] computeDeviceProof(byte[] configBytes, byte[] dataHash) {

        // If a hash is given and has changed then we need to check its signature before accepting it
        if ((dataHash != null) && !Arrays.equals(dataHash, lastDataHash)) {
            if (proofSigner.verifySignature(dataHash)) {

                // Store the updated hash
                lastDataHash = dataHash;

                // Log that the device config has changed
                reporter.report(DiagnosticEvent.DLE_DEVICE_CONFIG_CHANGE);
            } else {

                // Log an error that we received an invalid device config
                reporter.report(DiagnosticEvent.DLE_DEVICE_CONFIG_FAIL);

                // Return the error
                return null;
            }
        }

        // Perform the signing request
        String packageName = config.getPackageName();
        byte[] message = configBytes;
        byte[] proof = proofSigner.signData(packageName, message);

        // Signing proof failed
        if (proof == null) {
            reporter.report(DiagnosticEvent.DLE_DEVICE_PROOF_FAIL);
        }
        return proof;
    }
}
