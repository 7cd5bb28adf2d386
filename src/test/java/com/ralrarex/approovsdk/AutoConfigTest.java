/*
 * Initializes against a running cloud service with "auto" as the update config, so the dynamic
 * configuration's pins replace the initial ones. The service is then stopped and the SDK
 * reinitialized. The test checks that the pins and fetchConfig still come from the dynamic
 * configuration kept from the first run.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ralrarex.stubs.service.CloudService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// initialize with "auto": the dynamic configuration is fetched at start, then taken from the store.
@RunWith(RobolectricTestRunner.class)
public class AutoConfigTest {

    @Test
    public void autoConfigIsFetchedAtStartThenTakenFromStore() throws Exception {
        CloudService service = TokenJobsTest.startService();
        Application app = TokenJobsTest.initialized(service, "auto");
        assertEquals(Collections.singletonList("updated-pin"), Approov.getPins("public-key-sha256").get("api.example.test"));

        // With the service stopped, the reinit can only get the updated pin from what the first
        // initialize stored.
        service.stop();
        Approov.initialize(app, service.initialConfig(), "auto", "reinit");
        assertEquals(Collections.singletonList("updated-pin"), Approov.getPins("public-key-sha256").get("api.example.test"));
        assertEquals(service.dynamicConfig(), Approov.fetchConfig());
    }
}
