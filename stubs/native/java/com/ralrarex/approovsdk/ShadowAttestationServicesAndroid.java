// Stand-in for the native library "approov" (libapproov.so), which can't be had here. Under
// Robolectric System.loadLibrary is a no-op for instrumented classes, so this shadow of
// AttestationServicesAndroid.service(...) plays the native side: it keeps that side's state and
// computes each command's result from its input, as agreed with the cloud-service stand-in in the
// stand-in protocol, calling back into AttestationCallback for device data and for the checks of
// the service's command list. Registered for every run in src/test/resources/robolectric.properties.
package com.ralrarex.approovsdk;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

// Native code is not instrumented: the stand-in sees the real clock, not Robolectric's.
@DoNotInstrument
@Implements(AttestationServicesAndroid.class)
public class ShadowAttestationServicesAndroid {

    // The native side's state, one per process. Re-entrant: callbacks come back in with cmd 14.
    private static final ReentrantLock LOCK = new ReentrantLock();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] NATIVE_SECRET = random(32);
    private static final String[] DEVICE_PROPS =
            {"Model", "Manufacturer", "Brand", "Fingerprint", "Version.SDK_Int", "Version.Release"};
    private static final String VERSION = "native-stand-in/1.0";
    private static final int MEASUREMENT_BLOB = 16 + 32 + 32 + 32;
    // a handler's text result longer than this is sent as its length and SHA-256
    private static final int LONG_TEXT = 256;

    private static long sdkId;
    private static Map<String, String> tokens;
    private static boolean rejected;
    private static String optionFlags;
    private static byte[] msk;
    private static byte[] dek;
    private static Map<String, String> pss;
    // measurements of the last request (cmds 6, 8) and those loaded from a config blob (cmd 5)
    private static byte[] measuredMi;
    private static byte[] measuredMd;
    private static byte[] proofK;
    private static byte[] proofMi;
    private static byte[] proofMd;
    private static String errorDetail;
    private static String traceMessage;
    // the command list of the last refresh reply (cmd 1): [handler, argument...] checks run in each attestation
    private static JSONArray checks;
    // install-scoped, kept over resets: install id and one install key per account
    private static String installId;
    private static final Map<String, byte[]> installKeys = new HashMap<>();
    private static String installAccount;

    @Implementation
    protected AttestationServicesResponse service(int cmd, int status, byte[] binaryData, String[] stringData,
                                                  AttestationCallback callback) {
        LOCK.lock();
        try {
            return run(cmd, status, binaryData, stringData, callback);
        } catch (JSONException | GeneralSecurityException | IOException e) {
            errorDetail = "cmd " + cmd + ": " + e;
            return null;
        } finally {
            LOCK.unlock();
        }
    }

    private static AttestationServicesResponse run(int cmd, int status, byte[] bin, String[] s,
                                                   AttestationCallback cb)
            throws JSONException, GeneralSecurityException, IOException {
        AttestationServicesResponse r = new AttestationServicesResponse();
        switch (cmd) {
            case 0: // reset: clear the session state and start a new SDK id
                tokens = null;
                rejected = false;
                optionFlags = null;
                msk = dek = null;
                pss = null;
                measuredMi = measuredMd = proofK = proofMi = proofMd = null;
                errorDetail = null;
                traceMessage = null;
                sdkId = Math.max(System.currentTimeMillis(), sdkId + 1);
                break;
            case 1: // LOOKUP_SETTING: keep the command list, answer its hash
                if (slot(s, 13) != null) {
                    checks = new JSONArray(slot(s, 13));
                    r.mString = b64(sha256(utf8(slot(s, 13))));
                }
                break;
            case 2: // CREATE_REQUEST
                byte[] body = requestBody(status, s, cb).toString().getBytes(StandardCharsets.UTF_8);
                r.mBytes = body;
                r.mString = b64(sha256(body));
                break;
            case 3: // IS_INITIALIZED
                r.mBool = tokens != null;
                break;
            case 4: // GET_SECRET: measurement config blob
                if ((measuredMi != null) && (measuredMd != null)) {
                    byte[] k = Arrays.copyOf(sha256(utf8("mk"), utf8(slot(s, 0))), 16);
                    byte[] data = concat(k, measuredMi, measuredMd);
                    r.mBytes = concat(data, hmac(NATIVE_SECRET, data));
                }
                break;
            case 5: // VERIFY_SIGNATURE: check a blob from cmd 4 and load it for the proofs
                if ((bin != null) && (bin.length == MEASUREMENT_BLOB)) {
                    byte[] data = Arrays.copyOf(bin, 80);
                    if (MessageDigest.isEqual(hmac(NATIVE_SECRET, data), Arrays.copyOfRange(bin, 80, 112))) {
                        proofK = Arrays.copyOf(data, 16);
                        proofMi = Arrays.copyOfRange(data, 16, 48);
                        proofMd = Arrays.copyOfRange(data, 48, 80);
                        r.mBool = true;
                    }
                }
                break;
            case 6: // ISSUE_TOKEN: integrity measurement
                measuredMi = sha256(apkBytes(cb), utf8(slot(s, 1)), utf8(slot(s, 0)));
                r.mString = b64(measuredMi);
                break;
            case 7: // SIGN_MESSAGE: integrity measurement proof
                if ((proofK != null) && (bin != null)) {
                    r.mBytes = hmac(proofK, concat(bin, proofMi));
                }
                break;
            case 8: // HMAC_STRING: device measurement
                measuredMd = sha256(utf8(deviceProps(cb).toString()), utf8(slot(s, 1)), utf8(slot(s, 0)));
                r.mString = b64(measuredMd);
                break;
            case 9: // SIGN_DATA: device measurement proof
                if ((proofK != null) && (bin != null)) {
                    r.mBytes = hmac(proofK, concat(bin, proofMd));
                }
                break;
            case 10: // GET_TIME: the SDK id of the last reset
                r.mLong = sdkId;
                break;
            case 11: // GET_DEVICE_DATA: id of the install key in use
                byte[] key = installKeys.get(installAccount);
                if (key == null) {
                    errorDetail = "no install key";
                } else {
                    r.mString = b64url(Arrays.copyOf(sha256(key), 16));
                }
                break;
            case 12: // APPLY_CONFIG: the primary tokens
                if (slot(s, 14) != null) {
                    JSONObject at = new JSONObject(slot(s, 14));
                    Map<String, String> held = toMap(at.getJSONObject("tokens"));
                    tokens = held;
                    rejected = at.optBoolean("rejected", false);
                    r.mBool = true;
                }
                break;
            case 13: // GET_STORED_VALUE
                r.mString = (tokens == null) ? null : tokens.get(slot(s, 15));
                break;
            case 14: // REPORT_ERROR: accepted
                break;
            case 15: // GET_VERSION
                r.mString = VERSION;
                break;
            case 16: // SET_CONFIG_STRING: option flags
                optionFlags = slot(s, 17);
                break;
            case 17: // checkValue: message signing key
                byte[] m = decode(slot(s, 21));
                r.mBool = (m != null) && (m.length >= 16);
                if (r.mBool) {
                    msk = m;
                }
                break;
            case 18: // GET_PIN_CONFIG: message signature
                if ((msk != null) && (slot(s, 22) != null)) {
                    r.mString = b64(hmac(msk, utf8(slot(s, 22))));
                }
                break;
            case 19: // IS_USER_PROP_SET: data encryption key
                byte[] d = decode(slot(s, 24));
                r.mBool = (d != null) && (d.length == 32);
                if (r.mBool) {
                    dek = d;
                }
                break;
            case 20: // IS_SETUP_COMPLETE: an attestation has decided on secure strings (a key, or a refusal)
                r.mBool = (dek != null) || rejected;
                break;
            case 21: // IS_RUNNING: the attestation was rejected
                r.mBool = rejected;
                break;
            case 22: // GET_STRING_PROPERTY: protect a secure string
                if ((dek != null) && (slot(s, 26) != null)) {
                    byte[] iv = random(12);
                    r.mString = b64(concat(iv, aes(Cipher.ENCRYPT_MODE, iv, utf8(slot(s, 25)), utf8(slot(s, 26)))));
                }
                break;
            case 23: // GET_SETTING: reverse cmd 22
                byte[] sealed = decode(slot(s, 26));
                if ((dek != null) && (sealed != null) && (sealed.length > 12)) {
                    try {
                        r.mString = new String(aes(Cipher.DECRYPT_MODE, Arrays.copyOf(sealed, 12), utf8(slot(s, 25)),
                                Arrays.copyOfRange(sealed, 12, sealed.length)), StandardCharsets.UTF_8);
                    } catch (GeneralSecurityException e) {
                        errorDetail = "secure string: " + e;
                    }
                }
                break;
            case 24: // HAS_FEATURE: predefined secure strings
                if (slot(s, 27) != null) {
                    pss = toMap(new JSONObject(slot(s, 27)));
                    r.mBool = true;
                }
                break;
            case 25: // GET_TOKEN_PAYLOAD: a predefined secure string
                r.mString = (pss == null) ? null : pss.get(slot(s, 25));
                break;
            case 26: // GET_ATTESTATION_ID: stable install id
                r.mString = installId(cb);
                break;
            case 27: // IS_CACHED: an install key is held for the account
                r.mBool = installKeys.containsKey(slot(s, 0));
                break;
            case 28: // STORE_TOKEN: a new install key for the account
                installKeys.put(slot(s, 0), random(32));
                installAccount = slot(s, 0);
                break;
            case 29: // LOOKUP_TOKEN: recover a stored device id if it has the device id form
                byte[] id = decode(slot(s, 0));
                r.mString = ((id != null) && (id.length == 16)) ? slot(s, 0) : null;
                break;
            case 30: // GET_INSTALL_SIGNATURE: message signed with the install key
                byte[] ik = installKeys.get(installAccount);
                if (ik == null) {
                    errorDetail = "no install key";
                } else if (slot(s, 0) != null) {
                    r.mString = b64(hmac(ik, utf8(slot(s, 0))));
                }
                break;
            case 31: // GET_ERROR_DETAIL
                r.mString = errorDetail;
                break;
            case 32: // PRESTART: accepted, there is no isolated process to start here
                break;
            case 33: // INITIALISE: start over the callback's app list and scan rules
                cb.ajc_nce();
                break;
            case 34: // SET_SECRET: trace message sent with the next request
                traceMessage = slot(s, 0);
                break;
            case 35: // PARSE_RECORD: the seven values go back in slots 0 to 6
                if ((bin != null) && (s != null)) {
                    JSONArray a = new JSONArray(new String(bin, StandardCharsets.UTF_8));
                    if (a.length() == 7) {
                        for (int i = 0; i < 7; i++) {
                            s[i] = a.isNull(i) ? null : a.getString(i);
                        }
                        r.mBool = true;
                    }
                }
                break;
            case 36: // SERIALIZE_RECORD
                JSONArray a = new JSONArray();
                for (int i = 0; i < 7; i++) {
                    a.put((slot(s, i) == null) ? JSONObject.NULL : slot(s, i));
                }
                r.mBytes = a.toString().getBytes(StandardCharsets.UTF_8);
                break;
            default:
                errorDetail = "unknown command " + cmd;
                return null;
        }
        return r;
    }

    private static JSONObject requestBody(int type, String[] s, AttestationCallback cb)
            throws JSONException, GeneralSecurityException {
        JSONObject o = new JSONObject();
        o.put("type", type);
        String[] names = {"nonce", "devId", "sdk", "pkHash", "appLabel", "pkg", "appVer", "cfgVer", "source",
                "metrics", "reason", "dataHash", "calib"};
        for (int i = 0; i < names.length; i++) {
            o.put(names[i], slot(s, i));
        }
        o.put("sk", slot(s, 18));
        o.put("actSig", slot(s, 19));
        o.put("probe", slot(s, 20));
        o.put("userProperty", slot(s, 23));
        o.put("trace", traceMessage);
        traceMessage = null;
        if (hasContext(cb)) {
            o.put("device", deviceProps(cb));
        }
        o.put("debugger", cb.ajc_dc());
        o.put("appMonitor", cb.ajc_gam());
        if ((type == 1) && (checks != null) && hasContext(cb)) {
            runChecks(o, cb);
        }
        return o;
    }

    // Runs the command list on the callback, from a fresh round, and puts each result in the body
    // under its handler's name, one array entry per call in list order.
    private static void runChecks(JSONObject o, AttestationCallback cb) throws JSONException, GeneralSecurityException {
        cb.ajc_nce();
        for (int i = 0; i < checks.length(); i++) {
            JSONArray check = checks.getJSONArray(i);
            String name = check.getString(0);
            Object result;
            try {
                Method handler = handler(name, check.length() - 1);
                Object[] args = new Object[check.length() - 1];
                for (int a = 0; a < args.length; a++) {
                    String arg = check.getString(a + 1);
                    if (arg.equals("$pkg")) {
                        arg = o.optString("pkg", null);
                    } else if (arg.startsWith("$")) {
                        arg = (String) handler(arg.substring(1), 0).invoke(cb);
                    }
                    args[a] = (handler.getParameterTypes()[a] == int.class) ? (Object) Integer.parseInt(arg) : arg;
                }
                result = handler.invoke(cb, args);
            } catch (InvocationTargetException e) {
                result = "threw " + e.getCause();
            } catch (ReflectiveOperationException | RuntimeException e) {
                result = "cannot run: " + e;
            }
            if ((result instanceof String) && (((String) result).length() > LONG_TEXT)) {
                byte[] text = utf8((String) result);
                result = new JSONObject().put("length", ((String) result).length()).put("sha256", HexFormat.of().formatHex(sha256(text)));
            } else if (result instanceof byte[]) {
                result = b64((byte[]) result);
            }
            if (!o.has(name)) {
                o.put(name, new JSONArray());
            }
            o.getJSONArray(name).put((result == null) ? JSONObject.NULL : result);
        }
    }

    private static Method handler(String name, int args) throws NoSuchMethodException {
        for (Method m : AttestationCallback.class.getMethods()) {
            if (m.getName().equals(name) && (m.getParameterCount() == args)) {
                return m;
            }
        }
        throw new NoSuchMethodException(name + " with " + args + " arguments");
    }

    private static JSONObject deviceProps(AttestationCallback cb) throws JSONException {
        JSONObject d = new JSONObject();
        if (hasContext(cb)) {
            for (String p : DEVICE_PROPS) {
                d.put(p, cb.ajc_gdp(p));
            }
        }
        return d;
    }

    // The callback's context is null when getSDKID() runs before initialize; ajc_gfd() is "" then.
    private static boolean hasContext(AttestationCallback cb) {
        return (cb != null) && !cb.ajc_gfd().isEmpty();
    }

    private static byte[] apkBytes(AttestationCallback cb) throws IOException {
        String path = hasContext(cb) ? cb.ajc_eap() : null;
        return ((path != null) && new File(path).isFile()) ? Files.readAllBytes(new File(path).toPath()) : new byte[0];
    }

    // The install id is kept in the app's files dir when there is one, else for this process.
    private static String installId(AttestationCallback cb) throws IOException {
        File file = hasContext(cb) ? new File(cb.ajc_gfd(), "approov-install-id") : null;
        if ((file != null) && file.isFile()) {
            installId = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } else {
            if (installId == null) {
                installId = b64url(random(16));
            }
            if (file != null) {
                Files.write(file.toPath(), utf8(installId));
            }
        }
        return installId;
    }

    private static Map<String, String> toMap(JSONObject o) throws JSONException {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            map.put(k, o.getString(k));
        }
        return map;
    }

    private static byte[] aes(int mode, byte[] iv, byte[] aad, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(dek, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        return c.doFinal(data);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] sha256(byte[]... parts) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (byte[] p : parts) {
            md.update(p);
        }
        return md.digest();
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + p.length);
            System.arraycopy(p, 0, out, at, p.length);
        }
        return out;
    }

    private static String slot(String[] s, int i) {
        return (s == null) ? null : s[i];
    }

    private static byte[] utf8(String s) {
        return (s == null) ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] decode(String s) {
        try {
            return (s == null) ? null : Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
