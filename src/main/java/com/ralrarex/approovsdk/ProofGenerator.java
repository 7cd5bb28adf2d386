package com.ralrarex.approovsdk;

import java.util.Arrays;

/**
 * Serializes proof requests and keeps the last data hash that passed signature verification.
 */
class ProofGenerator {

    private ErrorReporter reporter;
    private PlatformBridge platform;
    private NativeBridge proofSigner;
    private ApproovConfigManager configManager;

    /**
     * Shared by both proof kinds, so an accepted integrity hash also counts as current for device
     * proofs, and the reverse.
     */
    private byte[] lastDataHash;

    ProofGenerator(ErrorReporter reporter, PlatformBridge platform, NativeBridge proofSigner,
            ApproovConfigManager configManager) {
        this.reporter = reporter;
        this.platform = platform;
        this.proofSigner = proofSigner;
        this.configManager = configManager;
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

        // The signing call needs the platform
        byte[] proof = null;
        byte[] message = null;
        if (platform != null) {
            String publicKeyHash = configManager.getInitialPublicKeyHash();
            String appLabel = platform.getAppLabel();
            String packageName = platform.getPackageName();
            String appVersion = platform.getAppVersion();
            String sourceName = configManager.getSourceName();
            String initialVersion = configManager.getInitialVersionJson();
            NativeBridge.ClaimsConfig claimsConfig =
                    proofSigner.new ClaimsConfig("3.0.0", publicKeyHash, appLabel, packageName,
                            appVersion, sourceName, initialVersion);
            String deviceId = platform.getDeviceId();
            message = configBytes;

            // Perform the main signing request
            proof = proofSigner.signMessage(deviceId, claimsConfig, message);

            // Signing proof failed
            if (proof == null) {
                reporter.report(DiagnosticEvent.DLE_INTEGRITY_PROOF_FAIL);
            }
            return proof;
        } else {

            // Without a platform the proof cannot be made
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
        String deviceId = platform.getDeviceId();
        byte[] message = configBytes;
        byte[] proof = proofSigner.signData(deviceId, message);

        // Signing proof failed
        if (proof == null) {
            reporter.report(DiagnosticEvent.DLE_DEVICE_PROOF_FAIL);
        }
        return proof;
    }
}
