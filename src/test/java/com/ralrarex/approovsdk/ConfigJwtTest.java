/*
 * Tests configuration parsing and the update rules on ApproovConfigManager, ApproovConfig,
 * JsonWebToken and Base64Codec directly, without the static Approov instance. setUp gives each
 * test a fresh ErrorReporter and a new key pair, and TestConfigs signs the payloads. The cases
 * cover signature checks, which updates are accepted given the current key, account and version,
 * the unversioned short form, and the codec's alias methods.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigJwtTest {

    private ErrorReporter reporter;
    private KeyPair key;

    @Before
    public void setUp() throws Exception {
        // The ErrorReporter is built over the Android attestation services of the Robolectric
        // application and is renewed for every test.
        reporter = new ErrorReporter(new AttestationServicesAndroid(RuntimeEnvironment.getApplication()));
        key = TestConfigs.newKey();
    }

    private ApproovConfigManager manager(String jwt) {
        return new ApproovConfigManager(reporter, jwt, null, null);
    }

    @Test
    public void signedConfigIsAcceptedAndGivesItsPins() throws Exception {
        ApproovConfigManager config = manager(TestConfigs.sign(key, TestConfigs.payload(key, "acc", 1, "api.test")));
        Map pins = config.getPinsForType("public-key-sha256");
        assertEquals(Collections.singletonList("pin-1"), pins.get("api.test"));
        // A pin type absent from the configuration gives an empty map, not null.
        assertTrue(config.getPinsForType("other-type").isEmpty());
    }

    @Test
    public void payloadAlteredAfterSigningIsRefused() throws Exception {
        String jwt = TestConfigs.sign(key, TestConfigs.payload(key, "acc", 1, "api.test"));
        // The forgery keeps the header and signature but swaps in a payload naming evil.test,
        // encoded as URL-safe Base64 without padding like a JWT part, so the signature no longer
        // covers it.
        String[] parts = jwt.split("\\.");
        JSONObject altered = TestConfigs.payload(key, "acc", 1, "evil.test");
        String forged = parts[0] + "." + java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(altered.toString().getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        try {
            manager(forged);
            fail("altered configuration accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Initial configuration not verified", e.getMessage());
        }
    }

    @Test
    public void updatesMustKeepTheKeyAndAccountAndMayMoveForward() throws Exception {
        ApproovConfigManager config = manager(TestConfigs.sign(key, TestConfigs.payload(key, "acc", 1, "api.test")));
        KeyPair other = TestConfigs.newKey();
        // A different signing key, then a different account: both are refused, and the state stays
        // Initial.
        assertFalse(config.updateConfig(TestConfigs.sign(other, TestConfigs.payload(other, "acc", 2, "x.test")), "dev", true));
        assertFalse(config.updateConfig(TestConfigs.sign(key, TestConfigs.payload(key, "other", 2, "x.test")), "dev", true));
        assertEquals(ApproovConfigManager.ConfigState.Initial, config.getState());

        String newer = TestConfigs.sign(key, TestConfigs.payload(key, "acc", 2, "new.test"));
        // Same key and account with major 2 over 1: accepted, the state becomes Updated, and the
        // update string is what fetchConfigString returns.
        assertTrue(config.updateConfig(newer, "dev", true));
        assertEquals(ApproovConfigManager.ConfigState.Updated, config.getState());
        assertEquals(Collections.singletonList("pin-2"), config.getPinsForType("public-key-sha256").get("new.test"));
        assertEquals(newer, config.fetchConfigString());
    }

    /**
     * Builds an update with version.minor_count set; putOpt adds version.device_id only when
     * device is not null.
     */
    private String update(int major, int minor, String device) throws Exception {
        JSONObject payload = TestConfigs.payload(key, "acc", major, "api.test");
        payload.getJSONObject("version").put("minor_count", minor).putOpt("device_id", device);
        return TestConfigs.sign(key, payload);
    }

    @Test
    public void updateVersionsAreJudgedAgainstTheCurrentOne() throws Exception {
        // Traced from current major 5: 4 is refused, 10006 is refused, 5.1 is refused with no
        // device or with another device, 5.1 for "dev" is accepted, then 10005 is accepted, after
        // which 6 is refused.
        ApproovConfigManager config = manager(TestConfigs.sign(key, TestConfigs.payload(key, "acc", 5, "api.test")));
        assertFalse(config.updateConfig(update(4, 0, null), "dev", false));
        assertFalse(config.updateConfig(update(10006, 0, null), "dev", false));
        assertFalse(config.updateConfig(update(5, 1, null), "dev", false));
        assertFalse(config.updateConfig(update(5, 1, "other"), "dev", false));
        assertTrue(config.updateConfig(update(5, 1, "dev"), "dev", false));
        assertTrue(config.updateConfig(update(10005, 0, null), "dev", false));
        assertFalse(config.updateConfig(update(6, 0, null), "dev", false));
        // ApproovConfig used directly, also at 5: 7 is accepted, then 6 is refused because it is
        // now judged against 7.
        ApproovConfig older = new ApproovConfig(reporter, TestConfigs.sign(key, TestConfigs.payload(key, "acc", 5, "api.test")), null, null);
        assertTrue(older.updateConfig(update(7, 0, null), "dev", false));
        assertFalse(older.updateConfig(update(6, 0, null), "dev", false));
        // Carries an unrecognized network_rules key; the update is refused.
        JSONObject unknownRule = TestConfigs.payload(key, "acc", 6, "api.test").put("network_rules",
                new JSONObject().put("bogus", new org.json.JSONArray()));
        assertFalse(config.updateConfig(TestConfigs.sign(key, unknownRule), "dev", false));
        try {
            // An initial configuration with a minor count and a device ID is refused with this
            // message.
            manager(update(1, 1, "dev"));
            fail("initial configuration with a minor version accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid initial configuration version", e.getMessage());
        }
    }

    @Test
    public void shortFormIsUnversionedUntilAKey0UpdateWithTheHashedKey() throws Exception {
        // The short form is "#account#hash", where hash is the Base64 SHA-256 of the encoded
        // public key; it leaves the manager unversioned with an empty config string.
        String hash = java.util.Base64.getEncoder().encodeToString(
                java.security.MessageDigest.getInstance("SHA-256").digest(key.getPublic().getEncoded()));
        ApproovConfigManager config = manager("#acc#" + hash);
        assertTrue(config.isUnversioned());
        assertEquals("", config.fetchConfigString());
        // While unversioned, a plain version 1 update is refused; the same payload with key_id
        // "key0" is accepted and ends the unversioned state.
        assertFalse(config.updateConfig(update(1, 0, null), "dev", false));
        String key0 = TestConfigs.sign(key, TestConfigs.payload(key, "acc", 1, "api.test").put("key_id", "key0"));
        assertTrue(config.updateConfig(key0, "dev", false));
        assertFalse(config.isUnversioned());
        try {
            // A four-part short form is refused with this message.
            manager("#acc#host#" + hash);
            fail("four part short form accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Initial configuration string format incorrect", e.getMessage());
        }
    }

    @Test
    public void codecAndTokenAnswerUnderEachOfTheirNames() throws Exception {
        // The test pairs these four bytes with the standard and URL-safe strings below; each
        // decoder accepts its alphabet under both names.
        byte[] data = {(byte) 0xfb, (byte) 0xff, 0x01, 0x7e};
        // standard alphabet, under both names
        assertArrayEquals(data, Base64Codec.decodeStandardBase64("+/8Bfg=="));
        assertArrayEquals(data, Base64Codec.decodeBase64("+/8Bfg=="));
        // URL-safe alphabet, with or without padding, under both names
        assertArrayEquals(data, Base64Codec.decodeUrlSafeBase64("-_8Bfg"));
        // The URL-safe decoder accepts padding, while the URL-safe encoder writes none.
        assertArrayEquals(data, Base64Codec.decodeBase64Url("-_8Bfg=="));
        assertEquals("-_8Bfg", Base64Codec.encodeBase64Url(data));
        assertEquals("+/8Bfg==", Base64Codec.encodeBase64(data));
        // URL-safe characters make the standard decoder return null rather than throw.
        assertNull(Base64Codec.decodeStandardBase64("-_8Bfg=="));

        JSONObject payload = TestConfigs.payload(key, "acc", 1, "api.test");
        JsonWebToken token = new JsonWebToken(reporter, TestConfigs.sign(key, payload));
        assertEquals("acc", token.parsePayload().getString("account_id"));
        assertEquals("acc", token.getPayloadJson().getString("account_id"));
        // The signature verifies only against the signing key's encoded public key.
        assertTrue(token.verifySignature(key.getPublic().getEncoded()));
        assertFalse(token.verifySignature(TestConfigs.newKey().getPublic().getEncoded()));
    }
}
