package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ralrarex.stubs.service.CloudService;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The service's command list, run by the native side on AttestationCallback's handlers during
// attestations, with what each handler finds on the Robolectric device.
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    // the body of the attestation that one fetch in the callback form makes, while this test's
    // thread, the main thread, stays free to deliver what Android posts to it
    private static JSONObject attestation(CloudService service, Consumer<Approov.TokenFetchCallback> call) throws Exception {
        int before = service.attestationCount(null);
        CompletableFuture<Approov.TokenFetchResult> delivered = new CompletableFuture<>();
        call.accept(delivered::complete);
        while (!delivered.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(Approov.TokenFetchStatus.SUCCESS, delivered.get().getStatus());
        assertEquals(before + 1, service.attestationCount(null));
        return service.lastAttestation(Approov.getDeviceID()).getJSONObject("body");
    }

    @Test
    public void attestationsCarryWhatTheHandlersFoundOnTheDevice() throws Exception {
        CloudService service = TokenJobsTest.startService();
        try {
            Application app = TokenJobsTest.initialized(service, null);
            JSONObject first = attestation(service, cb -> Approov.fetchApproovToken(cb, TokenJobsTest.API));
            JSONObject second = attestation(service, cb -> Approov.fetchCustomJWT(cb, "{\"k\":1}"));

            PackageManager pm = app.getPackageManager();
            String label = pm.getApplicationLabel(app.getApplicationInfo()).toString();
            StringBuilder installed = new StringBuilder();
            for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
                installed.append(info.packageName).append("\n");
            }
            assertEquals(new JSONArray().put(1).put(0).toString(), first.getJSONArray("ajc_pc").toString());
            assertEquals(new JSONArray().put(label).put(JSONObject.NULL).toString(), first.getJSONArray("ajc_gpl").toString());
            assertEquals(installed.toString(), first.getJSONArray("ajc_ipl").getString(0));
            assertTrue(installed.toString().contains(app.getPackageName() + "\n"));
            // the isolated service found /proc/self/status
            assertEquals("[0]", first.getJSONArray("ajc_ifs").toString());
            // the property store created its value, then kept it
            assertEquals("[2]", first.getJSONArray("ajc_gpe").toString());
            assertEquals("[1]", second.getJSONArray("ajc_gpe").toString());
            // both forms of ajc_ass, and the device-key handlers answer: no Android Key Store here (-72)
            assertEquals("[0,0]", second.getJSONArray("ajc_ass").toString());
            assertEquals("[null]", second.getJSONArray("ajc_dkpk").toString());
            assertEquals("[-72]", second.getJSONArray("ajc_dke").toString());
            assertTrue(second.getJSONArray("ajc_sia").getString(0).endsWith("ms\n"));
            assertTrue(second.getJSONArray("ajc_gti").getJSONObject(0).getInt("length") > 256);
        } finally {
            service.stop();
        }
    }
}
