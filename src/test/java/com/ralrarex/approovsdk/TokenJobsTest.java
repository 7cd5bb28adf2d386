/*
 * Exercises token fetching through Approov's static API against one CloudService shared by all
 * steps, which run in name order because each relies on the SDK state its predecessors left. Its
 * static helpers serve the other test classes too: startService configures pinned and unpinned
 * hosts, a predefined secure string and the accepted packages; hostApp prepares the Robolectric
 * application; initialized calls Approov.initialize with the service's initial config; and
 * viaCallback turns a callback-form fetch into a blocking call. The steps cover token reuse, URL
 * classification, data hash and user property, custom JWTs, configuration updates, activity
 * tracking and device token storage.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.ralrarex.approovsdk.isoproc.IsolatedService;
import com.ralrarex.stubs.service.CloudService;
import com.ralrarex.stubs.service.ServiceSettings;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The token jobs, through Approov's static methods, against the service stand-in. The SDK keeps
// one static instance, so the steps run in name order in this class's own JVM.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TokenJobsTest {

    /**
     * This host carries pins in both the initial and the updated configuration set up by
     * startService.
     */
    static final String API = "https://api.example.test/path";
    private static CloudService service;

    static CloudService startService(String... acceptedPackages) throws Exception {
        ServiceSettings settings = new ServiceSettings();
        // Port 0 lets the system choose a free port, which the service reports through port().
        settings.port = 0;
        settings.unprotectedHosts.add("open.example.test");
        settings.options.add("TrackAppActivity");
        settings.initialPins = new JSONObject().put("api.example.test",
                new JSONObject().put("public-key-sha256", new JSONArray().put("initial-pin")));
        settings.updatedPins = new JSONObject().put("api.example.test",
                new JSONObject().put("public-key-sha256", new JSONArray().put("updated-pin")));
        settings.secureStrings.put("greeting", "hello");
        // With no packages given the list stays empty; RefusedAppTest passes another app's package
        // to get a refusal.
        Collections.addAll(settings.acceptedPackages, acceptedPackages);
        return CloudService.start(settings);
    }

    // the host app of this test: an application whose device has an ANDROID_ID, and whose
    // isolated service Android binds when asked
    static Application hostApp() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, plus a binding of IsolatedService to an instance that Robolectric
        // sets up, so the SDK's bind request connects.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IsolatedService.class),
                Robolectric.setupService(IsolatedService.class).onBind(null));
        return app;
    }

    static Application initialized(CloudService service, String customerId) {
        Application app = hostApp();
        Approov.initialize(app, service.initialConfig(), customerId, null);
        return app;
    }

    static Approov.TokenFetchResult viaCallback(java.util.function.Consumer<Approov.TokenFetchCallback> call) throws Exception {
        CompletableFuture<Approov.TokenFetchResult> delivered = new CompletableFuture<>();
        call.accept(delivered::complete);
        // Waits up to 30 seconds; get throws TimeoutException if the callback never comes.
        return delivered.get(30, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() throws Exception {
        // Set up only on the first step; the later steps keep the same service and SDK instance.
        if (service == null) {
            service = startService();
            initialized(service, null);
        }
        // Robolectric resets the application between tests, so its ANDROID_ID and binding are
        // applied again each time.
        hostApp();
    }

    @AfterClass
    public static void tearDown() {
        service.stop();
    }

    @Test
    public void a_tokenIsFetchedThenServedFromTheNativeStore() throws Exception {
        Approov.TokenFetchResult result = Approov.fetchApproovTokenAndWait(API);
        assertEquals(Approov.TokenFetchStatus.SUCCESS, result.getStatus());
        JSONObject claims = service.verifyToken(result.getToken());
        assertEquals("api.example.test", claims.getString("aud"));
        // The first fetch of the class reports that the configuration changed.
        assertTrue(result.isConfigChanged());
        int attestations = service.attestationCount(null);

        // No new attestation: the second fetch and the callback form both return the stored token.
        Approov.TokenFetchResult again = Approov.fetchApproovTokenAndWait(API);
        assertEquals(result.getToken(), again.getToken());
        assertEquals(attestations, service.attestationCount(null));
        assertEquals(result.getToken(), viaCallback(cb -> Approov.fetchApproovToken(cb, API)).getToken());

        JSONObject loggable = new JSONObject(result.getLoggableToken());
        // sip holds the first six characters of the token's third dot-separated part, its
        // signature, and did matches the token's own claim.
        assertEquals(result.getToken().split("\\.")[2].substring(0, 6), loggable.getString("sip"));
        assertEquals(claims.getString("did"), loggable.getString("did"));
    }

    @Test
    public void b_urlsTheServiceDoesNotProtect() {
        // A plain http URL, a host the configuration doesn't name, and a host listed as
        // unprotected each get their own status.
        assertEquals(Approov.TokenFetchStatus.BAD_URL, Approov.fetchApproovTokenAndWait("http://api.example.test/").getStatus());
        assertEquals(Approov.TokenFetchStatus.UNKNOWN_URL, Approov.fetchApproovTokenAndWait("https://other.example.test/").getStatus());
        assertEquals(Approov.TokenFetchStatus.UNPROTECTED_URL, Approov.fetchApproovTokenAndWait("https://open.example.test/").getStatus());
    }

    @Test
    public void c_dataHashAndUserPropertyReachTheService() throws Exception {
        Approov.setUserProperty("p");
        Approov.setDataHashInToken("x");
        Approov.TokenFetchResult result = Approov.fetchApproovTokenAndWait(API);
        // The pay claim is the Base64 SHA-256 of the data hash's bytes; x is ASCII, so the default
        // charset gives the same bytes.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("x".getBytes()));
        assertEquals(hash, service.verifyToken(result.getToken()).getString("pay"));
        assertEquals("p", service.lastAttestation(Approov.getDeviceID()).getJSONObject("body").getString("userProperty"));
    }

    @Test
    public void c_userErrorReportForcesANewAttestationAPlainPropertyDoesNot() throws Exception {
        // Name order puts this step after c_dataHash; a plain property change reuses the token,
        // while $error forces an attestation whose reason the service records.
        int attestations = service.attestationCount(null);
        Approov.setUserProperty("q");
        Approov.fetchApproovTokenAndWait(API);
        assertEquals(attestations, service.attestationCount(null));
        Approov.setUserProperty("$error");
        Approov.fetchApproovTokenAndWait(API);
        assertEquals(attestations + 1, service.attestationCount(null));
        assertEquals("user-error-report", service.lastAttestation(Approov.getDeviceID()).getJSONObject("body").getString("reason"));
    }

    @Test
    public void d_customJwtCarriesTheClaims() throws Exception {
        Approov.TokenFetchResult result = Approov.fetchCustomJWTAndWait("{\"k\":1}");
        assertEquals(Approov.TokenFetchStatus.SUCCESS, result.getStatus());
        assertEquals(1, service.verifyToken(result.getToken()).getInt("k"));
        Approov.TokenFetchResult delivered = viaCallback(cb -> Approov.fetchCustomJWT(cb, "{\"k\":2}"));
        assertEquals(2, service.verifyToken(delivered.getToken()).getInt("k"));

        // A JSON array instead of an object is refused, and so is a payload with 8192 characters
        // in one value.
        assertThrows(IllegalArgumentException.class, () -> Approov.fetchCustomJWTAndWait("[1]"));
        String big = "{\"k\":\"" + new String(new char[8192]).replace('\0', 'a') + "\"}";
        assertThrows(IllegalArgumentException.class, () -> Approov.fetchCustomJWTAndWait(big));
    }

    @Test
    public void e_fetchConfigGivesTheNewerConfiguration() {
        // fetchConfig answers the service's dynamic configuration, and its pins replace the
        // initial ones.
        assertEquals(service.dynamicConfig(), Approov.fetchConfig());
        assertEquals(Collections.singletonList("updated-pin"), Approov.getPins("public-key-sha256").get("api.example.test"));
    }

    @Test
    public void f_activityIsReportedWithTheAttestation() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Approov.setActivity(activity);
        assertNotNull(Approov.getAccessibilityTracker());
        // A new data hash makes this fetch attest again, so the body carries the activity just
        // set.
        Approov.setDataHashInToken("y");
        assertEquals(Approov.TokenFetchStatus.SUCCESS, Approov.fetchApproovTokenAndWait(API).getStatus());
        JSONObject body = service.lastAttestation(Approov.getDeviceID()).getJSONObject("body");
        // actSig is the text of the activity's intent, as the SDK reported it.
        assertEquals(activity.getIntent().toString(), body.getString("actSig"));
        assertTrue(new JSONObject(body.getString("appMonitor")).length() > 0);

        // a configuration applied again keeps one registration, so each lifecycle event is traced once
        Application app = RuntimeEnvironment.getApplication();
        // Two monitors are built directly, one over ApproovConfigManager and PlatformState and one
        // over ApproovConfig and AndroidPlatform; each gets onConfigUpdated after construction,
        // and then one more activity is created.
        ErrorReporter reporter = new ErrorReporter(new AttestationServicesAndroid(app));
        ApproovConfigManager config = new ApproovConfigManager(reporter, service.initialConfig(), null, null);
        AppMonitor monitor = new AppMonitor(reporter, new PlatformState(reporter, app, "acc", null, null), config,
                new MetricsCollector(reporter), new ApproovState(reporter));
        monitor.onConfigUpdated(config);
        ApproovConfig signed = new ApproovConfig(reporter, service.initialConfig(), null, null);
        AppMonitor signedMonitor = new AppMonitor(reporter, new AndroidPlatform(reporter, app, "acc", null, null), signed,
                new EventCounter(reporter), new NetworkMeasurements(), new SessionState(reporter), new AttestationServicesAndroid(app));
        signedMonitor.onConfigUpdated(signed);
        Robolectric.buildActivity(Activity.class).setup();
        for (String status : new String[] {monitor.getStatusJson(), signedMonitor.getStateJson()}) {
            String trace = new JSONObject(status).getJSONArray("activityTrace").toString();
            // Splitting on the marker gives one more part than it has occurrences, so "a Created:
            // b" counts as 1.
            assertEquals(trace, 1, trace.split("Created: ").length - 1);
        }
    }

    @Test
    public void g_aClearedDeviceTokenIsNotReadBackFromTheOlderFile() {
        Application app = RuntimeEnvironment.getApplication();
        // The device token sits only in the older prefs file, the one without an account suffix.
        app.getSharedPreferences("approov-prefs", Context.MODE_PRIVATE).edit().putString("approov-dst", "old").commit();
        AndroidPlatform platform = new AndroidPlatform(null, app, "acc", null, null);
        assertEquals("old", platform.getStoredDst());
        // clearDst has to remove it there too, or getStoredDst would read the old value back.
        platform.clearDst();
        assertNull(platform.getStoredDst());
    }
}
