package com.ralrarex.approovsdk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

// NetworkMeasurements holds the network measurements (named timings and counts) gathered while requests run, until they
// are sent with the next attestation; the network listener threads and the fetch thread share it
class NetworkMeasurements {

    // the measurements by name, in the order they were first recorded
    private final Map<String, Integer> measurements = new LinkedHashMap<>();

    // reset drops all the measurements
    synchronized void reset() {
        measurements.clear();
    }

    // setTiming sets a named timing, a value of 0 restarting it
    synchronized void setTiming(String name, int value) {
        measurements.put(name, value);
    }

    // recordTiming adds an elapsed time to a named timing
    synchronized void recordTiming(String name, int elapsedMs) {
        Integer total = measurements.get(name);
        // A name seen for the first time starts at elapsedMs, and later calls add to it. For
        // example, setTiming(name, 0) followed by 40 and then 25 leaves 65.
        measurements.put(name, (total == null) ? elapsedMs : total + elapsedMs);
    }

    // record sets a named value
    synchronized void record(String name, int value) {
        measurements.put(name, value);
    }

    // getMeasurements serialises the measurements as a JSON object
    synchronized String getMeasurements() {
        // The map is serialised under the lock, so the snapshot never mixes with a concurrent
        // update.
        return new JSONObject(measurements).toString();
    }
}
