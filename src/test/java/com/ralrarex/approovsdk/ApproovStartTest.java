/*
 * Checks the SDK jobs that need no network service, through its static API: refusal before
 * initialize, a single initialize followed by reinit, device and SDK IDs, the measurement proof
 * and the configured pins. The tests share the SDK's one static instance and the cached config
 * string. a_ must therefore run before any initialize, and c_ and d_ rely on the initialize done
 * in b_.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.provider.Settings;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The jobs that need no service, through Approov's static methods. The SDK keeps one static
// instance, so the steps run in name order in this class's own JVM.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApproovStartTest {

    /**
     * The reinit secret, Base64; config() stores its SHA-256 as reinit_hash, and b_ shows that a
     * reinit whose secret does not hash to it is refused.
     */
    private static final String SECRET = Base64.getEncoder().encodeToString("reinit secret".getBytes());
    /**
     * The device ID a successful reinit installs: 16 bytes, Base64.
     */
    private static final String DEVICE = Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});

    /**
     * Cached so every test in this JVM initializes with the same signed config string.
     */
    private static String config;

    private static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // The same Android ID on each call; b_ derives the expected device ID from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return app;
    }

    private static String config() throws Exception {
        if (config == null) {
            KeyPair key = TestConfigs.newKey();
            // Account acc, version 1, host api.test, plus reinit_hash, the Base64 SHA-256 of the
            // decoded SECRET bytes.
            JSONObject payload = TestConfigs.payload(key, "acc", 1, "api.test").put("reinit_hash",
                    Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(SECRET))));
            config = TestConfigs.sign(key, payload);
        }
        return config;
    }

    @Test
    public void a_callsBeforeInitializeAreRefused() throws Exception {
        assertThrows(IllegalStateException.class, () -> Approov.getDeviceID());
        assertThrows(IllegalStateException.class, () -> Approov.getPins("public-key-sha256"));
        assertThrows(IllegalStateException.class, () -> Approov.fetchApproovTokenAndWait("https://api.test/"));
        assertThrows(IllegalStateException.class, () -> Approov.setUserProperty("p"));
        assertThrows(IllegalStateException.class, () -> Approov.getMeasurementProof(new byte[16], "", ""));
        // A null context or a null config fails with IllegalArgumentException rather than
        // IllegalStateException, and b_ still finds the SDK uninitialized afterwards.
        assertThrows(IllegalArgumentException.class, () -> Approov.initialize(null, config(), null, null));
        assertThrows(IllegalArgumentException.class, () -> Approov.initialize(app(), null, null, null));
    }

    @Test
    public void b_initializeOnceThenOnlyReinit() throws Exception {
        Approov.initialize(app(), config(), null, null);
        assertThrows(IllegalArgumentException.class, () -> Approov.initialize(app(), config(), null, null));
        assertEquals("3.0.0", Approov.getSDKVersion(app()));

        long id = Approov.getSDKID();
        assertEquals(id, Approov.getSDKID());
        // Expected device ID: the first 16 bytes of SHA-256 over the Android ID string followed by
        // the package name, Base64, so 24 characters; it is read twice to show it is stable.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("a1b2c3d4e5f60718" + app().getPackageName()).getBytes());
        String derived = Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 16));
        assertEquals(derived, Approov.getDeviceID());
        assertEquals(derived, Approov.getDeviceID());

        // The comment has the form "reinit:<Base64 secret>:<Base64 device ID>"; the secret matches
        // reinit_hash, so the device ID becomes DEVICE and the SDK ID changes.
        Approov.initialize(app(), config(), null, "reinit:" + SECRET + ":" + DEVICE);
        assertEquals(DEVICE, Approov.getDeviceID());
        assertNotEquals(id, Approov.getSDKID());
        String wrong = Base64.getEncoder().encodeToString("wrong".getBytes());
        // The same form with a secret that does not hash to reinit_hash is refused.
        assertThrows(IllegalArgumentException.class, () -> Approov.initialize(app(), config(), null, "reinit:" + wrong + ":" + DEVICE));
    }

    @Test
    public void c_measurementProofIsTheHmacOfNonceAndMeasurement() throws Exception {
        byte[] nonce = new byte[16];
        byte[] key = new byte[16];
        byte[] measurement = new byte[32];
        Arrays.fill(nonce, (byte) 7);
        Arrays.fill(key, (byte) 9);
        Arrays.fill(measurement, (byte) 3);
        // Expected proof: HMAC-SHA256 keyed by key, over the nonce and then the measurement,
        // Base64.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(nonce);
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(measurement));
        Base64.Encoder b64 = Base64.getEncoder();
        assertEquals(expected, Approov.getMeasurementProof(nonce, b64.encodeToString(key), b64.encodeToString(measurement)));

        // Each case is one byte short in turn: a 15-byte nonce, a 15-byte key, a 31-byte
        // measurement.
        assertThrows(IllegalArgumentException.class, () -> Approov.getMeasurementProof(new byte[15], b64.encodeToString(key), b64.encodeToString(measurement)));
        assertThrows(IllegalArgumentException.class, () -> Approov.getMeasurementProof(nonce, b64.encodeToString(new byte[15]), b64.encodeToString(measurement)));
        assertThrows(IllegalArgumentException.class, () -> Approov.getMeasurementProof(nonce, b64.encodeToString(key), b64.encodeToString(new byte[31])));
    }

    @Test
    public void d_pinsComeFromTheConfiguration() throws Exception {
        // Pins map each host to its list; the version 1 payload gives api.test the single pin
        // "pin-1", and the JSON form is that same map serialized.
        assertEquals(Collections.singletonList("pin-1"), Approov.getPins("public-key-sha256").get("api.test"));
        assertEquals("{\"api.test\":[\"pin-1\"]}", Approov.getPinsJSON("public-key-sha256"));
        assertThrows(IllegalArgumentException.class, () -> Approov.getPins(null));
        assertThrows(IllegalArgumentException.class, () -> Approov.getPinsJSON(null));
    }
}
