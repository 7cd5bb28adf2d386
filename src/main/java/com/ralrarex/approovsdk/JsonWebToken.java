package com.ralrarex.approovsdk;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a JWT message. Note that the signature of the message has not been verified
 * when this class is instantiated -- call verifySignature() to perform the signature verification.
 */
class JsonWebToken {

    // Reporter for sending diagnostic logging messages
    private ErrorReporter reporter;

    // JWT header info
    private String header;

    // The encoded and decoded (URL-safe decoded base64) payload pairs
    private String encodedPayload;
    /**
     * Holds the decoded payload bytes; the constructor throws rather than leave this null, so
     * parsePayload can rely on it.
     */
    private byte[] payload;

    // The encoded and decoded (URL-safe decoded base64) signature pairs
    private String encodedSignature;
    /**
     * Decoded at construction only to reject a malformed token early; verifySignature decodes
     * encodedSignature again and uses its own local copy.
     */
    private byte[] signature;

    // Constructor for a JsonWebToken
    JsonWebToken(ErrorReporter reporter, String jwt) {

        // Store the reporter
        this.reporter = reporter;

        // Split the encoded JWT into the three encoded header/payload/signature parts -- parts are
        // in the form <header>.<payload>.<signature> where these pieces are all URL-safe base64
        // encoded without padding. Note that the complete JWT does not contain padded base64
        // encoding so we won't be performing that on the header for signature verification.
        String[] parts = jwt.split("\\.");
        // Exactly two dots are required; split drops trailing empty strings, so a token ending in
        // "." yields fewer than three parts and is rejected.
        if (parts.length == 3) {

            // Set our individual JWT parts for later verification requests
            header = parts[0];
            encodedPayload = parts[1];
            encodedSignature = parts[2];

            // Decode the payload and signature
            payload = Base64Codec.decodeUrlSafeBase64(encodedPayload);
            // The payload is decoded before the signature, so a token bad in both parts reports
            // the payload error.
            if (payload != null) {
                signature = Base64Codec.decodeUrlSafeBase64(encodedSignature);
                if (signature == null) {
                    throw new IllegalArgumentException("JWT signature format error");
                }
            } else {
                throw new IllegalArgumentException("JWT payload format error");
            }
        } else {
            throw new IllegalArgumentException("JWT not in three parts");
        }
    }

    // Compute the number of leading zeros in a range of array, keeping one zero (or returning -1)
    // where the following byte has its top bit set
    private int leadingZeros(byte[] array, int start, int end) {
        // Returns 0..32 for a 32-byte half, or -1 when the first byte is nonzero with its top bit
        // set (it needs a 0x00 pad in DER).
        int index = 0;
        while ((index + start < end) && (array[start+index] == 0)) index++;
        // A DER INTEGER is signed, so a high first byte must keep one leading zero. Example: 00 00
        // 9A .. gives 2, then 1, leaving 00 9A ...
        if ((array[start+index] & 0xff) > 0x7f) index--;
        return index;
    }

    // Parse the payload as JSON and return the resulting JSONObject
    JSONObject parsePayload() {
        JSONObject json = null;
        try {
            // Decodes with the platform default charset, not an explicit UTF-8.
            json = new JSONObject(new String(payload));
        } catch (JSONException e) {
            // A parse failure returns null, so callers must check for null.
            reporter.reportWithDetail(DiagnosticEvent.DLE_CONFIG_PAYLOAD_NOT_JSON, e.toString());
        }
        return json;
    }

    // Return if the encoded signature has been successfully verified -- note that the SHA256withECDSA
    // algorithm used is the JOSE format signature not the ASN.1 DER encoded version!
    boolean verifySignature(byte[] publicKeyEncoding) {
        boolean valid = false;

        // Attempt to create the EC public key from its X.509 encoding
        ECPublicKey publicKey;
        try {
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyEncoding);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            publicKey = (ECPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (InvalidKeySpecException e) {
            reporter.reportWithDetail(DiagnosticEvent.DLE_CONFIG_INVALID_KEY_SPEC, e.toString());
            return valid;
        } catch (NoSuchAlgorithmException e) {
            reporter.reportWithDetail(DiagnosticEvent.DLE_CONFIG_NO_SUCH_ALGO, e.toString());
            return valid;
        }

        // Signatures are performed over the URL encoded <header>.<payload> string converted to
        // bytes using UTF-8 encoding
        byte[] message = String.format("%s.%s", header, encodedPayload).getBytes(Charset.forName("UTF-8"));

        // Decode the signature bytes which (unusually for Java) are in JOSE format rather than the
        // more ubiquitous ASN.1 DER encoding. For ECDSA, the signature is formed from the 32-byte
        // R & S values as concatenated bytes (and for 256-bit ECDSA both are 32 bytes in size). We
        // still need to convert that format into an ASN.1 DER format for signature verification.
        byte[] signature;
        // This decode is not null-checked; the constructor has already proven it succeeds for this
        // encodedSignature.
        byte[] joseSignature = Base64Codec.decodeUrlSafeBase64(encodedSignature);
        // Only 64-byte JOSE signatures, two 32-byte halves for P-256, are accepted; any other size
        // is reported as an invalid JOSE signature.
        if (joseSignature.length == 64) {

            // Compute the adjusted R and S lengths where the sizes have been reduced by the number
            // of identified leading zeros
            int leadingZerosR = leadingZeros(joseSignature, 0, 32);
            int leadingZerosS = leadingZeros(joseSignature, 32, joseSignature.length);
            // A -1 count makes the length 33, room for the 0x00 pad byte. Example: R starting 0x9A
            // gives lengthR 33.
            int lengthR = 32 - leadingZerosR;
            int lengthS = 32 - leadingZerosS;

            // If the encoded signature is small enough then re-encode the original JOSE format
            // signature as a valid ASN.1 DER encoded signature
            int encodedSignatureLength = lengthR + 2 + 2 + lengthS;
            // The largest possible is 33 + 33 + 4 = 70, so this limit and the long form below are
            // never reached for 64-byte input.
            if (encodedSignatureLength <= 255) {
                int index = 0;
                // DER short form covers lengths up to 127; above that the length becomes 0x81
                // followed by one byte.
                if (encodedSignatureLength > 127) {
                    signature = new byte[encodedSignatureLength + 3];
                    signature[1] = (byte) 0x81;
                    index = 2;
                } else {
                    signature = new byte[encodedSignatureLength + 2];
                    index = 1;
                }
                signature[0] = (byte) 0x30;
                // For the long form index is 2, so this writes the byte after 0x81; otherwise it
                // writes the byte right after the 0x30 tag.
                signature[index++] = (byte) (encodedSignatureLength & 0xff);
                signature[index++] = (byte) 0x02;
                signature[index++] = (byte) lengthR;
                if (leadingZerosR < 0) {
                    signature[index++] = (byte) 0x00;
                    System.arraycopy(joseSignature, 0, signature, index, 32);
                    index += 32;
                } else {
                    // Copies the 32 - leadingZerosR bytes left after stripping, which is lengthR.
                    int copyCount = Math.min(32, lengthR);
                    System.arraycopy(joseSignature, leadingZerosR, signature, index, copyCount);
                    index += copyCount;
                }
                signature[index++] = (byte) 0x02;
                signature[index++] = (byte) lengthS;
                if (leadingZerosS < 0) {
                    signature[index++] = (byte) 0x00;
                    System.arraycopy(joseSignature, 32, signature, index, 32);
                } else {
                    int copyCount = Math.min(32, lengthS);
                    // Copies nothing after this, so index is left unchanged.
                    System.arraycopy(joseSignature, 32 + leadingZerosS, signature, index, copyCount);
                }
            } else {
                signature = null;
            }
        } else {
            signature = null;
        }

        // If the JOSE signature was improperly formed (incorrect size) then report it as an error
        if (signature == null) {
            reporter.report(DiagnosticEvent.DLE_INVALID_JOSE_SIGNATURE);
            return valid;
        }

        // Attempt to validate the signature
        try {
            // The JDK verifier expects DER, which is why the JOSE bytes were rebuilt above.
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(publicKey);
            sig.update(message);
            // A mismatch returns false without throwing, so no event is reported for it.
            valid = sig.verify(signature);
        } catch (InvalidKeyException e) {
            reporter.reportWithDetail(DiagnosticEvent.DLE_CONFIG_INVALID_KEY, e.toString());
            return valid;
        } catch (NoSuchAlgorithmException e) {
            reporter.reportWithDetail(DiagnosticEvent.DLE_CONFIG_NO_SUCH_ALGO, e.toString());
            return valid;
        } catch (SignatureException e) {
            reporter.reportWithDetail(DiagnosticEvent.DLE_CONFIG_SIG_EXCEPTION, e.toString());
            return valid;
        }
        return valid;
    }

    // countLeadingZeros helps with the JWS to DER signature conversion below
    private int countLeadingZeros(byte[] data, int offset, int length) {
        int leadingZeros = 0;

        // Worked number: for an R of 32 bytes beginning 0x00 0x00 0x85, two zeros are counted and
        // then one is given back because 0x85 > 127, giving 1 and a 31 byte INTEGER.
        while (((offset+leadingZeros) < length) && (data[offset+leadingZeros] == 0)) {
            leadingZeros++;
        }
        if ((data[offset+leadingZeros]&0xff) > 127) {
            leadingZeros--;
        }
        return leadingZeros;
    }

    // toDerSignature creates a DER encoded signature from a JWT style signature, which is larger and slightly
    // different in format. Note that this can result in a null value being returned in the case that the signature
    // is too large to be converted. We only use this on P-256 keys, which means the signature is a maximum of
    // 64 bytes and will conform to the spec.
    private byte[] toDerSignature(final byte[] sig) {
        // check that the signature length is as expected for P-256
        final int siglen = sig.length;
        // ES256 signatures are the 32 byte R followed by the 32 byte S.
        if (siglen != 64) {
            return null;
        }

        // count any leading zeros within the raw data as they don't need to appear in the target
        final int leadingZerosR = countLeadingZeros(sig, 0, 32);
        final int leadingZerosS = countLeadingZeros(sig, 32, sig.length);
        // A count of -1 gives a length of 33, which leaves room for the 0x00 sign byte.
        final int requiredLengthR = 32-leadingZerosR;
        final int requiredLengthS = 32-leadingZerosS;

        // check we can handle the resulting signature size
        int requiredSigLen = 2 + requiredLengthR + 2 + requiredLengthS;
        // The most the lengths can reach is 2+33+2+33 = 70, so the extended length branch is never
        // taken for 64 byte input.
        if (requiredSigLen > 0xff) {
            return null;
        }

        // build the DER formatted signature
        byte[] derSig;
        int derOffset;
        // DER lengths above 127 need the 0x81 long form followed by one length byte, which shifts
        // the body by one position.
        if (requiredSigLen > 0x7f) {
            derSig = new byte[0x03 + requiredSigLen]; // 0x03 is due to the requirement for an extended length
            derSig[1] = (byte)0x81;
            derOffset = 0x02;
        } else {
            derSig = new byte[0x02 + requiredSigLen];
            derOffset = 0x01;
        }

        // add the header
        derSig[0] = 0x30;
        derSig[derOffset++] = (byte)(requiredSigLen&0xff);

        // add the R
        derSig[derOffset++] = 0x02; // data type is INTEGER (2)
        derSig[derOffset++] = (byte)requiredLengthR;
        if (leadingZerosR < 0) {
            // prefix with a zero so the value stays positive
            derSig[derOffset++] = 0;
            System.arraycopy(sig, 0, derSig, derOffset, 32);
            derOffset += 32;
        } else {
            // skip the leading zeros
            System.arraycopy(sig, leadingZerosR, derSig, derOffset, Math.min(32, requiredLengthR));
            // The offset is not advanced after S because S is the last field written.
            derOffset += Math.min(32, requiredLengthR);
        }

        // add the S
        derSig[derOffset++] = 0x02; // data type is INTEGER (2)
        derSig[derOffset++] = (byte)requiredLengthS;
        if (leadingZerosS < 0) {
            // prefix with a zero so the value stays positive
            derSig[derOffset++] = 0;
            System.arraycopy(sig, 32, derSig, derOffset, 32);
        } else {
            // skip the leading zeros
            System.arraycopy(sig, 32+leadingZerosS, derSig, derOffset, Math.min(32, requiredLengthS));
        }
        return derSig;
    }

    // getPayloadJson gets the JSON object representing the claims payload
    JSONObject getPayloadJson() {
        JSONObject jsonPayload = null;
        try {
            // The payload bytes are decoded with the platform default charset.
            jsonPayload = new JSONObject(new String(payload));
        } catch (JSONException e) {
            // On a parse error this reports 1096 and returns null, so callers must check for null.
            reporter.report(1096, e.toString());
        }
        return jsonPayload;
    }
}
