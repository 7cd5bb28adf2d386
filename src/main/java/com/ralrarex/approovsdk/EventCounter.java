package com.ralrarex.approovsdk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// EventCounter provides a simple way to count events of a fixed set of types together with marshalling to provide
// a JSON representing all types.
class EventCounter {

    // error reporter
    private ErrorReporter reporter;

    // counters
    private Map<String, Integer> counters;

    // EventCounter creates a new counter instance
    EventCounter(ErrorReporter reporter) {
        this.reporter = reporter;
        // LinkedHashMap keeps the order in which event types were first seen, so the JSON lists
        // them in that order.
        counters = new LinkedHashMap<String, Integer>();
    }

    // reset deletes all previous counters
    synchronized void reset() {
        counters.clear();
    }

    // increment increments an event of the specified type
    synchronized void increment(String eventType) {
        // "inc" the counter for the specified event
        Integer count = counters.get(eventType);
        if (count == null) {
            // An unseen event type starts at 1.
            count = 1;
        } else {
            count++;
        }

        // set the counter back within the map
        counters.put(eventType, count);
    }

    // toJson marshalls the counters into a JSON object for returning to the caller
    synchronized String toJson() {
        // convert to JSON using the org.json library
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, Integer> entry : counters.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            reporter.report(1091);
            // On failure this returns an empty object rather than a partial one.
            return "{}";
        }
        return jsonObject.toString();
    }
}
