// Stand-in for the cloud service, which can't be had here: a small HTTP server on 127.0.0.1 that
// issues the signed configurations and answers the SDK's network rules (config, refresh, attest,
// reattest, calibrate, failover, report) from what each request carries, as agreed with the
// native stand-in in the stand-in protocol. Tests start it in-process; main runs it as a program.
package com.ralrarex.stubs.service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each route runs the same header checks in answer before it touches any per-device state, and
 * every reply, including errors, is a JSON object written by handle.
 */
public final class CloudService {
    /**
     * The same list both registers one HTTP context per type and builds the network_rules in
     * signed configurations; report has no case in answer, so after the header checks it gets an
     * empty reply.
     */
    private static final List<String> RULE_TYPES = List.of("config", "refresh", "attest", "reattest", "calibrate", "failover", "report");

    /** what the service remembers about one device (header Did) */
    private static final class Device {
        /**
         * Last nonce issued by config, refresh or calibrate; each issue replaces it, so attest
         * accepts only the most recent one.
         */
        String nt;
        /**
         * Set only by refresh, so a device must refresh before any attest or reattest can pass the
         * Clh check.
         */
        String cl;
        /**
         * Replaced by each accepted attestation, so verifyMessageSignature only accepts signatures
         * made with the newest key.
         */
        byte[] msk;
        /**
         * The nt that was current when Imh or Dmh last arrived; it is kept apart from nt because
         * later nonce issues replace nt, while proofs must use the key of the nonce the
         * measurement came with.
         */
        String measuredNt;
        String imh;
        String dmh;
        JSONObject lastAttestation;
        /**
         * Counts attest/reattest calls that passed the nonce and Clh checks, including ones later
         * refused for their package, since the increment comes before the package test.
         */
        int attestations;
    }

    private final ServiceSettings settings;
    /**
     * Signs both configurations, accepted tokens and custom JWTs; verifyToken checks against its
     * public half.
     */
    private final KeyPair key = Es256.newKey();
    /**
     * Signs tokens for refused packages, so they are well-formed JWTs that still fail verifyToken.
     */
    private final KeyPair throwawayKey = Es256.newKey();
    private final SecureRandom random = new SecureRandom();
    /**
     * A plain HashMap, guarded by the synchronized methods, answer among them, which handler
     * threads share.
     */
    private final Map<String, Device> devices = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private String initialConfig;
    private String dynamicConfig;
    /**
     * Starts at 2 so the dynamic configuration is always newer than the initial one, which is
     * signed as major 1.
     */
    private int dynamicMajor = 2;
    private JSONObject dynamicPins;

    private CloudService(ServiceSettings settings) {
        this.settings = settings;
        // Replaced only by a non-null argument to publishConfig.
        this.dynamicPins = settings.updatedPins;
    }

    /** binds 127.0.0.1 on the settings' port (0 = a free port), signs the configurations and starts serving */
    public static CloudService start(ServiceSettings settings) throws IOException {
        CloudService service = new CloudService(settings);
        // The server is bound before the configurations are signed because signConfig reads
        // port(); with port 0 this yields the port actually chosen.
        service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", settings.port), 0);
        for (String type : RULE_TYPES)
            service.server.createContext("/" + type, exchange -> service.handle(exchange, type));
        // The initial configuration is signed once here and never re-signed.
        service.initialConfig = service.signConfig(1, settings.initialPins);
        service.dynamicConfig = service.signConfig(service.dynamicMajor, service.dynamicPins);
        // Daemon threads do not keep the JVM alive on their own, which is why main blocks on join.
        service.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-service");
            thread.setDaemon(true);
            return thread;
        });
        service.server.setExecutor(service.executor);
        service.server.start();
        return service;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // Stops without waiting for exchanges in progress; shutdownNow then interrupts any handler
        // threads still running.
        server.stop(0);
        executor.shutdownNow();
    }

    /** the signed initial configuration JWT (major 1) whose network rules point at this service */
    public synchronized String initialConfig() {
        return initialConfig;
    }

    /** the signed current dynamic configuration JWT, sent as cj */
    public synchronized String dynamicConfig() {
        return dynamicConfig;
    }

    /** bumps the dynamic configuration's major, with new user_api_pins unless null, and re-signs it */
    public synchronized String publishConfig(JSONObject userApiPins) {
        // With null the pins stay as they were but the major still rises, e.g. 2 becomes 3, so
        // devices reporting major 2 in Cjv are sent cj again.
        if (userApiPins != null)
            dynamicPins = userApiPins;
        dynamicConfig = signConfig(++dynamicMajor, dynamicPins);
        return dynamicConfig;
    }

    /** attestations (attest/reattest passing the checks) from a device, or from all when did is null */
    public synchronized int attestationCount(String did) {
        // A did that never sent a request, or null, matches nothing or everything respectively.
        int count = 0;
        for (Map.Entry<String, Device> entry : devices.entrySet())
            if (did == null || did.equals(entry.getKey()))
                count += entry.getValue().attestations;
        return count;
    }

    /** {"route", "body": request JSON, "headers": {name: value}} of the device's last attestation, or null */
    public synchronized JSONObject lastAttestation(String did) {
        Device device = devices.get(did);
        return (device == null) ? null : device.lastAttestation;
    }

    /** checks Base64(HMAC-SHA256(msk issued to the device, message UTF-8)) */
    public synchronized boolean verifyMessageSignature(String did, String message, String signatureB64) {
        Device device = devices.get(did);
        try {
            // A malformed Base64 signature throws IllegalArgumentException and a null one
            // NullPointerException; both give false instead of escaping.
            return device != null && device.msk != null && MessageDigest.isEqual(hmac(device.msk, utf8(message)),
                    Base64.getDecoder().decode(signatureB64));
        } catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    /** checks HMAC-SHA256(first16(SHA-256("mk" || nt)), nonce || Imh) for the nt the Imh was made with */
    public synchronized boolean verifyIntegrityProof(String did, byte[] nonce, byte[] proof) {
        Device device = devices.get(did);
        // Uses measuredNt rather than nt, since the nonce may have been reissued after the
        // measurement.
        return device != null && verifyProof(device.measuredNt, device.imh, nonce, proof);
    }

    /** checks HMAC-SHA256(first16(SHA-256("mk" || nt)), nonce || Dmh) for the nt the Dmh was made with */
    public synchronized boolean verifyDeviceProof(String did, byte[] nonce, byte[] proof) {
        Device device = devices.get(did);
        return device != null && verifyProof(device.measuredNt, device.dmh, nonce, proof);
    }

    /** the claims of a JWT signed by the service key, else null */
    public JSONObject verifyToken(String jwt) {
        // Not synchronized, as it reads only the final key.
        return Es256.verify(key.getPublic(), jwt);
    }

    /** runs with settings from the stub.service.* system properties until killed */
    public static void main(String[] args) throws Exception {
        CloudService service = start(ServiceSettings.fromSystemProperties());
        System.out.println("service: http://127.0.0.1:" + service.port());
        System.out.println("config: " + service.initialConfig());
        // Optional: when set, the initial configuration JWT is also written to that file.
        String configFile = System.getProperty("stub.service.configFile");
        if (configFile != null)
            Files.writeString(Path.of(configFile), service.initialConfig());
        System.out.flush();
        // The main thread joins itself, which never returns, so the program runs until killed.
        Thread.currentThread().join();
    }

    private String signConfig(int major, JSONObject userApiPins) {
        try {
            JSONObject rules = new JSONObject();
            // Each type maps to an array holding one entry: the type, this service's URL for it,
            // the number 5000, an empty array and two zeros.
            for (String type : RULE_TYPES)
                rules.put(type, new JSONArray().put(new JSONArray().put(type).put("http://127.0.0.1:" + port() + "/" + type)
                        .put(5000).put(new JSONArray()).put(0).put(0)));
            // public_key is the Base64 of the key's standard encoded form, which for an EC key is
            // its X.509 SubjectPublicKeyInfo.
            JSONObject payload = new JSONObject()
                    .put("account_id", settings.accountId)
                    .put("public_key", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()))
                    .put("key_id", settings.keyId)
                    .put("version", new JSONObject().put("major_count", major).put("minor_count", 0))
                    .put("approov_pins", new JSONObject())
                    .put("user_api_pins", userApiPins)
                    .put("backstop_timeout", 20000)
                    .put("network_rules", rules)
                    .put("options", new JSONArray(settings.options));
            return Es256.sign(key.getPrivate(), payload.toString());
        } catch (Exception e) {
            // Signing failures become unchecked so start and publishConfig need not declare them.
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange, String type) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Only Content-Length and headers come after this, so any failure in reading or
            // answering, failed checks included, ends up in the catch below.
            reply = answer(type, exchange.getRequestMethod(), exchange.getRequestHeaders(), body);
        } catch (Exception e) {
            status = 400;
            // String.valueOf keeps a null exception message from failing; the error text then
            // reads "null".
            reply = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] out = utf8(reply.toString());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The reply is fully encoded first so its exact length can be sent as the Content-Length.
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private synchronized JSONObject answer(String type, String method, Headers headers, byte[] body) throws Exception {
        // Checks run in this order: account, key id, body hash for PUT only, then Did; the first
        // failing one names the 400 error.
        check(settings.accountId.equals(headers.getFirst("Acd")), "Acd is not the account");
        check(settings.keyId.equals(headers.getFirst("Kid")), "Kid is not the key id");
        if ("PUT".equals(method))
            check(b64(sha256(body)).equals(headers.getFirst("Ahm")), "Ahm is not the hash of the body");
        String did = headers.getFirst("Did");
        check(did != null, "no Did");
        // A device record is created on the first request that passes these checks, for any route,
        // report included.
        Device device = devices.computeIfAbsent(did, k -> new Device());
        JSONObject reply = new JSONObject();
        switch (type) {
            case "config":
                reply.put("cj", dynamicConfig);
                issueNonce(device, reply);
                // Returns early, skipping the Cjv comparison, because cj is already in the reply.
                return reply;
            case "refresh":
                issueNonce(device, reply);
                // Each refresh reissues both the nonce and the check list.
                device.cl = settings.checks;
                reply.put("cl", device.cl);
                break;
            case "calibrate":
                issueNonce(device, reply);
                break;
            case "attest":
            case "reattest":
                attest(type, did, device, headers, new JSONObject(new String(body, StandardCharsets.UTF_8)), reply);
                break;
            case "failover":
                failover(did, device, headers, reply);
                break;
            // Only report reaches this, leaving the reply empty and never adding cj.
            default:
                return reply;
        }
        // Cjv is Base64 JSON carrying major_count; a missing or unreadable one gives -1, so cj is
        // sent. Example: Cjv major 2 while dynamicMajor is 3 adds cj.
        if (configMajor(headers.getFirst("Cjv")) < dynamicMajor)
            reply.put("cj", dynamicConfig);
        return reply;
    }

    private void attest(String type, String did, Device device, Headers headers, JSONObject request, JSONObject reply) throws Exception {
        // A request without nonce gives null, which never equals the issued nt.
        check(device.nt != null && device.nt.equals(optString(request, "nonce")), "nonce is not the one issued");
        check(device.cl != null && b64(sha256(utf8(device.cl))).equals(headers.getFirst("Clh")), "Clh is not the hash of the cl issued");
        device.attestations++;
        JSONObject seen = new JSONObject();
        for (Map.Entry<String, List<String>> header : headers.entrySet())
            seen.put(header.getKey(), String.join(",", header.getValue()));
        device.lastAttestation = new JSONObject().put("route", type).put("body", request).put("headers", seen);
        // Measurement is recorded only after both checks pass, so rejected requests cannot change
        // the proof state.
        measure(device, headers);

        String pkg = optString(request, "pkg");
        // An empty accepted-package list accepts every package.
        boolean refused = !settings.acceptedPackages.isEmpty() && !settings.acceptedPackages.contains(pkg);
        long now = System.currentTimeMillis() / 1000;
        JSONObject tokens = new JSONObject();
        for (String host : settings.protectedHosts)
            tokens.put(host, Es256.sign((refused ? throwawayKey : key).getPrivate(), claims(now, did, headers, host,
                    optString(request, "dataHash"), optString(request, "userProperty")).toString()));
        for (String host : settings.unprotectedHosts)
            tokens.put(host, "");
        String customClaims = headers.getFirst("Cjp");
        // The "@" entry is empty for a refused package, otherwise present only when Cjp was sent.
        if (refused)
            tokens.put("@", "");
        else if (customClaims != null)
            tokens.put("@", customJwt(customClaims, now, did));
        // at is a JSON document serialized into a string, not a nested object.
        reply.put("at", new JSONObject().put("rejected", refused).put("tokens", tokens).toString());
        reply.put("al", String.valueOf(settings.tokenLifetime));
        if (refused) {
            String reasons = "package:" + pkg + " not accepted";
            // arc is fixed by did, nonce and reason: the first 8 hash bytes read as an unsigned
            // number in base 36, at most 13 upper-case digits since 36^13 exceeds 2^64.
            byte[] arc = sha256(utf8(did + "|" + device.nt + "|" + reasons));
            reply.put("arc", new BigInteger(1, Arrays.copyOf(arc, 8)).toString(36).toUpperCase());
            reply.put("rr", reasons);
        } else {
            // Each accepted attestation issues a new msk, which the service keeps; the dek is
            // random and not stored.
            device.msk = randomBytes(32);
            reply.put("msk", b64(device.msk));
            reply.put("dek", b64(randomBytes(32)));
            reply.put("pss", new JSONObject(settings.secureStrings).toString());
        }
    }

    /**
     * Unlike attest, failover checks no nonce or Clh, counts no attestation, signs only with the
     * service key, and takes pay from the Cdh header.
     */
    private void failover(String did, Device device, Headers headers, JSONObject reply) throws Exception {
        measure(device, headers);
        long now = System.currentTimeMillis() / 1000;
        JSONObject tokens = new JSONObject();
        for (String host : settings.protectedHosts)
            tokens.put(host, Es256.sign(key.getPrivate(), claims(now, did, headers, host, headers.getFirst("Cdh"), null).toString()));
        for (String host : settings.unprotectedHosts)
            tokens.put(host, "");
        if (headers.getFirst("Cjp") != null)
            tokens.put("@", customJwt(headers.getFirst("Cjp"), now, did));
        // ft is a nested object, whereas at is a string.
        reply.put("ft", tokens);
        reply.put("fl", String.valueOf(settings.tokenLifetime));
    }

    private JSONObject claims(long now, String did, Headers headers, String host, String pay, String up) throws Exception {
        // exp is iat plus the token lifetime; with now 1000 and lifetime 300, exp is 1300.
        JSONObject claims = new JSONObject().put("iss", "stub-service").put("iat", now).put("exp", now + settings.tokenLifetime)
                .put("did", did).put("acc", headers.getFirst("Acd")).put("aud", host);
        if (pay != null)
            claims.put("pay", pay);
        if (up != null)
            claims.put("up", up);
        return claims;
    }

    private String customJwt(String claimsB64, long now, String did) throws Exception {
        // Cjp is Base64 of a JSON object; iat, exp and did overwrite any claims of the same names
        // it carries.
        JSONObject claims = new JSONObject(new String(Base64.getDecoder().decode(claimsB64), StandardCharsets.UTF_8));
        claims.put("iat", now).put("exp", now + settings.tokenLifetime).put("did", did);
        return Es256.sign(key.getPrivate(), claims.toString());
    }

    private void measure(Device device, Headers headers) {
        // Either header updates all three fields together, so a header left out resets its
        // measurement to null.
        if (headers.getFirst("Imh") != null || headers.getFirst("Dmh") != null) {
            device.measuredNt = device.nt;
            device.imh = headers.getFirst("Imh");
            device.dmh = headers.getFirst("Dmh");
        }
    }

    private static boolean verifyProof(String nt, String measurementB64, byte[] nonce, byte[] proof) {
        if (nt == null || measurementB64 == null || nonce == null || proof == null)
            return false;
        // The HMAC key is the first 16 bytes of SHA-256 over "mk" followed by the UTF-8 text of nt
        // as issued.
        byte[] k = Arrays.copyOf(sha256(concat(utf8("mk"), utf8(nt))), 16);
        return MessageDigest.isEqual(hmac(k, concat(nonce, Base64.getDecoder().decode(measurementB64))), proof);
    }

    private void issueNonce(Device device, JSONObject reply) throws Exception {
        // The nonce is kept as the base64url text of 16 random bytes, and attest compares that
        // text.
        device.nt = randomB64url(16);
        reply.put("nt", device.nt).put("nl", String.valueOf(settings.nonceLifetime));
    }

    private static int configMajor(String cjv) {
        try {
            return new JSONObject(new String(Base64.getDecoder().decode(cjv), StandardCharsets.UTF_8)).getInt("major_count");
        } catch (Exception e) {
            // Any failure, a null or malformed Cjv or a missing major_count, is read as older than
            // every config.
            return -1;
        }
    }

    private static String optString(JSONObject object, String name) {
        // Gives null for a missing key as well as an explicit JSON null, where optString alone
        // would give an empty string.
        return object.isNull(name) ? null : object.optString(name);
    }

    private static void check(boolean ok, String error) {
        if (!ok)
            throw new IllegalArgumentException(error);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private String randomB64url(int count) {
        return Es256.b64url(randomBytes(count));
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
