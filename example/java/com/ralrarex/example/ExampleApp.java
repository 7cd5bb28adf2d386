/*
 * Runs the SDK's public static API once, in a fixed order, inside a single Robolectric test, and
 * prints each call's outcome to standard output instead of asserting. The run method first
 * prepares the device, then reads the configuration, then walks through start-up, token fetches,
 * secure strings and measurement proofs. The order matters because every later call depends on the
 * first initialize succeeding, and the closing measurement proofs run only if a token fetch
 * returned a measurement configuration. show formats results, and tryCall wraps calls that may
 * throw so the run carries on.
 */
package com.ralrarex.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;

import com.ralrarex.approovsdk.Approov;
import com.ralrarex.approovsdk.isoproc.IsolatedService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

// The example host app. Robolectric plays the Android app (an Application context with the
// INTERNET permission); it initializes the SDK with the configuration the service stand-in wrote
// (system property example.config) and prints what each public call gives back.
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Target URL for the token fetches; the measurement fetch adds a query string to it.
     */
    private static final String API = "https://api.example.test/orders";

    /**
     * Prints one line per call as "call -> result"; string concatenation prints a null result as
     * "null".
     */
    private static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /**
     * This overload is chosen when the static type is TokenFetchResult, so fetch results print the
     * status and each listed field rather than the object's toString.
     */
    private static void show(String call, Approov.TokenFetchResult result) {
        show(call, result.getStatus() + " token=" + result.getToken() + " secureString=" + result.getSecureString()
                + " arc=" + result.getARC() + " rejectionReasons=" + result.getRejectionReasons()
                + " configChanged=" + result.isConfigChanged());
    }

    /**
     * Runs a call whose outcome may be an exception: prints "returned" if it completes, otherwise
     * the exception's simple class name and message, so one refused call does not end the run;
     * Errors are not caught.
     */
    private static void tryCall(String call, Runnable runnable) {
        try {
            runnable.run();
            show(call, "returned");
        } catch (RuntimeException e) {
            show(call, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants INTERNET on the shadow application so permission checks against it report the
        // permission as held.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // A fixed Android ID; ApproovStartTest shows the device ID is derived from this value and
        // the package name, so every run prints the same device ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a9c33d2b871");
        // Android's part of binding the SDK's isolated service, which the device checks use
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IsolatedService.class),
                Robolectric.setupService(IsolatedService.class).onBind(null));
        // The example.config system property names the file; trim drops a trailing newline; a
        // missing property makes Paths.get throw NullPointerException before any SDK call.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("example.config"))), StandardCharsets.UTF_8).trim();

        // start-up and the calls that need no service
        tryCall("getDeviceID() before initialize", Approov::getDeviceID);
        Approov.initialize(app, config, null, null);
        show("initialize(context, config, null, null)", "done");
        // ApproovStartTest shows a second plain initialize is refused with
        // IllegalArgumentException, so this goes through tryCall and the refusal is printed.
        tryCall("initialize again", () -> Approov.initialize(app, config, null, null));
        show("getSDKVersion(context)", Approov.getSDKVersion(app));
        show("getSDKID()", Approov.getSDKID());
        // Called directly, not through tryCall, so a refusal of this "reinit" initialize would
        // fail the run; the SDK ID printed next can be compared with the one above.
        Approov.initialize(app, config, null, "reinit");
        show("initialize(context, config, null, \"reinit\"), then getSDKID()", Approov.getSDKID());
        show("getDeviceID()", Approov.getDeviceID());
        // A 16-byte nonce; ApproovStartTest shows getMeasurementProof refuses any other length,
        // which the 15-byte call below tries.
        byte[] nonce = new byte[16];
        Arrays.fill(nonce, (byte) 1);
        Base64.Encoder b64 = Base64.getEncoder();
        // The key is 16 zero bytes and the measurement 32 zero bytes, both Base64;
        // ApproovStartTest shows the result is the Base64 HMAC-SHA256, under that key, of the
        // nonce followed by the measurement.
        show("getMeasurementProof(nonce, key, measurement)", Approov.getMeasurementProof(nonce, b64.encodeToString(new byte[16]), b64.encodeToString(new byte[32])));
        tryCall("getMeasurementProof(15-byte nonce, ...)", () -> Approov.getMeasurementProof(new byte[15], "", ""));
        // Pins before any fetch; the same call repeated after fetchConfig lets the two printouts
        // be compared.
        show("getPinsJSON(\"public-key-sha256\")", Approov.getPinsJSON("public-key-sha256"));

        // tokens
        show("getMessageSignature(\"m\") before any key", Approov.getMessageSignature("m"));
        // The user property and data hash are set before the first token fetch.
        Approov.setUserProperty("example-user");
        Approov.setDataHashInToken("example-data");
        Approov.TokenFetchResult token = Approov.fetchApproovTokenAndWait(API);
        show("fetchApproovTokenAndWait(" + API + ")", token);
        show("getLoggableToken()", token.getLoggableToken());
        // the main thread is free again: it delivers the isolated service's binding
        shadowOf(Looper.getMainLooper()).idle();
        // The callback completes this future with the result; get waits at most 30 seconds and
        // throws TimeoutException if nothing arrives, which fails the test.
        CompletableFuture<Approov.TokenFetchResult> delivered = new CompletableFuture<>();
        Approov.fetchApproovToken(delivered::complete, API);
        show("fetchApproovToken(callback, " + API + ")", delivered.get(30, TimeUnit.SECONDS));
        // These three URLs differ from API by scheme or host, and each printed status can be
        // compared with the one for API.
        show("fetchApproovTokenAndWait(http://api.example.test/)", Approov.fetchApproovTokenAndWait("http://api.example.test/"));
        show("fetchApproovTokenAndWait(https://unknown.example.test/)", Approov.fetchApproovTokenAndWait("https://unknown.example.test/"));
        show("fetchApproovTokenAndWait(https://open.example.test/)", Approov.fetchApproovTokenAndWait("https://open.example.test/"));
        show("fetchCustomJWTAndWait({\"k\":1})", Approov.fetchCustomJWTAndWait("{\"k\":1}"));
        // This payload is not JSON, so the call goes through tryCall.
        tryCall("fetchCustomJWTAndWait(not JSON)", () -> Approov.fetchCustomJWTAndWait("k=1"));
        show("fetchConfig()", Approov.fetchConfig());
        show("getPinsJSON(\"public-key-sha256\")", Approov.getPinsJSON("public-key-sha256"));
        // Robolectric builds the Activity and moves it through its lifecycle; since setActivity
        // returns nothing, the line printed is the activity's intent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Approov.setActivity(activity);
        show("setActivity(activity)", activity.getIntent());
        show("getAccessibilityTracker()", Approov.getAccessibilityTracker());

        // secure strings, message signatures and measurement
        show("getMessageSignature(\"m\")", Approov.getMessageSignature("m"));
        show("fetchSecureStringAndWait(\"greeting\", null)", Approov.fetchSecureStringAndWait("greeting", null));
        show("fetchSecureStringAndWait(\"nothing\", null)", Approov.fetchSecureStringAndWait("nothing", null));
        // A non-null second argument under "mine", followed by a read of the same key with null,
        // so the read comes after the write.
        show("fetchSecureStringAndWait(\"mine\", \"v\")", Approov.fetchSecureStringAndWait("mine", "v"));
        show("fetchSecureStringAndWait(\"mine\", null)", Approov.fetchSecureStringAndWait("mine", null));
        Approov.TokenFetchResult measured = Approov.fetchApproovTokenAndWait(API + "?measurement");
        show("fetchApproovTokenAndWait(" + API + "?measurement)", measured);
        // Null when the fetch result carries no measurement configuration, in which case both
        // proofs below are skipped.
        byte[] measurementConfig = measured.getMeasurementConfig();
        show("getMeasurementConfig()", measurementConfig == null ? null : b64.encodeToString(measurementConfig));
        if (measurementConfig != null) {
            show("getIntegrityMeasurementProof(nonce, config)", b64.encodeToString(Approov.getIntegrityMeasurementProof(nonce, measurementConfig)));
            show("getDeviceMeasurementProof(nonce, config)", b64.encodeToString(Approov.getDeviceMeasurementProof(nonce, measurementConfig)));
        }
    }
}
