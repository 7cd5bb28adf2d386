package com.ralrarex.approovsdk;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CertificatePinner;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

// HTTP client which does pinning.
//
// Currently this uses OkHTTP.
//
final class PinnedHttpClient extends HttpFetcher {
	// instance data
	private ErrorReporter logger;
	private OkHttpClient client = null;
	private Map pins = null;
	private int timeoutMs = 0;

	// constructor
	PinnedHttpClient(ErrorReporter logger) {
		this.logger = logger;
	}

	// Rebuild the OkHttp client to be a new HTTP client using pins and a timeout
	//
	private void rebuildClient(int timeoutMs, Map pins) {
		// A timeout of zero means OkHttp applies no limit to that phase.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.callTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		if ((pins != null) && (!pins.isEmpty())) {
			CertificatePinner.Builder certBuilder = new CertificatePinner.Builder();
			Iterator it = pins.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry pair = (Map.Entry) it.next();
				List<String> hashList = (List<String>)pair.getValue();
				for (String hash : hashList) {
					// The certificate pinner expects each pin as "sha256/" followed by the hash,
					// so the prefix is added here.
					certBuilder = certBuilder.add((String) pair.getKey(), "sha256/" + hash);
				}
			}
			CertificatePinner certPinner = certBuilder.build();
			builder = builder.certificatePinner(certPinner);
		}
		logger.reportWithDetail(DiagnosticEvent.DLE_BUILD_OKHTTPCLIENT, "" + timeoutMs + "ms");
		// now we build the client that does the fetch
		client = builder.build();
		// Kept so fetch can tell whether a later call uses the same pins map and timeout.
		this.pins = pins;
		this.timeoutMs = timeoutMs;
	}

	// Do fetch
	//
	@Override
	FetchResponse fetch(URL url, int timeoutMs,  Map pins, boolean isOkToBackoffPins, byte[] requestData, Map headers) {
		// Rebuild the client if there is none yet or its pins or timeout have changed
		boolean needRebuild = (client == null) || (this.pins != pins) || (this.timeoutMs != timeoutMs);
		// Pins are compared by reference, so a new map with equal contents still forces a rebuild.
		if (needRebuild)
			rebuildClient(timeoutMs, pins);
		// Build the request
		Request.Builder builder = new Request.Builder().url(url);
		// Supplying data turns the request into a PUT; without it OkHttp sends a GET.
		if (requestData != null) {
			RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), requestData);
			builder = builder.put(body);
		}
		// Headers must not be null; a repeated name keeps only the last value.
		for (Object o : headers.entrySet()) {
		    Map.Entry pair = (Map.Entry)o;
		    builder = builder.header((String)pair.getKey(), (String)pair.getValue());
        }
        Request request = builder.build();
		// The fetch may be retried once with pins turned off
		Response response = null;
		boolean doFetch = true;
		while (doFetch) {
			doFetch = false; // assume we are not going to retry
			try {
				response = client.newCall(request).execute();
			}
			catch (SSLPeerUnverifiedException | SSLHandshakeException e) {
				// pin failure, if the flag is set and while the client still has pins, retry with a client rebuilt without pins
				if (isOkToBackoffPins && this.pins != null) {
					logger.report(DiagnosticEvent.DLE_PINNING_BACKOFF);
					// The rebuilt client holds null pins, so a second pin failure in this fetch is
					// not retried. The next fetch passes its pins again, which differ from null,
					// so pinning returns then.
					rebuildClient(timeoutMs, null);
					doFetch = true;
				}
				else {
					// report the failure and return a response marked as successful with no message
					if (e instanceof SSLPeerUnverifiedException) {
						logger.reportWithDetail(DiagnosticEvent.DLE_SSL_PEER_UNVERIFIED, e.toString());
					} else {
						logger.reportWithDetail(DiagnosticEvent.DLE_SSL_HANDSHAKE_FAIL, e.toString());
					}
					FetchResponse fetchResponse = new FetchResponse();
					fetchResponse.success = true;
					return fetchResponse;
				}
			}
			catch (UnknownHostException e) {
				// Must be caught before IOException, which it extends; an unknown host gives an
				// empty response rather than null.
				logger.reportWithDetail(DiagnosticEvent.DLE_UNKNOWN_HOST, e.toString());
	    		return new FetchResponse();
			}
			catch (IOException e) {
				logger.reportWithDetail(DiagnosticEvent.DLE_EXEC_IO_EXCEPTION, e.toString());
				return null;
			}
		}

		if (response == null) {
	    	return null;
		}

		// Get out all of the relevant OkHttp specific objects from the fetch.
		ResponseBody body;
		Handshake handshake;
		handshake = response.handshake();
		if (handshake != null) {
			String desc = handshake.tlsVersion() + ", CipherSuite:" + handshake.cipherSuite();
			logger.reportWithDetail(DiagnosticEvent.DLE_TLS_HANDSHAKE, desc);
		}
		FetchResponse fetchResponse = new FetchResponse();
		try {
			fetchResponse.statusCode = response.code();
			body = response.body();
			if (body != null)
				fetchResponse.message = response.body().string();
		} catch (IOException e) {
			logger.reportWithDetail(DiagnosticEvent.DLE_BODY_IO_EXCEPTION, e.toString());
			// The response is closed on both paths to release its connection.
			response.close();
			return null;
		}
		response.close();
		return fetchResponse;
	}

	// cancel
	//
	@Override
	void cancel() {
		// fully forget the client
		client = null;
	}
}
