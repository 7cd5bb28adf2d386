package com.ralrarex.approovsdk;

import android.accessibilityservice.AccessibilityServiceInfo;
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

/**
 * The app monitor class handles monitoring and recording app activity.
 */
class AppMonitor extends ApproovConfig.UpdateListener {
    private final ActivityTracker lifecycleCallbacks;
    private final AccessibilityCounter accessibilityCounter;
    private final AccessibilityDelegateHook accessibilityDelegate;

    // internal state
    private final ErrorReporter logger;
    private ConfigRegistry settings;
    private final ApproovPlatform contextProvider;
    private AttestationServices monitorController;
    private SessionState reporter;
    private boolean monitoring;
    private boolean activityTracked;  // whether we've tracked an API supplied initial activity or not
    private boolean stickyService;  // whether we've seen an accessibility service enabled

    private final AtomicBoolean trackedOnInit;
    private final AtomicBoolean accessibilityTracked;

    private EventCounter eventLogger;

    private final AtomicInteger[] eventCounters;
    private final int[] maxEventCounters;

    private int traceHead, traceCount;
    private final String[] traceMessages;
    private final Long[] traceTimes;

    AppMonitor(ErrorReporter logger, ApproovPlatform contextProvider, ApproovConfig config,
               EventCounter logging, ConfigRegistry settings, SessionState reporter, AttestationServices monitorController) {
        this.logger = logger;
        this.contextProvider = contextProvider;
        this.monitorController = monitorController;
        this.lifecycleCallbacks = new ActivityTracker();
        this.accessibilityCounter = new AccessibilityCounter();
        this.accessibilityDelegate = new AccessibilityDelegateHook();
        // Starts true so the first activity created after registration is taken as the initial
        // activity; applyConfig clears it when activity tracking is turned off.
        this.trackedOnInit = new AtomicBoolean(true);
        this.accessibilityTracked = new AtomicBoolean(false);
        // Ten slots, one per accessibility callback counted by AccessibilityCounter; the index
        // order must match the keys in buildMetricsJson.
        this.eventCounters =  new AtomicInteger[10];
        for (int i = 0; i < 10; i++) {
            this.eventCounters[i] = new AtomicInteger(0);
        }
        this.maxEventCounters = new int[10];
        this.traceHead = 0;
        this.traceCount = 0;
        this.traceMessages = new String[16];
        this.traceTimes = new Long[16];
        // Configuration is applied before registering as a listener, so the first applyConfig runs
        // from the constructor rather than from an update callback.
        configure(config, logging, settings, reporter);
        // register for configuration updates
        config.addListener(this);
    }

    private void configure(ApproovConfig config, EventCounter logging, ConfigRegistry settings,
                           SessionState reporter) {
        this.eventLogger = logging;
        this.settings = settings;
        this.reporter = reporter;
        // Cleared on each reconfigure so the sticky flag reflects only services seen since these
        // collaborators were supplied.
        this.stickyService = false;
        // reset the accessibility metrics
        for (int i = 0; i < 10; i++) {
            eventCounters[i].set(0);
            maxEventCounters[i] = 0;
        }
        // finally apply the updated configuration
        applyConfig(config);
    }

    /**
     * Applies the configuration when it is first set or changed
     * @param config the configuration to apply
     */
    private void applyConfig(ApproovConfig config) {
        logger.report(1159);
        boolean trackAppActivity = config.isTrackAppActivity();
        boolean trackAppAccessibility = config.isTrackAppAccessibility();
        boolean prestartIsoProc = config.isPrestartIsoProc();
        boolean failedToTrackOnInit = false;
        Application app = contextProvider.getApplication();
        // With tracking on, the lifecycle callbacks are registered each time the configuration is
        // applied; with it off they are unregistered and accessibility tracking is forced off too.
        if (trackAppActivity) {
            monitoring = true;
            if (app != null) {
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                logger.report(1160);
            } else {
                logger.report(1162);
                // No Application is available, so lifecycle events cannot be observed; this is
                // counted as a configuration failure below.
                failedToTrackOnInit = true;
            }
            // Accessibility tracking only takes effect while activity tracking is on, since the
            // delegate is installed from onActivityCreated.
            accessibilityTracked.set(trackAppAccessibility);
            if (trackAppAccessibility) {
                logger.report(1163);
            }
        } else {
            monitoring = false;
            // Once cleared, nothing shown here sets it back to true, so re-enabling tracking later
            // does not restore tracking of the next created activity.
            trackedOnInit.set(false);
            if (app != null) {
                app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            accessibilityTracked.set(false);
            logger.report(1161);
            logger.report(1164);
        }
        if (prestartIsoProc) {
            monitorController.prestart();
            logger.report(1214);
        }
        if (failedToTrackOnInit) {
            eventLogger.increment("app-monitor-config-fail");
        } else {
            eventLogger.increment("app-monitor-config-change");
        }
    }

    /**
     * convenience method to only add non-zero metrics
     */
    private JSONObject buildMetricsJson(Integer[] eventCount) throws JSONException {
        JSONObject metrics = new JSONObject();
        int sendEventCount = eventCount[0];
        if (sendEventCount != 0) {
            metrics.put("SendEvent", sendEventCount);
        }
        int performActionCount = eventCount[1];
        if (performActionCount != 0) {
            metrics.put("PerformAction", performActionCount);
        }
        int sendEventUncheckedCount = eventCount[2];
        if (sendEventUncheckedCount != 0) {
            metrics.put("SendEventUnchecked", sendEventUncheckedCount);
        }
        int dispatchPopulateEventCount = eventCount[3];
        if (dispatchPopulateEventCount != 0) {
            metrics.put("DispatchPopulateEvent", dispatchPopulateEventCount);
        }
        int onPopulateEventCount = eventCount[4];
        if (onPopulateEventCount != 0) {
            metrics.put("OnPopulateEvent", onPopulateEventCount);
        }
        int onInitializeEventCount = eventCount[5];
        if (onInitializeEventCount != 0) {
            metrics.put("OnInitializeEvent", onInitializeEventCount);
        }
        int onInitializeNodeInfoCount = eventCount[6];
        if (onInitializeNodeInfoCount != 0) {
            metrics.put("OnInitializeNodeInfo", onInitializeNodeInfoCount);
        }
        int addExtraDataCount = eventCount[7];
        if (addExtraDataCount != 0) {
            metrics.put("AddExtraDataToNodeInfo", addExtraDataCount);
        }
        int onRequestSendEventCount = eventCount[8];
        if (onRequestSendEventCount != 0) {
            metrics.put("OnRequestSendEvent", onRequestSendEventCount);
        }
        int getNodeProviderCount = eventCount[9];
        if (getNodeProviderCount != 0) {
            metrics.put("GetNodeProviderCount", getNodeProviderCount);
        }
        return metrics;
    }

    /**
     * Record activity trace messages in a thread-safe way
     * @param message the message to record
     */
    private synchronized void addTrace(String message) {
        // Fixed ring of 16 entries: traceHead is the next slot to write, and once full the oldest
        // entry is overwritten while traceCount stays at 16.
        traceMessages[traceHead] = message;
        traceTimes[traceHead] = System.currentTimeMillis();
        traceHead++;
        if (traceHead >= 16) {
            traceHead = 0;
        }
        if (traceCount < 16) {
            traceCount++;
        }
    }

    /**
     * Reconfigures the monitor with the given configuration and collaborators
     * @param config the configuration
     * @param logging the logging
     * @param settings the cached settings
     * @param reporter the reporter
     */
    synchronized void reconfigure(ApproovConfig config, EventCounter logging, ConfigRegistry settings,
                                  SessionState reporter) {
        configure(config, logging, settings, reporter);
    }

    /**
     * Called when the configuration is updated.
     *
     * @param newConfig the new configuration.
     */
    @Override
    public synchronized void onConfigUpdated(ApproovConfig newConfig) {
        applyConfig(newConfig);
    }

    /**
     * Track the initial activity supplied through the API, only once
     */
    synchronized void trackInitActivity(Activity initialActivity) {
        if (!activityTracked) {
            activityTracked = true;
            logger.report(1133);
            eventLogger.increment("calls-set-activity");
            // record details of the initial intent
            reporter.setDevKey(initialActivity.getIntent().toString());
        }
    }

    /**
     * Return the delegate to record accessibility activity with
     * @return the counter instance
     */
    AccessibilityHook.Listener getAccessibilityCounter() {
        return accessibilityCounter;
    }

    /**
     * Return a JSON string describing the app monitor state
     * @return the state JSON string
     */
    synchronized String getStateJson() {
        // When monitoring is off, an empty object is returned and no counters are read or reset.
        if (!monitoring) {
            return "{}";
        }
        eventLogger.increment("app-monitor-att-on");
        logger.report(1165);
        JSONArray stateDetails = new JSONArray();
        Application app = contextProvider.getApplication();
        if (app == null) {
            eventLogger.increment("app-monitor-att-fail");
        } else {
            stateDetails.put("app-monitored");
        }
        if (trackedOnInit.get()) {
            stateDetails.put("tracked-on-init");
        }
        if (accessibilityTracked.get()) {
            stateDetails.put("accessibility-tracked");
        }
        if (activityTracked) {
            stateDetails.put("init-activity-tracked");
        }
        int numInstalledServices = 0;
        int numEnabledServices = 0;
        Object accessibilityService = contextProvider.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityService instanceof AccessibilityManager) {
            stateDetails.put("has-accessibility-manager");
            if (stickyService) {
                stateDetails.put("sticky-service");
            }
            AccessibilityManager ash = (AccessibilityManager)accessibilityService;
            // Installed services are counted even when none are enabled; the enabled count stays 0
            // unless the manager reports itself enabled.
            numInstalledServices = ash.getInstalledAccessibilityServiceList().size();
            if (ash.isEnabled()) {
                // Once any report sees an enabled service this stays set until the next configure,
                // so later reports still flag it after the service is turned off.
                stickyService = true;
                stateDetails.put("accessibility-service-enabled");
                numEnabledServices = ash.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).size();
            }
        } else {
            if (accessibilityService == null) {
                logger.report(1166, "null");
            } else {
                logger.report(1166, accessibilityService.getClass().getCanonicalName());
            }
            eventLogger.increment("app-monitor-att-fail");
        }
        Integer[] eventCount = new Integer[10];
        Integer[] eventCountMax = new Integer[10];
        for (int i = 0; i < 10; i++) {
            // Counters are read and cleared in one atomic step, so events counted while the report
            // is built land in the next report rather than being lost or counted twice.
            int e = this.eventCounters[i].getAndSet(0);
            eventCount[i] = e;
            // The running maximum is only raised by a single report's count, so it records the
            // largest count seen in any one reporting interval since the last configure.
            if (e > this.maxEventCounters[i]) {
                this.maxEventCounters[i] = e;
                eventCountMax[i] = e;
            } else {
                eventCountMax[i] = this.maxEventCounters[i];
            }
        }
        long now = System.currentTimeMillis();
        JSONArray details = new JSONArray();
        // Oldest retained entry: with traceHead 3 and traceCount 16 the scan starts at 3; with
        // traceHead 5 and traceCount 5 it starts at 0. Adding 16 keeps the left operand
        // non-negative before the modulo.
        int scan = (this.traceHead + 16 - this.traceCount) % 16;
        for (int i = 0; i < this.traceCount; i++) {
            String message = traceMessages[scan];
            if (message != null) {
                long delta = traceTimes[scan];
                // Times are shown relative to now, so they are negative: an entry recorded 2500 ms
                // ago prints as "-2.5s: ...".
                double relative = (double)(delta - now) / (double) 1000;
                message = String.format("%.1f", relative) + "s: " + message;
                details.put(message);
            }
            scan = (scan + 1) % 16;
        }
        try {
            JSONObject stateAll = new JSONObject();
            stateAll.put("state", stateDetails);
            stateAll.put("activityTrace", details);
            stateAll.put("accessibilityServicesInstalled", numInstalledServices);
            stateAll.put("accessibilityServicesEnabled", numEnabledServices);
            if (accessibilityTracked.get()) {
                stateAll.put("accessibilityMetrics", buildMetricsJson(eventCount));
                stateAll.put("accessibilityMaxMetrics", buildMetricsJson(eventCountMax));
            }
            return stateAll.toString();
        } catch (JSONException e) {
            logger.report(1167, e.getMessage());
        }
        // Reached only when JSON building fails; callers get null rather than a partial state.
        return null;
    }

    /**
     * Proxy for accessibility events and calls
     */
    private final class AccessibilityDelegateHook extends View.AccessibilityDelegate {

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            accessibilityCounter.countSendEvent(host, eventType);
            super.sendAccessibilityEvent(host, eventType);
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            accessibilityCounter.countPerformAction(host, action, args);
            return super.performAccessibilityAction(host, action, args);
        }

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            accessibilityCounter.countSendEventUnchecked(host, event);
            super.sendAccessibilityEventUnchecked(host, event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            accessibilityCounter.countDispatchPopulateEvent(host, event);
            return super.dispatchPopulateAccessibilityEvent(host, event);
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            accessibilityCounter.countOnPopulateEvent(host, event);
            super.onPopulateAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            accessibilityCounter.countOnInitializeEvent(host, event);
            super.onInitializeAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            accessibilityCounter.countOnInitializeNodeInfo(host, info);
            super.onInitializeAccessibilityNodeInfo(host, info);
        }

        @Override
        public void addExtraDataToAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfo info,
                                                        @NonNull String extraDataKey, @Nullable Bundle arguments) {
            accessibilityCounter.countAddExtraData(host, info, extraDataKey, arguments);
            super.addExtraDataToAccessibilityNodeInfo(host, info, extraDataKey, arguments);
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            accessibilityCounter.countOnRequestSendEvent(host, child, event);
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }

        @Override
        public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
            accessibilityCounter.countGetNodeProvider(host);
            return super.getAccessibilityNodeProvider(host);
        }
    }

    /**
     * Counts accessibility events
     * */
    private final class AccessibilityCounter implements AccessibilityHook.Listener {

        public void countSendEvent(View host, int eventType) {
            eventCounters[0].incrementAndGet();
        }

        public void countPerformAction(View host, int action, Bundle args) {
            eventCounters[1].incrementAndGet();
        }

        public void countSendEventUnchecked(View host, AccessibilityEvent event) {
            eventCounters[2].incrementAndGet();
        }

        public void countDispatchPopulateEvent(View host, AccessibilityEvent event) {
            eventCounters[3].incrementAndGet();
        }

        public void countOnPopulateEvent(View host, AccessibilityEvent event) {
            eventCounters[4].incrementAndGet();
        }

        public void countOnInitializeEvent(View host, AccessibilityEvent event) {
            eventCounters[5].incrementAndGet();
        }

        public void countOnInitializeNodeInfo(View host, AccessibilityNodeInfo info) {
            eventCounters[6].incrementAndGet();
        }

        public void countAddExtraData(View host, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
            eventCounters[7].incrementAndGet();
        }

        public void countOnRequestSendEvent(ViewGroup host, View child, AccessibilityEvent event) {
            eventCounters[8].incrementAndGet();
        }

        public void countGetNodeProvider(View host) {
            eventCounters[9].incrementAndGet();
        }
    }

    /**
     * Custom activity lifecycle handler that installs the accessibility proxy.
     */
    private final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Read on every creation, but trackInitActivity itself ignores all calls after the
            // first.
            if (trackedOnInit.get()) {
                trackInitActivity(activity);
            }
            if (accessibilityTracked.get()) {
                // Installs the delegate on the root view only; child views keep their own
                // delegates. This requires the content view to exist when the activity is created.
                View decorView = activity.findViewById(android.R.id.content).getRootView();
                decorView.setAccessibilityDelegate(accessibilityDelegate);
            }
            ComponentName callerCpn = activity.getCallingActivity();
            String callerInfo = "";
            if (savedInstanceState != null) {
                callerInfo += ", WithBundle";
            }
            if (callerCpn != null) {
                callerInfo += ", Caller " + callerCpn.flattenToShortString();
            }
            Intent intent = activity.getIntent();
            if (intent != null) {
                callerInfo += ", " + intent.toString();
            }
            addTrace("Created: " + activity.getLocalClassName() + callerInfo);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            String callerInfo = "";
            ComponentName callerCpn = activity.getCallingActivity();
            if (callerCpn != null) {
                callerInfo += ", Caller " + callerCpn.flattenToShortString();
            }
            Intent intent = activity.getIntent();
            if (intent != null) {
                callerInfo += ", " + intent.toString();
            }
            addTrace("Started: " + activity.getLocalClassName() + callerInfo);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            addTrace("Resumed: " + activity.getLocalClassName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            addTrace("Paused: " + activity.getLocalClassName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            addTrace("Stopped: " + activity.getLocalClassName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            addTrace("SaveInstanceState: " + activity.getLocalClassName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            addTrace("Destroyed: " + activity.getLocalClassName());
        }
    }
}
