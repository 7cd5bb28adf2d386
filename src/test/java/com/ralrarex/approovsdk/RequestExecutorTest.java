package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrarex.approovsdk.RequestExecutor.NetworkRequestType;
import com.ralrarex.stubs.service.CloudService;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rule executor over the OkHttp transport, as the token fetch drives it: routes of a type are
// tried in order, and network failures are flagged apart from refusals.
@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {

    @Test
    public void routesAreTriedInOrderAndNetworkFailuresAreFlagged() throws Exception {
        CloudService service = TokenJobsTest.startService();
        ErrorReporter reporter = new ErrorReporter(new AttestationServicesAndroid(RuntimeEnvironment.getApplication()));
        NetworkMeasurements registry = new NetworkMeasurements();
        RequestExecutor executor = new RequestExecutor(reporter, new NetworkServicesAndroid(reporter, registry));
        // Binding port 0 takes a free port. Closing the socket leaves nothing listening there, so
        // the "down" route fails to connect.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        String live = "http://127.0.0.1:" + service.port();
        // Routes of a type are tried in the order added, so "down" fails first and "up" then
        // answers.
        executor.addRoute(NetworkRequestType.NR_REPORT, "down", new URL("http://127.0.0.1:" + deadPort + "/report"), 2000, Collections.emptySet(), 0, 0);
        executor.addRoute(NetworkRequestType.NR_REPORT, "up", new URL(live + "/report"), 2000, Collections.emptySet(), 0, 0);
        Map<String, String> headers = new HashMap<>();
        headers.put("Acd", "stub-account");
        headers.put("Kid", "stub-key");
        headers.put("Did", "AAAAAAAAAAAAAAAAAAAAAA==");

        FailureFlag failed = new FailureFlag();
        NetworkTransport.TransportResponse response = executor.execute(NetworkRequestType.NR_REPORT, null, false, null, headers, failed, false);
        assertEquals(200, response.status);
        assertEquals("{}", response.body);
        // The request succeeded on the second route, yet the flag still records the first route's
        // network failure.
        assertTrue(failed.isFailed());

        FailureFlag silent = new FailureFlag();
        // With the last argument true the call gives no response, though the failure of "down" is
        // still flagged.
        assertNull(executor.execute(NetworkRequestType.NR_REPORT, null, false, null, headers, silent, true));
        assertTrue(silent.isFailed());

        // a refusal (400 for the wrong account) is no network failure, and the last route gives no result, after
        // the route's backoff for its retry code, here with equal minimum and maximum
        executor.addRoute(NetworkRequestType.NR_CONFIG, "refusing", new URL(live + "/config"), 2000, Collections.singleton(400), 10, 10);
        // The service refuses this account with 400, which is in the refusing route's retry codes.
        headers.put("Acd", "someone-else");
        FailureFlag refused = new FailureFlag();
        assertNull(executor.execute(NetworkRequestType.NR_CONFIG, null, false, null, headers, refused, false));
        assertFalse(refused.isFailed());
        // No route was added for NR_ATTEST, so there is nothing to try and no response.
        assertNull(executor.execute(NetworkRequestType.NR_ATTEST, null, false, null, headers, refused, false));

        // a preconnect's response is closed, which releases its connection
        executor.addRoute(NetworkRequestType.NR_PRECONNECT, "warm", new URL(live + "/config"), 2000, Collections.emptySet(), 0, 0);
        assertNull(executor.execute(NetworkRequestType.NR_PRECONNECT, null, false, null, headers, refused, false));
        // The preconnect measurement is recorded only after its response is closed, so this polls
        // up to 100 times at 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && !registry.getMeasurements().contains("preconnectTransaction"); i++)
            Thread.sleep(50);
        assertTrue(registry.getMeasurements(), registry.getMeasurements().contains("preconnectTransaction"));
        service.stop();
    }
}
