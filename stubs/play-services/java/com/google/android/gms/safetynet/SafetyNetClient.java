// A plain stand-in for Google Play services, which no registry serves. It holds only the members
// the SDK calls and answers as a device without Play services. It is compiled against and left out
// of the SDK's jar.
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class SafetyNetClient {
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    // No attestation service stands behind this stand-in, so the task fails: with the reason
    // Play services are unavailable on this device, or else because the API cannot be reached.
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        String reason = (availability == ConnectionResult.SERVICE_MISSING) ?
                "Google Play services are missing" : "SafetyNet API not available";
        // nonce and apiKey go unused, unlike SafetyNet, which sends them for attestation.
        return new Task<SafetyNetApi.AttestationResponse>(null,
                new ApiException(CommonStatusCodes.API_NOT_CONNECTED, reason));
    }
}
