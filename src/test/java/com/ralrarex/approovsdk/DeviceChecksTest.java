/*
 * Runs attestations against a CloudService and checks, in each recorded body, the results of the
 * service's command list: one array per handler name, with one entry per call in list order. The
 * attestation helper starts a fetch in the callback form, idles the main looper until the result
 * arrives, and requires exactly one new attestation. The second test needs no service: it writes a
 * small zip with an APK signing block, installs it through the shadow package manager, and drives
 * AttestationCallback's archive and scan methods directly.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ralrarex.stubs.service.CloudService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        // Counted first, so the check after the wait proves this fetch made one new attestation
        // instead of answering from a stored token.
        int before = service.attestationCount(null);
        CompletableFuture<Approov.TokenFetchResult> delivered = new CompletableFuture<>();
        call.accept(delivered::complete);
        while (!delivered.isDone()) {
            // Robolectric runs tasks posted to the main looper only when this thread idles it, so
            // each pass delivers whatever is pending; the sleep leaves the SDK's threads time
            // between passes.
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
            // A token fetch and then a custom JWT fetch are two separate attestations, so handlers
            // whose answer changes between attestations can be compared.
            JSONObject first = attestation(service, cb -> Approov.fetchApproovToken(cb, TokenJobsTest.API));
            JSONObject second = attestation(service, cb -> Approov.fetchCustomJWT(cb, "{\"k\":1}"));

            PackageManager pm = app.getPackageManager();
            String label = pm.getApplicationLabel(app.getApplicationInfo()).toString();
            StringBuilder installed = new StringBuilder();
            for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
                installed.append(info.packageName).append("\n");
            }
            // Two entries mean ajc_pc is called twice in the list: it answers 1, then 0.
            assertEquals(new JSONArray().put(1).put(0).toString(), first.getJSONArray("ajc_pc").toString());
            assertEquals(new JSONArray().put(label).put(JSONObject.NULL).toString(), first.getJSONArray("ajc_gpl").toString());
            // ajc_ipl answers every installed package name, each followed by a newline, in the
            // package manager's order.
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
            // This text is longer than 256 characters, so runChecks replaced it with an object
            // holding its length and SHA-256 hex; only the length can be checked.
            assertTrue(second.getJSONArray("ajc_gti").getJSONObject(0).getInt("length") > 256);
        } finally {
            service.stop();
        }
    }

    // a zip holding classes.dex (UTF-16 text) and hello.txt, with an empty APK signing block
    // before its central directory
    private static File signedApk(File apk) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write("dex frida-agent hooks".getBytes(StandardCharsets.UTF_16LE));
            out.putNextEntry(new ZipEntry("hello.txt"));
            out.write("hello world".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = zip.toByteArray();
        // ZipOutputStream writes no archive comment, so the end-of-central-directory record is the
        // last 22 bytes, and its central directory offset sits 16 bytes into it, at length - 6;
        // absolute reads and writes here use array indexes.
        ByteBuffer eocd = ByteBuffer.wrap(bytes, bytes.length - 22, 22).order(ByteOrder.LITTLE_ENDIAN);
        int centralDir = eocd.getInt(bytes.length - 6);
        // The block goes in front of the central directory, so that offset moves by 32 bytes; the
        // put writes through to bytes.
        eocd.putInt(bytes.length - 6, centralDir + 32);
        // An empty signing block: the size field 24 counts the trailing 8-byte size and the
        // 16-byte magic, so the block is 8 + 8 + 16 = 32 bytes in all.
        ByteBuffer block = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putLong(24).putLong(24)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes, 0, centralDir);
            out.write(block.array());
            out.write(bytes, centralDir, bytes.length - centralDir);
        }
        return apk;
    }

    @Test
    public void lastErrorAndEntryPatternScanOfAnInstalledApk() throws Exception {
        Application app = TokenJobsTest.hostApp();
        File apk = signedApk(new File(app.getFilesDir(), "scanned.apk"));
        PackageInfo scanned = new PackageInfo();
        scanned.packageName = "com.example.scanned";
        scanned.applicationInfo = new ApplicationInfo();
        scanned.applicationInfo.packageName = scanned.packageName;
        scanned.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(scanned);
        // a fresh callback, as AttestationServicesAndroid builds it, scans before any ajc_nce or ajc_css
        AttestationCallback callback = new AttestationCallback(app, new DeviceKeyStore());

        // A missing file answers -2 and leaves the exception's text as the last error; a readable
        // archive answers a positive value and clears that error.
        assertEquals(-2, callback.ajc_gao("cd", new File(app.getFilesDir(), "missing.apk").getPath()));
        assertTrue(callback.ajc_gle().startsWith("java.io.FileNotFoundException"));
        assertTrue(callback.ajc_gao("cd", apk.getPath()) > 0);
        assertNull(callback.ajc_gle());

        // both patterns of "hooks" match, the UTF16 one skipping the zero bytes
        callback.ajc_ass("hello.txt", "100", "hello");
        callback.ajc_ass("classes.dex", "1000", "frida", "UTF16", "hooks");
        callback.ajc_ass("hello.txt", "100", "hello", "", "hooks");
        String report = callback.ajc_sia("none", "60000", "0", "100000");
        // outputSize 11 is the byte length of "hello world".
        assertTrue(report, report.contains("uncompressing hello.txt, inputSize=11, outputSize=11, pattern=hello, SCAN-APP-MATCHED\n"));
        assertTrue(report, report.contains("pattern=frida, matched hooks\n"));
        assertTrue(report, report.contains("\nCONJUNCTION-SET hooks SCAN-APP-MATCHED\n"));

        // once one pattern of the name misses, the later ones of that name are not searched
        callback.ajc_css();
        callback.ajc_ass("hello.txt", "100", "absent", "", "hooks");
        callback.ajc_ass("classes.dex", "1000", "frida", "UTF16", "hooks");
        report = callback.ajc_sia("none", "60000", "0", "100000");
        assertTrue(report, report.contains("pattern=absent\n"));
        // The hello.txt pattern misses first, so the classes.dex pattern of the same name is never
        // reached, and that entry does not appear in the report.
        assertFalse(report, report.contains("classes.dex"));
        assertFalse(report, report.contains("CONJUNCTION-SET"));
    }
}
