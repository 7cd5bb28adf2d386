/*
 * Starts the service with only another package accepted, so any attestation of this host app is
 * refused, and checks what the refusal yields before and after the service stops.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrarex.stubs.service.CloudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// What the SDK makes of a service that refuses the app, then of a service that has gone away.
@RunWith(RobolectricTestRunner.class)
public class RefusedAppTest {

    @Test
    public void refusedAppGetsTheReasonsThenServiceGoesAway() throws Exception {
        CloudService service = TokenJobsTest.startService("com.example.some.other.app");
        TokenJobsTest.initialized(service, null);
        Approov.TokenFetchResult result = Approov.fetchApproovTokenAndWait(TokenJobsTest.API);
        // The refusal still comes with reasons and an ARC, but whatever token it carries does not
        // verify at the service.
        assertTrue(result.getRejectionReasons().contains("not accepted"));
        assertNotNull(result.getARC());
        assertNull(service.verifyToken(result.getToken()));
        assertEquals(Approov.TokenFetchStatus.REJECTED, Approov.fetchSecureStringAndWait("greeting", null).getStatus());

        service.stop();
        Approov.setDataHashInToken("forces a new attestation");
        // A new data hash rules out the stored result, so the fetch has to reach the stopped
        // service.
        assertEquals(Approov.TokenFetchStatus.POOR_NETWORK, Approov.fetchApproovTokenAndWait(TokenJobsTest.API).getStatus());
    }
}
