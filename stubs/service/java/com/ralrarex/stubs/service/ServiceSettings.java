// Stand-in for the cloud service, which can't be had here: the settings of the local stand-in
// service (CloudService), set as fields by tests or read from system properties by its main.
package com.ralrarex.stubs.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceSettings {
    /** port on 127.0.0.1; 0 picks a free one (stub.service.port) */
    public int port = 8345;
    /** account_id of the configurations, checked against the Acd header (stub.service.accountId) */
    public String accountId = "stub-account";
    /** key_id of the configurations, checked against the Kid header (stub.service.keyId) */
    public String keyId = "stub-key";
    /** packages whose apps pass attestation; empty accepts all (stub.service.packages, comma list) */
    public Set<String> acceptedPackages = new LinkedHashSet<>();
    /** hosts that get a token (stub.service.protectedHosts, comma list) */
    public Set<String> protectedHosts = new LinkedHashSet<>(List.of("api.example.test"));
    /** hosts marked unprotected, token "" (stub.service.unprotectedHosts, comma list) */
    public Set<String> unprotectedHosts = new LinkedHashSet<>();
    /** token lifetime in seconds, sent as al/fl (stub.service.tokenLifetime) */
    public int tokenLifetime = 300;
    /** nonce lifetime in seconds, sent as nl (stub.service.nonceLifetime) */
    public int nonceLifetime = 600;
    /** predefined secure strings name -> value (stub.service.secureStrings, JSON object) */
    public Map<String, String> secureStrings = new LinkedHashMap<>();
    /** user_api_pins of the initial configuration (stub.service.initialPins, JSON object) */
    public JSONObject initialPins = new JSONObject();
    /** user_api_pins of the dynamic configuration (stub.service.updatedPins, JSON object) */
    public JSONObject updatedPins = new JSONObject();
    /** options of the configurations, e.g. TrackAppActivity (stub.service.options, comma list) */
    public List<String> options = new ArrayList<>();
    /**
     * the checks the device runs in each attestation, sent as cl: a JSON array of [handler name,
     * string arguments...]; an argument "$pkg" stands for the app's package and "$ajc_..." for what
     * that handler returns on the device (stub.service.checks)
     */
    public String checks = """
            [["ajc_pc", "$pkg"], ["ajc_pc", "com.absent.app"], ["ajc_gpl", "$pkg"], ["ajc_gpl", "com.absent.app"],
             ["ajc_gsi", "$pkg", "0"], ["ajc_gsi", "com.absent.app", "0"],
             ["ajc_mml", "0", "com.ralrarex.approovsdk.BooleanFlag"], ["ajc_esp"],
             ["ajc_gao", "sb", "$ajc_eap"], ["ajc_gao", "cd", "$ajc_eap"], ["ajc_gao", "ed", "$ajc_eap"],
             ["ajc_css"], ["ajc_asf", "AndroidManifest.xml", "1024", "1a2b3c4d"],
             ["ajc_ass", "classes.dex", "8000000", "frida"], ["ajc_ass", "classes.dex", "8000000", "xposed", "UTF16", "hook"],
             ["ajc_asi", "$pkg"], ["ajc_sia", "android[.].*", "2000", "1", "200000000"],
             ["ajc_siw", "10", "25"], ["ajc_ifs", "/proc/self/status", "status"],
             ["ajc_spi", "install-salt", "16", "0"], ["ajc_gpe"], ["ajc_gpt"],
             ["ajc_fc", "no-package-query"], ["ajc_ipl"], ["ajc_gep"], ["ajc_gti"],
             ["ajc_dkpk"], ["ajc_dka"], ["ajc_dkp", "device-check"], ["ajc_dke"],
             ["ajc_ssn", "stub-api-key", "c3R1Yi1ub25jZQ"], ["ajc_gse"], ["ajc_gst"], ["ajc_gle"]]""";

    /** settings from the stub.service.* system properties, defaults where unset */
    public static ServiceSettings fromSystemProperties() throws JSONException {
        ServiceSettings s = new ServiceSettings();
        s.port = Integer.getInteger("stub.service.port", s.port);
        s.accountId = System.getProperty("stub.service.accountId", s.accountId);
        s.keyId = System.getProperty("stub.service.keyId", s.keyId);
        s.acceptedPackages = list("packages", s.acceptedPackages);
        s.protectedHosts = list("protectedHosts", s.protectedHosts);
        s.unprotectedHosts = list("unprotectedHosts", s.unprotectedHosts);
        s.tokenLifetime = Integer.getInteger("stub.service.tokenLifetime", s.tokenLifetime);
        s.nonceLifetime = Integer.getInteger("stub.service.nonceLifetime", s.nonceLifetime);
        JSONObject strings = new JSONObject(System.getProperty("stub.service.secureStrings", "{}"));
        for (Iterator<String> i = strings.keys(); i.hasNext(); ) {
            String name = i.next();
            s.secureStrings.put(name, strings.getString(name));
        }
        s.initialPins = new JSONObject(System.getProperty("stub.service.initialPins", "{}"));
        s.updatedPins = new JSONObject(System.getProperty("stub.service.updatedPins", "{}"));
        s.options = new ArrayList<>(list("options", s.options));
        s.checks = System.getProperty("stub.service.checks", s.checks);
        return s;
    }

    private static Set<String> list(String name, java.util.Collection<String> fallback) {
        String value = System.getProperty("stub.service." + name);
        Set<String> set = new LinkedHashSet<>(fallback);
        if (value != null) {
            set.clear();
            Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty()).forEach(set::add);
        }
        return set;
    }
}
