/*
 * Checks message signatures, secure strings and measurement proofs end to end: the SDK fetches
 * from a CloudService, and the service then verifies what the SDK produces. The service and the
 * SDK are set up once and shared by all methods. Each step therefore relies on the state its
 * predecessors left, such as the signing key that arrives with the first token.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ralrarex.stubs.service.CloudService;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

// Secure strings, message signatures and measurement proofs, through Approov's static methods,
// against the service stand-in; the steps run in name order in this class's own JVM.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecureJobsTest {

    private static CloudService service;
    private static Application app;

    @Before
    public void setUp() throws Exception {
        // Started only once, because the SDK's instance is static and the later steps need the
        // attestation that the first step makes.
        if (service == null) {
            service = TokenJobsTest.startService();
            app = TokenJobsTest.initialized(service, null);
        }
        // Robolectric gives each test a fresh application, so the ANDROID_ID and the
        // isolated-service binding are set again every time.
        TokenJobsTest.hostApp();
    }

    @AfterClass
    public static void tearDown() {
        service.stop();
    }

    @Test
    public void a_messageSignatureUsesTheKeyTheServiceIssued() {
        // Before any token fetch in this class the SDK holds no message signing key, so it has no
        // signature to give.
        assertNull(Approov.getMessageSignature("m"));
        assertEquals(Approov.TokenFetchStatus.SUCCESS, Approov.fetchApproovTokenAndWait(TokenJobsTest.API).getStatus());
        String signature = Approov.getMessageSignature("m");
        assertTrue(service.verifyMessageSignature(Approov.getDeviceID(), "m", signature));
        assertFalse(service.verifyMessageSignature(Approov.getDeviceID(), "n", signature));
    }

    @Test
    public void b_secureStringsArePredefinedOrStoredProtected() throws Exception {
        Approov.TokenFetchResult predefined = Approov.fetchSecureStringAndWait("greeting", null);
        assertEquals(Approov.TokenFetchStatus.SUCCESS, predefined.getStatus());
        assertEquals("hello", predefined.getSecureString());
        assertEquals(Approov.TokenFetchStatus.UNKNOWN_KEY, Approov.fetchSecureStringAndWait("nothing", null).getStatus());

        assertEquals("v", Approov.fetchSecureStringAndWait("mine", "v").getSecureString());
        // A key given with a value is kept in the account's preferences, though not as the plain
        // value, and is read back below through the callback form with no value given.
        String stored = app.getSharedPreferences("approov-prefs-stub-account", Context.MODE_PRIVATE)
                .getString("approov-secstring-mine", null);
        assertNotNull(stored);
        assertNotEquals("v", stored);
        assertEquals("v", TokenJobsTest.viaCallback(cb -> Approov.fetchSecureString(cb, "mine", null)).getSecureString());

        // An empty key and a 65-character key are both refused with an exception from the call
        // itself.
        assertThrows(IllegalArgumentException.class, () -> Approov.fetchSecureStringAndWait("", null));
        String longKey = new String(new char[65]).replace('\0', 'k');
        assertThrows(IllegalArgumentException.class, () -> Approov.fetchSecureStringAndWait(longKey, null));
    }

    @Test
    public void c_measurementProofsVerifyAtTheService() {
        Approov.TokenFetchResult result = Approov.fetchApproovTokenAndWait(TokenJobsTest.API + "?measurement");
        assertEquals(Approov.TokenFetchStatus.SUCCESS, result.getStatus());
        // Fetched with the measurement query, the result carries a measurement config, which the
        // proof calls below take back together with the nonce.
        byte[] config = result.getMeasurementConfig();
        assertNotNull(config);
        byte[] nonce = new byte[16];
        Arrays.fill(nonce, (byte) 5);
        String device = Approov.getDeviceID();
        assertTrue(service.verifyIntegrityProof(device, nonce, Approov.getIntegrityMeasurementProof(nonce, config)));
        assertTrue(service.verifyDeviceProof(device, nonce, Approov.getDeviceMeasurementProof(nonce, config)));
        // Each proof binds its own measurement, so an integrity proof fails when checked as a
        // device proof.
        assertFalse(service.verifyDeviceProof(device, nonce, Approov.getIntegrityMeasurementProof(nonce, config)));

        byte[] forged = config.clone();
        forged[0] ^= 1;
        // A single flipped bit makes the config fail its check, and a 15-byte nonce is refused as
        // well; both cases throw.
        assertThrows(IllegalArgumentException.class, () -> Approov.getIntegrityMeasurementProof(nonce, forged));
        assertThrows(IllegalArgumentException.class, () -> Approov.getDeviceMeasurementProof(new byte[15], config));
    }
}
