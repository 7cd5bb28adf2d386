package com.ralrarex.approovsdk;

import com.ralrarex.stubs.service.Es256;

import java.security.KeyPair;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

// Configuration JWTs for the tests, signed ES256 as the service stand-in signs its own.
final class TestConfigs {

    static KeyPair newKey() {
        return Es256.newKey();
    }

    // a versioned configuration payload for the key, with pins for one host
    static JSONObject payload(KeyPair key, String account, int major, String pinHost) throws Exception {
        // The pin is "pin-" plus the major count, so configs of different major versions carry
        // different pins, e.g. "pin-2" for major 2.
        JSONObject pins = new JSONObject().put(pinHost,
                new JSONObject().put("public-key-sha256", new JSONArray().put("pin-" + major)));
        return new JSONObject()
                .put("account_id", account)
                .put("public_key", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()))
                .put("key_id", "k1")
                .put("version", new JSONObject().put("major_count", major).put("minor_count", 0))
                .put("approov_pins", new JSONObject())
                .put("user_api_pins", pins)
                .put("backstop_timeout", 10000)
                .put("network_rules", new JSONObject());
    }

    /**
     * Signs the payload's JSON text with the key's private half.
     */
    static String sign(KeyPair key, JSONObject payload) throws Exception {
        return Es256.sign(key.getPrivate(), payload.toString());
    }
}
