package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.DiagnosticEvent.*;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Monitors the application's activity lifecycle and accessibility usage for attestation.
 */

class AppMonitor extends ApproovConfigManager.ConfigListener {
    private final class MetricsAccess implements AccessibilityTracker {
        final AppMonitor monitor = AppMonitor.this;
    }

    private final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
        final AppMonitor monitor = AppMonitor.this;

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // trackedOnInit is true from construction until tracking is first turned off.
            // onActivitySet acts only once, so only the first created activity is passed on.
            if (trackedOnInit.get())
                onActivitySet(activity);
            // The counting delegate is put on the root view of each newly created activity while
            // accessibility tracking is on. It replaces any delegate already set there.
            if (accessibilityTracked.get()) {
                View content = activity.findViewById(android.R.id.content);
                View root = content.getRootView();
                root.setAccessibilityDelegate(accessibilityDelegate);
            }
            String activityMessage = "Created: " + activity.getLocalClassName();
            ComponentName caller = activity.getCallingActivity();
            String withBundle = "";
            if (savedInstanceState != null)
                withBundle = ", WithBundle";
            String callerStr = "";
            if (caller != null)
                callerStr = ", Caller " + caller.flattenToShortString();
            String intentStr = "";
            Intent intent = activity.getIntent();
            if (intent != null)
                intentStr = ", " + intent.toString();
            activityMessage += withBundle + callerStr + intentStr;
            recordTrace(monitor, activityMessage);
        }

        public void onActivityStarted(Activity activity) {
            String activityMessage = "Started: " + activity.getLocalClassName();
            ComponentName caller = activity.getCallingActivity();
            String callerStr = "";
            if (caller != null)
                callerStr = ", Caller " + caller.flattenToShortString();
            String intentStr = "";
            Intent intent = activity.getIntent();
            if (intent != null)
                intentStr = ", " + intent.toString();
            activityMessage += callerStr + intentStr;
            recordTrace(monitor, activityMessage);
        }

        public void onActivityResumed(Activity activity) {
            String activityMessage = "Resumed: " + activity.getLocalClassName();
            recordTrace(monitor, activityMessage);
        }

        public void onActivityPaused(Activity activity) {
            String activityMessage = "Paused: " + activity.getLocalClassName();
            recordTrace(monitor, activityMessage);
        }

        public void onActivityStopped(Activity activity) {
            String activityMessage = "Stopped: " + activity.getLocalClassName();
            recordTrace(monitor, activityMessage);
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
            String activityMessage = "SaveInstanceState: " + activity.getLocalClassName();
            recordTrace(monitor, activityMessage);
        }

        public void onActivityDestroyed(Activity activity) {
            String activityMessage = "Destroyed: " + activity.getLocalClassName();
            recordTrace(monitor, activityMessage);
        }
    }

    private final class AccessibilityCounter extends View.AccessibilityDelegate {
        final AppMonitor monitor = AppMonitor.this;

        public void sendAccessibilityEvent(View host, int eventType) {
            // Each delegate method bumps its own fixed index. The indices 0 to 9 must stay in step
            // with the names in buildCounterJson.
            monitor.metricsSource.monitor.accessibilityCounters[0].incrementAndGet();
            super.sendAccessibilityEvent(host, eventType);
        }

        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            monitor.metricsSource.monitor.accessibilityCounters[1].incrementAndGet();
            return super.performAccessibilityAction(host, action, args);
        }

        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            monitor.metricsSource.monitor.accessibilityCounters[2].incrementAndGet();
            super.sendAccessibilityEventUnchecked(host, event);
        }

        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            monitor.metricsSource.monitor.accessibilityCounters[3].incrementAndGet();
            return super.dispatchPopulateAccessibilityEvent(host, event);
        }

        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            monitor.metricsSource.monitor.accessibilityCounters[4].incrementAndGet();
            super.onPopulateAccessibilityEvent(host, event);
        }

        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            monitor.metricsSource.monitor.accessibilityCounters[5].incrementAndGet();
            super.onInitializeAccessibilityEvent(host, event);
        }

        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            monitor.metricsSource.monitor.accessibilityCounters[6].incrementAndGet();
            super.onInitializeAccessibilityNodeInfo(host, info);
        }

        public void addExtraDataToAccessibilityNodeInfo(@NonNull View host,
                                                 @NonNull AccessibilityNodeInfo info,
                                                 @NonNull String extraDataKey, @Nullable Bundle arguments) {
            monitor.metricsSource.monitor.accessibilityCounters[7].incrementAndGet();
            super.addExtraDataToAccessibilityNodeInfo(host, info, extraDataKey, arguments);
        }

        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            monitor.metricsSource.monitor.accessibilityCounters[8].incrementAndGet();
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }

        public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
            monitor.metricsSource.monitor.accessibilityCounters[9].incrementAndGet();
            return super.getAccessibilityNodeProvider(host);
        }
    }

    private final LifecycleTracker           lifecycleTracker;
    private final AccessibilityCounter       accessibilityDelegate;
    private final MetricsAccess              metricsSource;
    private final PlatformBridge             platform;
    private final ErrorReporter              eventLog;
    private final AtomicInteger[]            accessibilityCounters;
    private final String[]                   traceMessages;
    private final int[]                      maxCounters;
    private final Long[]                     traceTimes;
    private final AtomicBoolean              trackedOnInit;
    private final AtomicBoolean              accessibilityTracked;

    private MetricsCollector                 attestationLog;
    private ApproovState                     traceSink;
    private boolean                          monitoring;
    private boolean                          activityTracked;
    private boolean                          accessibilityEnabled;
    private int                              traceHead;
    private int                              traceCount;

    private static final int TRACE_LENGTH = 16;

    AppMonitor(ErrorReporter errlog, PlatformBridge platformImp, ApproovConfigManager configmgr,
               MetricsCollector metricscollector, ApproovState state)
    {
        eventLog = errlog;
        platform = platformImp;
        lifecycleTracker = new LifecycleTracker();
        metricsSource = new MetricsAccess();
        accessibilityDelegate = new AccessibilityCounter();
        trackedOnInit = new AtomicBoolean(true);
        accessibilityTracked = new AtomicBoolean();
        // There are ten counters, one per overridden delegate method. They are atomic because view
        // callbacks run outside this object's lock.
        accessibilityCounters = new AtomicInteger[10];
        for (int n = 0; n < accessibilityCounters.length; n++)
            accessibilityCounters[n] = new AtomicInteger();
        maxCounters = new int[10];
        traceHead = 0;
        traceCount = 0;
        traceMessages = new String[TRACE_LENGTH];
        traceTimes = new Long[TRACE_LENGTH];

        applyConfig(configmgr, metricscollector, state);
        configmgr.addListener(this);
    }

    private void applyConfig(ApproovConfigManager configmgr, MetricsCollector metricscollector,
                             ApproovState state)
    {
        attestationLog = metricscollector;
        traceSink = state;
        accessibilityEnabled = false;
        // Reconfiguring resets both the per-attestation counts and the running maxima.
        for (int n = 0; n < 10; n++) {
            accessibilityCounters[n].set(0);
            maxCounters[n] = 0;
        }

        applyMonitorConfig(configmgr);
    }

    private void applyMonitorConfig(ApproovConfigManager configmgr) {
        eventLog.report(DLE_APP_MONITOR_CONFIG_CHANGE);
        boolean shouldBeActivityTracking = configmgr.isTrackingActivity();
        boolean shouldBeAccesTracking = configmgr.isTrackingAccessibility();
        boolean failure = false;

        Application application = platform.getApplication();
        if (shouldBeActivityTracking) {
            monitoring = true;
            if (application != null) {
                application.registerActivityLifecycleCallbacks(lifecycleTracker);
                eventLog.report(DLE_APP_MONITOR_ACTIVITY_TRACK_ON);
            }
            else {
                eventLog.report(DLE_APP_MONITOR_ACTIVITY_TRACK_ERROR);
                failure = true;
            }

            accessibilityTracked.set(shouldBeAccesTracking);
            if (shouldBeAccesTracking)
                eventLog.report(DLE_APP_MONITOR_ACCESS_TRACK_ON);
        }
        else {
            monitoring = false;
            // Nothing shown sets this back to true, so once tracking is disabled no later activity
            // is passed to onActivitySet.
            trackedOnInit.set(false);
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(lifecycleTracker);
            }
            accessibilityTracked.set(false);
            eventLog.report(DLE_APP_MONITOR_ACTIVITY_TRACK_OFF);
            eventLog.report(DLE_APP_MONITOR_ACCESS_TRACK_OFF);
        }

        if (failure)
            attestationLog.increment(MetricsCollector.Metric.APP_MONITOR_CONFIG_CHANGE_FAIL);
        else
            attestationLog.increment(MetricsCollector.Metric.APP_MONITOR_CONFIG_CHANGE);
    }

    /**
     * Zero counters are left out, so an object with no activity serialises as {}.
     */
    private JSONObject buildCounterJson(Integer[] counters) throws JSONException {
        JSONObject counterObject = new JSONObject();
        int value = counters[0];
        if (value != 0)
            counterObject.put("SendEvent", value);
        value = counters[1];
        if (value != 0)
            counterObject.put("PerformAction", value);
        value = counters[2];
        if (value != 0)
            counterObject.put("SendEventUnchecked", value);
        value = counters[3];
        if (value != 0)
            counterObject.put("DispatchPopulateEvent", value);
        value = counters[4];
        if (value != 0)
            counterObject.put("OnPopulateEvent", value);
        value = counters[5];
        if (value != 0)
            counterObject.put("OnInitializeEvent", value);
        value = counters[6];
        if (value != 0)
            counterObject.put("OnInitializeNodeInfo", value);
        value = counters[7];
        if (value != 0)
            counterObject.put("AddExtraDataToNodeInfo", value);
        value = counters[8];
        if (value != 0)
            counterObject.put("OnRequestSendEvent", value);
        value = counters[9];
        if (value != 0)
            counterObject.put("GetNodeProviderCount", value);
        return counterObject;
    }

    /**
     * This is a ring of the last 16 lifecycle messages. traceHead is the next slot to write and
     * traceCount stops at 16. For example, after 20 messages head is 4 and count is 16, and the
     * oldest entry sits in slot 4.
     */
    static void recordTrace(AppMonitor monitor, String activityMessage) {
        synchronized (monitor) {
            monitor.traceMessages[monitor.traceHead] = activityMessage;
            monitor.traceTimes[monitor.traceHead] = System.currentTimeMillis();
            monitor.traceHead++;
            if (monitor.traceHead >= TRACE_LENGTH)
                monitor.traceHead = 0;
            int traceCount = monitor.traceCount;
            if (traceCount < TRACE_LENGTH)
                monitor.traceCount = traceCount + 1;
        }
    }

    synchronized void reconfigure(ApproovConfigManager configmgr, MetricsCollector metricscollector,
                                  ApproovState state)
    {
        applyConfig(configmgr, metricscollector, state);
    }

    @Override
    public synchronized void onConfigUpdated(ApproovConfigManager configmgr) {
        applyMonitorConfig(configmgr);
    }

    synchronized void onActivitySet(Activity activity) {
        // This runs once per monitor, because activityTracked is never reset in the code shown.
        // The first activity's intent text becomes the message signature.
        if (!activityTracked) {
            activityTracked = true;
            eventLog.report(DLE_CALLED_SET_ACTIVITY);
            attestationLog.increment(MetricsCollector.Metric.SET_ACTIVITY_CALLS);
            String activityMessage = activity.getIntent().toString();
            traceSink.setMessageSignature(activityMessage);
        }
    }

    AccessibilityTracker getMetricsSource() {
        return metricsSource;
    }

    synchronized String getStatusJson() {
        // Returns "{}" when monitoring is off. It returns null only if JSON building fails.
        if (!monitoring)
            return "{}";

        attestationLog.increment(MetricsCollector.Metric.APP_MONITOR_ATT_ON);
        eventLog.report(DLE_APP_MONITOR_ATTEST_START);

        JSONArray state = new JSONArray();
        int servicesInstalled = 0;
        int servicesEnabled = 0;

        Application application = platform.getApplication();
        if (application == null)
            attestationLog.increment(MetricsCollector.Metric.APP_MONITOR_ATT_FAIL);
        else
            state.put("app-monitored");

        if (trackedOnInit.get())
            state.put("tracked-on-init");
        if (accessibilityTracked.get())
            state.put("accessibility-tracked");
        if (activityTracked)
            state.put("init-activity-tracked");

        Object accessService = platform.getExtra(Context.ACCESSIBILITY_SERVICE);
        if (accessService instanceof AccessibilityManager) {
            state.put("has-accessibility-manager");
            // "sticky-service" means accessibility was enabled at some earlier call. The flag is
            // set after this check, so the first enabled call does not report it.
            if (accessibilityEnabled)
                state.put("sticky-service");
            AccessibilityManager accessManager = (AccessibilityManager)accessService;
            servicesInstalled = accessManager.getInstalledAccessibilityServiceList().size();
            if (accessManager.isEnabled()) {
                accessibilityEnabled = true;
                state.put("accessibility-service-enabled");
                // -1 asks for enabled services of all feedback types.
                servicesEnabled = accessManager.getEnabledAccessibilityServiceList(-1).size();
            }
        }
        else {
            if (accessService == null)
                eventLog.reportWithDetail(DLE_APP_MONITOR_ATTEST_ACCESS_SERVICE_FAIL, "null");
            else
                eventLog.reportWithDetail(DLE_APP_MONITOR_ATTEST_ACCESS_SERVICE_FAIL, accessService.getClass().getCanonicalName());
            attestationLog.increment(MetricsCollector.Metric.APP_MONITOR_ATT_FAIL);
        }

        Integer[] accessStats = new Integer[accessibilityCounters.length];
        Integer[] maxStats = new Integer[accessibilityCounters.length];
        for (int n = 0; n < accessStats.length; n++) {
            // getAndSet reports and clears the counts since the last attestation. The maxima keep
            // the largest single-period count until reconfigure.
            int accessStat = accessibilityCounters[n].getAndSet(0);
            accessStats[n] = accessStat;
            if (accessStat > maxCounters[n])
                maxCounters[n] = accessStat;
            maxStats[n] = maxCounters[n];
        }

        long startTime = System.currentTimeMillis();
        JSONArray traceList = new JSONArray();
        // Scanning starts at the oldest entry: (head + 16 - count) % 16. For example, head 3 and
        // count 3 give slot 0, and head 4 and count 16 give slot 4.
        int scan = (traceHead + TRACE_LENGTH - traceCount) % TRACE_LENGTH;
        for (int n = 0; n < traceCount; n++) {
            String message = traceMessages[scan];
            if (message != null) {
                Long messageTime = traceTimes[scan];
                // Times are seconds relative to now, so they are zero or negative. An entry
                // written 2500 ms earlier prints as "-2.5s: ...".
                double relative = (messageTime - startTime) / 1000.0;
                String relativeStr = String.format("%.1f", relative) + "s: " + message;
                traceList.put(relativeStr);
            }
            scan = (scan + 1) % TRACE_LENGTH;
        }

        try {
            JSONObject monitorJson = new JSONObject();
            monitorJson.put("state", state);
            monitorJson.put("activityTrace", traceList);
            monitorJson.put("accessibilityServicesInstalled", servicesInstalled);
            monitorJson.put("accessibilityServicesEnabled", servicesEnabled);
            // Counter objects are added only while accessibility tracking is on. The counters are
            // still cleared above either way.
            if (accessibilityTracked.get()) {
                monitorJson.put("accessibilityMetrics", buildCounterJson(accessStats));
                monitorJson.put("accessibilityMaxMetrics", buildCounterJson(maxStats));
            }
            return monitorJson.toString();
        }
        catch (JSONException jexc) {
            eventLog.reportWithDetail(DLE_APP_MONITOR_ATTEST_MESSAGE_ERROR, jexc.getMessage());
            return null;
        }
    }
}
