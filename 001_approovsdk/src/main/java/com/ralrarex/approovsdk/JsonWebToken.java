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

// JsonWebToken provides the ability to process with a JSON web token (JWT) or JSON web signature (JWS), which
// in this case is of the ES256 type. Payload parsing is provided, and signature validation is supported.
class JsonWebToken {

    // error reporter
    private ErrorReporter reporter;

    // the JWT components expressed as base64url encoded strings
    private String header;
    private String payload;
    private String signature;

    // raw JWT payload and signature bytes
    private byte[] payloadBytes;
    private byte[] signatureBytes;

    // JsonWebToken creates a JWT instance from a valid JWT string
    JsonWebToken(ErrorReporter reporter, String jwtStr) {
        // store the reference to the error reporter
        this.reporter = reporter;

        // split the token on its separator
        String[] jwtSplit = jwtStr.split("\\.");

        // if the token didn't split in three sections it cannot be a JWT
        if (jwtSplit.length != 3) {
            throw new IllegalArgumentException("JWT not in three parts");
        }

        // pass the individual components which are expected to be base64url encoded
        header = jwtSplit[0];
        payload = jwtSplit[1];
        signature = jwtSplit[2];

        // pull apart the payload and signature
        payloadBytes = Base64Codec.decodeBase64Url(payload);
        if (payloadBytes == null) {
            throw new IllegalArgumentException("JWT payload format error");
        }
        // The header is kept only as its encoded text because signature checks need the original
        // base64url form.
        signatureBytes = Base64Codec.decodeBase64Url(signature);
        if (signatureBytes == null) {
            throw new IllegalArgumentException("JWT signature format error");
        }
    }

    // countLeadingZeros helps with the JWS to DER signature conversion below
    private int countLeadingZeros(byte[] data, int offset, int length) {
        int leadingZeros = 0;

        // Worked number: for an R of 32 bytes beginning 0x00 0x00 0x85, two zeros are counted and
        // then one is given back because 0x85 > 127, giving 1 and a 31 byte INTEGER.
        while (((offset+leadingZeros) < length) && (data[offset+leadingZeros] == 0)) {
            leadingZeros++;
        }
        if (((int)(data[offset+leadingZeros])&0xff) > 127) {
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
            jsonPayload = new JSONObject(new String(payloadBytes));
        } catch (JSONException e) {
            // On a parse error this reports 1096 and returns null, so callers must check for null.
            reporter.report(1096, e.toString());
        }
        return jsonPayload;
    }

    // verifySignature checks that the JWT signature verifies as a valid ES256 signature and thus provides cryptographic
    // evidence that the payload was produced by the expected party and hasn't been tampered with.
    boolean verifySignature(byte[] publicKeyBytes) {

        // recreate the public key object from its encoding as a X.509 SubjectPublicKeyInfo
        ECPublicKey publicKey;
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            publicKey = (ECPublicKey)keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            reporter.report(1097, e.toString());
            return false;
        } catch (NoSuchAlgorithmException e) {
            reporter.report(1098, e.toString());
            return false;
        }

        // regenerate the signature inputs so they can be checked, this being the base64url encoded header joined
        // to the base64url encoded payload which then forms the input to the signature calculation
        byte[] sigInput = String.format("%s.%s", header, payload).getBytes(Charset.forName("UTF-8"));

        // convert from the JWS signature format to the DER format
        byte[] sig = toDerSignature(Base64Codec.decodeBase64Url(this.signature));
        if (sig == null) {
            reporter.report(1118);
            return false;
        }

        // check the signature
        boolean result = false;
        try {
            Signature ecdsaSignature = Signature.getInstance("SHA256withECDSA");
            ecdsaSignature.initVerify(publicKey);
            ecdsaSignature.update(sigInput);
            result = ecdsaSignature.verify(sig);
        } catch (InvalidKeyException e) {
            reporter.report(1115, e.toString());
        } catch (NoSuchAlgorithmException e) {
            reporter.report(1098, e.toString());
        } catch (SignatureException e) {
            reporter.report(1116, e.toString());
        }

        // Every exception path leaves result false, so only a successful verify returns true.
        return result;
    }
}
