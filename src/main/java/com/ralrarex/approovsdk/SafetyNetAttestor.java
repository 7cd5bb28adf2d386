/*
 * Runs a SafetyNet attestation for a URL-safe Base64 nonce and leaves an integer status and a
 * message string for later reads. runAttestation decodes the nonce and checks that Google Play
 * services are available. It then calls attest, which starts the asynchronous request and blocks
 * on a latch for up to ten seconds until the success or failure listener fires. The listeners
 * write the shared status and errorMessage fields, so getStatus and getErrorMessage give the
 * outcome only after runAttestation returns.
 */
package com.ralrarex.approovsdk;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Run SafetyNet attestation
class SafetyNetAttestor {

	private int status;
	private String errorMessage;
	private Context context;

	// create a new SafetyNetAttestor
	SafetyNetAttestor(Context context) {
		this.context = context;
		this.status = 0;
		this.errorMessage = null;
	}

	// Run the SafetyNet attestation
	private int attest(byte[] nonce, String apiKey) {
		// The latch lets the calling thread wait for whichever listener fires, and each listener
		// counts it down once.
		final CountDownLatch done = new CountDownLatch(1);
		try {
			Task<SafetyNetApi.AttestationResponse> attestation = SafetyNet.getClient(context).attest(nonce, apiKey);
			attestation.addOnSuccessListener(
					new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
						@Override
						public void onSuccess(SafetyNetApi.AttestationResponse response) {
							// On success the JWS result string is stored in errorMessage, so
							// getErrorMessage returns it together with status 0.
							errorMessage = response.getJwsResult();
							status = 0;
							done.countDown();
						}
					}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					errorMessage = e.getMessage();
					if (e instanceof ApiException) {
						ApiException apiException = (ApiException) e;
						errorMessage = CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + " (" + apiException.getMessage() + ")";
					} else {
						errorMessage = e.getMessage();
					}
					// This path never changes status, so attest returns the -33 that
					// runAttestation set before calling it.
					done.countDown();
				}
			});
			try {
				if (!done.await(10, TimeUnit.SECONDS))
					return -34;
			} catch (InterruptedException e) {
				errorMessage = e.getMessage();
				return -35;
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return -36;
		}
		return status;
	}

	// Attest
	void runAttestation(String apiKey, String nonce) {
		this.status = -33;
		this.errorMessage = null;

		// get the nonce out
		byte[] nonceBytes = Base64Codec.decodeUrlSafeBase64(nonce);
		if (nonceBytes == null) {
			this.status = -45;
			return;
		}
		try {
			GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

			if (googleApiAvailability == null)
				this.status = -38;
			else {
				// Any result other than SUCCESS gives -37, and no attestation request is made.
				int rc = googleApiAvailability.isGooglePlayServicesAvailable(context);
				if (rc != ConnectionResult.SUCCESS)
					this.status = -37;
				else
					this.status = attest(nonceBytes, apiKey);
			}
		}
		catch (NoClassDefFoundError e) {
			// Thrown when the Play services classes are missing at run time; it maps to the same
			// -38 as a null availability instance.
			this.status = -38;
		}
		catch (Exception e) {
			this.status = -36;
		}
	}

	// return the status
	int getStatus() {
		return this.status;
	}

	// return error message
	String getErrorMessage() { return errorMessage; }
}
