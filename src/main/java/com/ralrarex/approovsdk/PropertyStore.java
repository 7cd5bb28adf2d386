package com.ralrarex.approovsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

// PropertyStore keeps named random values in the app's private preferences. Registering a name
// keeps its stored value when that has the given size and is not older than the maximum age (0 for
// no limit); otherwise a fresh value is stored. The status tells what the last registration found,
// so a value lost with the app's data shows up as created again.
class PropertyStore {

    // status codes: nothing registered yet, value kept, value created, value renewed, write failed
    private static final int STATUS_NONE = 0;
    private static final int STATUS_KEPT = 1;
    private static final int STATUS_CREATED = 2;
    private static final int STATUS_RENEWED = 3;
    private static final int STATUS_WRITE_FAILED = -1;

    private final SharedPreferences store;
    private int statusCode = STATUS_NONE;
    private String statusText = null;

    PropertyStore(Context context) {
        store = context.getSharedPreferences("approov-properties", Context.MODE_PRIVATE);
    }

    // registers the value named key, of size bytes, to be renewed once older than maxAgeMs
    synchronized void storeValue(String key, int size, long maxAgeMs) {
        // The same clock reading serves as the default stored time, so a value saved without a
        // ".time" entry has an age of 0.
        long now = System.currentTimeMillis();
        String value = store.getString(key, null);
        long age = now - store.getLong(key + ".time", now);
        // A value of another decoded length is replaced even when young. A clock set back gives a
        // negative age, which still passes the age test. A maxAgeMs of 0 turns the age test off.
        if (value != null && Base64.decode(value, Base64.NO_WRAP).length == size && (maxAgeMs == 0 || age <= maxAgeMs)) {
            statusCode = STATUS_KEPT;
            statusText = key + ": kept, age " + age + "ms";
            return;
        }
        // size must not be negative, or the array allocation throws.
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        // commit writes both entries in one synchronous edit and returns false on failure, which
        // selects STATUS_WRITE_FAILED.
        boolean written = store.edit()
                .putString(key, Base64.encodeToString(bytes, Base64.NO_WRAP))
                .putLong(key + ".time", now)
                .commit();
        if (!written) {
            statusCode = STATUS_WRITE_FAILED;
            statusText = key + ": not stored";
        } else if (value == null) {
            // Only a missing entry counts as created. A wrong-size or aged value counts as
            // renewed.
            statusCode = STATUS_CREATED;
            statusText = key + ": created";
        } else {
            statusCode = STATUS_RENEWED;
            statusText = key + ": renewed, age " + age + "ms";
        }
    }

    synchronized int getStatusCode() {
        return statusCode;
    }

    synchronized String getStatusText() {
        return statusText;
    }
}
