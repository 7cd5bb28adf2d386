package com.ralrarex.approovsdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp transport that keeps one client and rebuilds it when the timeout or the pins map object
 * changes. The single TimingListener is shared by every client it builds.
 */
final class NetworkServicesAndroid extends NetworkTransport {
    private ErrorReporter reporter;
    private NetworkMeasurements registry;
    private boolean pingEnabled = false;
    private OkHttpClient httpClient = null;
    private Map <String, List<String>> pins = null;
    private int timeoutMillis = 0;
    private TimingListener eventListener = null;

    NetworkServicesAndroid(ErrorReporter reporter, NetworkMeasurements registry) {
        this.reporter = reporter;
        this.registry = registry;
        eventListener = new TimingListener();
    }

    /**
     * event listener to capture network request timings
     */
    class TimingListener extends EventListener {
        /**
         * Holds only the latest Call for each tag. Events from an older call under that tag no
         * longer match and are not timed. findTag scans the map and compares by identity.
         */
        private Map<String, Call> callsByTag = new HashMap<>();
        private Map<String, Long> startTimes = new HashMap<>();

        TimingListener() {
            super();
        }

        private synchronized void putCall(String tag, Call call) {
            callsByTag.put(tag, call);
        }

        /**
         * Only the DNS and Connect totals are zeroed. tag + "Transaction" is not reset here, so it
         * keeps adding across requests with that tag.
         */
        private synchronized void clearTimings(String tag) {
            registry.setTiming(tag + "DNS", 0);
            registry.setTiming(tag + "Connect", 0);
        }

        private synchronized String findTag(Call call) {
            for (Map.Entry<String,Call> e: callsByTag.entrySet()) {
                if (e.getValue() == call)
                    return e.getKey();
            }
            return null;
        }

        /**
         * Each tag has a single start slot shared by DNS, connect and transaction, so every start
         * overwrites the last. For example, a dnsStart at 1000 ms and a dnsEnd at 1040 ms add 40
         * to tag + "DNS".
         */
        private synchronized void recordStart(Call call) {
            String tag = findTag(call);
            if (tag != null)
                startTimes.put(tag, System.currentTimeMillis());
        }

        private synchronized void recordElapsed(String timing, Call call) {
            String tag = findTag(call);
            if (tag != null) {
                Long start = startTimes.get(tag);
                if (start != null) {
                    // The elapsed milliseconds are narrowed to int to match the registry's totals.
                    int delta = (int)(System.currentTimeMillis() - start);
                    registry.recordTiming(tag + timing, delta);
                }
            }
        }

        public void dnsStart(Call call, String domainName) {
            recordStart(call);
        }

        public void dnsEnd(Call call, String domainName, List<InetAddress> ipList) {
            recordElapsed("DNS", call);
            if (ipList.size() == 1)
                reporter.report(1218, "single address");
            else
                reporter.report(1218, Integer.toString(ipList.size()) + " addresses");
        }

        public void connectStart(Call call, InetSocketAddress ip, Proxy proxy) {
            recordStart(call);
            String address = ip.getAddress().getHostAddress();
            reporter.report(1241, address);
            // OkHttp raises connectStart on the calling thread before the socket connects. A ping
            // here therefore delays the connection, and its time falls inside the Connect timing.
            if (pingEnabled) {
                reporter.report(1242, address);
                int ret = ping(address);
                if (ret != 0)
                    reporter.report(1243, address);
            }
        }

        public void connectEnd(Call call, InetSocketAddress ip, Proxy proxy, Protocol protocol) {
            recordElapsed("Connect", call);
            String address = ip.getAddress().getHostAddress();
            reporter.report(1219, address);
        }

        public void connectionAcquired(Call call, Connection connection) {
            recordStart(call);
        }

        public void connectionReleased(Call call, Connection connection) {
            recordElapsed("Transaction", call);
        }
    }

    /**
     * (re)configure the HTTP client
     * @param timeout
     *     connect/read/write/call timeout in milliseconds
     * @param dynaPins
     *     map of domains to hash strings
     */
    private void configure(int timeout, Map<String, List<String>> dynaPins) { 
        // OkHttp treats 0 as no timeout for all four limits.
        long toMillis = timeout;
        OkHttpClient.Builder httpBuilder;

        httpBuilder = new OkHttpClient.Builder()
                            .eventListener(eventListener)
                            .connectTimeout(toMillis, TimeUnit.MILLISECONDS)
                            .readTimeout(toMillis, TimeUnit.MILLISECONDS)
                            .writeTimeout(toMillis, TimeUnit.MILLISECONDS)
                            .callTimeout(toMillis, TimeUnit.MILLISECONDS);

        if ((dynaPins != null) && !dynaPins.isEmpty()) {
            CertificatePinner.Builder certBuilder = new CertificatePinner.Builder();
            CertificatePinner cp;

            // add each host:hash pair
            for (Map.Entry<String, List<String>> item:dynaPins.entrySet()) {
                for (String b64Hash: item.getValue())
                    certBuilder = certBuilder.add(item.getKey(), new String[]{ "sha256/" + b64Hash });
            }

            cp = certBuilder.build();
            httpBuilder = httpBuilder.certificatePinner(cp);
        }

        reporter.report(1143, "" + timeout + "ms");
        httpClient = httpBuilder.build();
        // Kept by reference for the identity checks in send and preconnect. An empty map is stored
        // as it is, even though it installs no pinner.
        pins = dynaPins;
        timeoutMillis = timeout;
    }

    /**
     * look for a certificate chain in the causes of the exception,
     * returns the peer list from the exception, or NULL if it's not there
     */
    private List<? extends Certificate> getCertificateChain(SSLException e) {
        // Only the cause chain SSLException, then CertificateException, then
        // CertPathValidatorException yields certificates. Any other shape returns null, and
        // logCertificates then reports nothing.
        Throwable t = e.getCause();
        if (t instanceof CertificateException) {
            t = t.getCause();
            if (t instanceof CertPathValidatorException) {
                CertPathValidatorException cert = (CertPathValidatorException)t;
                return cert.getCertPath().getCertificates();
            }
        }

        return null;
    }

    /**
     * pull out the peer chain as logged into the stringified version of
     * the SSLPeerUnverifiedException
     */
    private void logPeerChain(SSLException e) {
        final String lineSep = System.lineSeparator();
        final String hashPrefix = "    sha256/";

        // This depends on the text layout of OkHttp's pinning failure message, and on its line
        // breaks matching System.lineSeparator(). With any other layout nothing is reported.
        String[] lines = e.toString().split(lineSep);
        boolean matched = false;
        int i = 0;

        while (i < lines.length) {
            String s = lines[i];
            if (s.startsWith("  Peer certificate chain:")) {
                matched = true;
                break;
            }
            i++;
        }

        // report each hash line directly following the peer chain header
        if (matched) {
            reporter.report(1258);
            i++;
            // Stops at the first line without the hash prefix, which ends the peer chain section
            // before the pinned-certificates list. Each reported value is the rest of the line
            // after the prefix.
            while ((i < lines.length) && lines[i].startsWith(hashPrefix)) {
                reporter.report(1259, lines[i].substring(hashPrefix.length()));
                i++;
            }
        }
    }

    /**
     * unwinds the certificates/exception into reportable information
     */
    private void logCertificates(SSLException e) {
        List<? extends Certificate> certs = getCertificateChain(e);
        if (certs == null)
           return; 

        for (Certificate crt: certs) {
            if (crt instanceof X509Certificate) {
                X509Certificate x509cert = (X509Certificate)crt;
                reporter.report(1257, x509cert.getIssuerX500Principal().toString());
            }           
        }
    } 

    /**
     * ping target to determine reachability
     * @param address
     *     IP address string to ping
     * @return
     *     0 for success, otherwise non-zero
     */   
    native int ping(String address);

    /**
     * read time of last ping attempt
     * @return
     *     time of last ping operation
     */
    native int readLastPingTime();

    /**
     * send an HTTP request
     * @param url
     *     URL to send
     * @param reqTimeoutMillis
     *     overall timeout for request
     * @param dynaPinMap
     *     pinning map (NULL for none)
     * @param strictPinning
     *     if true, a pinning failure is reported instead of retrying without pins
     * @param data
     *     bytes to send (NULL for none)
     * @return
     *     HTTP data (NULL for an I/O failure, otherwise uses pinningFailed to report on validating pins)
     */
    @Override
    TransportResponse send(String tag, URL url, int reqTimeoutMillis, Map<String, List<String>> dynaPinMap, boolean strictPinning, byte[] data, Map<String, String> headers) {
        // if the HTTP client is not configured or the TLS configuration has changed from the cached client version
        // create a new one
        if ((httpClient == null) || (pins != dynaPinMap) || (timeoutMillis != reqTimeoutMillis)) {
            configure(reqTimeoutMillis, dynaPinMap);
            if (tag.equals("resume"))
              reporter.report(1256);
        }


        // create request
        Request.Builder reqBuilder = new Request.Builder().url(url);
        // With data the request is a PUT of raw bytes; without it OkHttp sends a GET. headers is
        // iterated with no null check, so callers pass an empty map when there are none.
        if (data != null)
            reqBuilder = reqBuilder.put(RequestBody.create(MediaType.parse("application/octet-stream"), data));
        for (Map.Entry<String, String> entry: headers.entrySet())
            reqBuilder = reqBuilder.header(entry.getKey(), entry.getValue());
        Request request = reqBuilder.build();

        Response response = null;
        boolean done = false;
        // The loop runs at most twice. A non-strict pinning failure rebuilds the client with null
        // pins, so pins is null afterwards and a second failure takes the reporting branch.
        while (!done) {
            done = true;
            try {
                // The call must be registered under its tag before execute, so that listener
                // events raised during execute can find the tag. A later call with the same tag
                // replaces this one.
                Call call = httpClient.newCall(request);
                // remember the call so its timings can be tracked
                eventListener.putCall(tag, call);

                // make the HTTPS request waiting for the response
                response = call.execute();
            }
            catch(SSLPeerUnverifiedException | SSLHandshakeException e) {
                // report the pinning failure, unless pins are in use and not strict, in which
                // case retry once with a client without pinning
                if (strictPinning || (pins == null)) {
                    // OkHttp's CertificatePinner raises SSLPeerUnverifiedException on a pin
                    // mismatch, and its message carries the peer chain that logPeerChain reads. A
                    // handshake failure may instead carry the validator's chain in its causes.
                    if (e instanceof SSLPeerUnverifiedException) {
                        reporter.report(1111, e.toString());
                        logPeerChain(e);
                    }
                    else {
                        reporter.report(1173, e.toString());
                        logCertificates(e);
                    }
                    TransportResponse result = new TransportResponse();
                    result.pinningFailed = true;
                    return result;
                }
                else {
                    reporter.report(1142);

                    // force regeneration without pinning
                    configure(reqTimeoutMillis, null);

                    // and send the request again
                    done = false;
                }
            }
            catch(UnknownHostException e) {
                // UnknownHostException is an IOException, so this catch must come before the
                // general one. It returns an empty response rather than null, which keeps a lookup
                // failure apart from other I/O failures.
                reporter.report(1128, e.toString());
                return new TransportResponse();
            }
            catch(IOException e) {
                reporter.report(1024, e.toString());
                return null;
            }
        }

        if (response == null)
            return null;

        // report TLS parameters
        Handshake h = response.handshake();
        if (h != null) {
            String str = h.tlsVersion() + ", CipherSuite:" + h.cipherSuite();
            reporter.report(1144, str);
        }
    
        TransportResponse result = new TransportResponse();
        try {
            result.status = response.code();
            if (response.body() != null)
                result.body = response.body().string();
        }
        catch(IOException exp) {
            reporter.report(1025, exp.toString());
            response.close();
            return null;
        }

        response.close();
        // Timings are cleared only after a complete read. The error returns above leave them to
        // add into the next request under the same tag.
        eventListener.clearTimings(tag);

        return result;
    }

    // send an async HTTP request to a URL just to warm up the connection
    @Override
    void preconnect(String tag, URL url, int timeout, Map<String, List<String>> dynaPinMap, Map<String, String> headers) {
        if ((httpClient == null) || (pins != dynaPinMap) || (timeoutMillis != timeout)) {
            configure(timeout, dynaPinMap);
        }

        Request.Builder reqBuilder = new Request.Builder().url(url);
        for (Map.Entry<String, String> entry: headers.entrySet())
            reqBuilder = reqBuilder.header(entry.getKey(), entry.getValue());
        Request request = reqBuilder.build();

        Call call = httpClient.newCall(request);
        eventListener.putCall(tag, call);

        // The call runs on OkHttp's dispatcher thread, and ResponseCallback reports from there.
        // The listener and the registry are therefore used from several threads.
        call.enqueue(new ResponseCallback(tag));
    }

    // drop the HTTP client so it is recreated on the next request
    @Override
    void resetConnections() {
        // Pins and timeout are kept, but the null client makes the next send or preconnect call
        // configure again.
        httpClient = null;
    }

    // enable or disable pinging each host as it is connected
    @Override
    void setPingEnabled(boolean enabled) {
        pingEnabled = enabled;
    }

    // return the time of the last ping
    @Override
    int getLastPingTime() {
        return readLastPingTime();
    }

    @Override
    boolean isVerbose() {
        return true;
    }


    // brief network probe of a URL with a dummy pin, reporting the pins presented by the host
    @Override
    String probeHost(URL url, boolean connectOnly) {
        // The probe uses its own client with 2 second limits and no event listener, so it neither
        // replaces the shared client nor records timings.
        OkHttpClient httpClient;
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        long toMillis = 2000;
        
        httpBuilder = httpBuilder
                            .connectTimeout(toMillis, TimeUnit.MILLISECONDS)
                            .readTimeout(toMillis, TimeUnit.MILLISECONDS)
                            .writeTimeout(toMillis, TimeUnit.MILLISECONDS)
                            .callTimeout(toMillis, TimeUnit.MILLISECONDS);

        CertificatePinner.Builder certBuilder = new CertificatePinner.Builder();
        // When the host's chain does not match this pin, OkHttp's failure message lists the peer's
        // own sha256 pins, and the catch below collects them.
        final String dummyPin = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

        certBuilder = certBuilder.add(url.getHost(), 
                                      new String[]{ "sha256/" + dummyPin });

        CertificatePinner cp = certBuilder.build();
        httpBuilder = httpBuilder.certificatePinner(cp);

        httpClient = httpBuilder.build();

        // create the request
        Request request = new Request.Builder().url(url).build();

        Response response = null;
        
        // make a probe HTTP request and return the result synchronously 
        final String lineSep = System.lineSeparator();
        String text = "probe result for " + url.toString() + ":" + lineSep;

        try {
            Call call = httpClient.newCall(request);
            response = call.execute();
        }
        catch(SSLPeerUnverifiedException e) {
            if (connectOnly)
                return null;

            final String prefix = "    sha256/";
            final String constDummy = prefix + dummyPin;

            String[] lines = e.toString().split(lineSep);
            for (int i = 0; i < lines.length; i++) {
                // The failure message also lists the configured pin with the same prefix.
                // Excluding lines that start with the dummy pin leaves only the peer's pins.
                boolean blocked = lines[i].startsWith(prefix) && (!lines[i].startsWith(constDummy));
                if (blocked)
                   text += " " + lines[i].substring(prefix.length()) + lineSep;
            }
            return text;
        }
        catch(IOException e) {
            if (connectOnly)
                return null;
            return text + "IOException: " + e.toString() + lineSep;
        }

        if (response == null)
            return text + "NoResponse" + lineSep;
        response.close();

        // A status of 200 returns "CONNECT" whether or not connectOnly is set. With connectOnly,
        // every other outcome returns null.
        if (response.code() == 200)
            return "CONNECT";
 
        if (connectOnly)
            return null;

        return text + "HttpResponseCode: " + response.code() + lineSep;
    }

    // async response handler to just report the TLS handshake
    class ResponseCallback implements Callback {
        private String requestTag;

        ResponseCallback(String tag) {
            super();
            requestTag = tag;
        }

        public void onFailure(Call call, IOException e) {
            reporter.report(1231, e.toString());
        }

        public void onResponse(Call call, Response response) {
            Handshake h = response.handshake();
            if (h != null) {
                String str = h.tlsVersion() + ", CipherSuite:" + h.cipherSuite();
                reporter.report(1232, str);
            }
            else {
                reporter.report(1233);
            }

            // Timings are cleared only when a response arrives. After onFailure they stay for the
            // next request under this tag.
            eventListener.clearTimings(requestTag);
            response.close();
        }
    }
 }
