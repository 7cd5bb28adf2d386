// Stand-in for the cloud service, which can't be had here: ES256 (P-256) compact JWS signing and
// checking for the local stand-in service, with the JOSE raw R||S signature form.
package com.ralrarex.stubs.service;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

public final class Es256 {
    static final String HEADER = "{\"alg\":\"ES256\",\"typ\":\"JWT\"}";

    private Es256() {
    }

    public static KeyPair newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** b64url(header).b64url(payload).b64url(R||S) */
    public static String sign(PrivateKey key, String payload) throws GeneralSecurityException {
        String input = b64url(HEADER.getBytes(StandardCharsets.UTF_8)) + "." + b64url(payload.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(input.getBytes(StandardCharsets.UTF_8));
        return input + "." + b64url(derToRaw(signer.sign()));
    }

    /** the payload of a JWT whose signature verifies with the key, else null */
    static JSONObject verify(PublicKey key, String jwt) {
        try {
            String[] parts = jwt.split("\\.", -1);
            byte[] raw = parts.length == 3 ? Base64.getUrlDecoder().decode(parts[2]) : null;
            if (raw == null || raw.length != 64)
                return null;
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(rawToDer(raw)))
                return null;
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** DER SEQUENCE { INTEGER r, INTEGER s } (short-form lengths for P-256) to 32-byte R || S */
    static byte[] derToRaw(byte[] der) {
        byte[] raw = new byte[64];
        int index = 2;
        for (int half = 0; half < 2; half++) {
            int length = der[index + 1];
            int skip = Math.max(0, length - 32);
            System.arraycopy(der, index + 2 + skip, raw, half * 32 + 32 - (length - skip), length - skip);
            index += 2 + length;
        }
        return raw;
    }

    static byte[] rawToDer(byte[] raw) {
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(4 + r.length + s.length);
        out.write(2);
        out.write(r.length);
        out.write(r, 0, r.length);
        out.write(2);
        out.write(s.length);
        out.write(s, 0, s.length);
        return out.toByteArray();
    }
}
