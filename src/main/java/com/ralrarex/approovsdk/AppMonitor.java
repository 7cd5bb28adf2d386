/*
 * Records an app's activity lifecycle and the traffic through a counting accessibility delegate,
 * and turns both into a JSON status string for attestation. The class has two constructors. One
 * takes a config manager and the other an ApproovConfig, and each wires its own set of fields,
 * callbacks and helpers. Configuration decides whether lifecycle callbacks are registered on the
 * Application and whether each newly created activity's root view gets the counting delegate.
 * Callbacks append timestamped lines to a shared 16-slot ring buffer, and delegate calls bump one
 * of ten atomic counters. A status call zeroes those counters, keeps per-counter maxima and emits
 * flags, service counts, trace and metrics.
 */
package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.DiagnosticEvent.*;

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

/*
 * Monitors the application's activity lifecycle and accessibility usage for attestation.
 */

class AppMonitor extends ApproovConfigManager.ConfigListener implements ApproovConfig.UpdateListener {
    /**
     * Returned by getAccessibilityTracker. Its only state is a reference back to the enclosing
     * monitor, and AccessibilityCounter reaches accessibilityCounters through that reference.
     */
    private final class MetricsAccess implements AccessibilityTracker {
        final AppMonitor monitor = AppMonitor.this;
    }

    /**
     * Lifecycle callbacks that applyMonitorConfig registers on the Application. Every callback
     * adds one line to the shared trace ring through recordTrace. Creation also feeds
     * first-activity tracking and installs the accessibility delegate.
     */
    private final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
        final AppMonitor monitor = AppMonitor.this;

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // trackedOnInit starts true and is cleared only when tracking is switched off. Until
            // then every created activity is offered to onActivitySet, which acts on the first one
            // only.
            if (trackedOnInit.get())
                onActivitySet(activity);
            // The delegate is installed on the root of the content view, so counts cover only
            // activities created while accessibilityTracked is true. Activities created earlier
            // keep whatever delegate they had.
            if (accessibilityTracked.get()) {
                View content = activity.findViewById(android.R.id.content);
                View root = content.getRootView();
                root.setAccessibilityDelegate(accessibilityDelegate);
            }
            // The line is "Created: " and the local class name, then optional parts in a fixed
            // order: a bundle marker for a restored activity, then the caller, then the intent's
            // toString text. For example, a restored activity with no caller gives "Created:
            // MainActivity, WithBundle, " followed by the intent text.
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

        /**
         * Uses the same layout as creation, minus the bundle marker: class name, then caller if
         * the activity was started for a result, then the intent text.
         */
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

        /**
         * Resume, pause, stop, save-state and destroy record only the event name and the
         * activity's local class name.
         */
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

    /**
     * Each override increments its own slot of accessibilityCounters and then runs the default
     * delegate behaviour, passing its return value through, so views behave as before. Slots 0 to
     * 9 follow the method order here and match the keys written by buildCounterJson.
     */
    private final class AccessibilityCounter extends View.AccessibilityDelegate {
        final AppMonitor monitor = AppMonitor.this;

        public void sendAccessibilityEvent(View host, int eventType) {
            // monitor.metricsSource.monitor is this same monitor, so the path ends at the
            // enclosing accessibilityCounters. The counters are atomic, so counting needs no
            // monitor lock while getStatusJson reads and zeroes them under it.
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

    private       LifecycleTracker           lifecycleTracker;
    private       AccessibilityCounter       accessibilityDelegate;
    private       MetricsAccess              metricsSource;
    private       PlatformBridge             platform;
    private       ErrorReporter              eventLog;
    /**
     * Ten counters, one per delegate method. Each status snapshot and each applyConfig sets them
     * back to zero.
     */
    private       AtomicInteger[]            accessibilityCounters;
    /**
     * Ring of the last TRACE_LENGTH lifecycle messages. traceTimes holds the matching wall-clock
     * millisecond timestamp at the same index.
     */
    private final String[]                   traceMessages;
    /**
     * Largest per-interval count seen for each counter across status snapshots; applyConfig clears
     * them.
     */
    private       int[]                      maxCounters;
    private final Long[]                     traceTimes;
    /**
     * Read from lifecycle callbacks without the monitor lock, hence atomic. Starts true and is
     * only ever set to false.
     */
    private final AtomicBoolean              trackedOnInit;
    /**
     * Gates both delegate installation on activity creation and whether metrics appear in the
     * status JSON.
     */
    private final AtomicBoolean              accessibilityTracked;

    private MetricsCollector                 attestationLog;
    private ApproovState                     approovState;
    /**
     * While false, the status methods return "{}" without touching counters or the trace.
     */
    private boolean                          monitoring;
    /**
     * Set by the first onActivitySet or trackInitActivity call and never cleared, so each monitor
     * passes on at most one initial intent.
     */
    private boolean                          activityTracked;
    /**
     * Becomes true when a status call sees an enabled accessibility service. Later calls report it
     * as "sticky-service" until applyConfig resets it.
     */
    private boolean                          accessibilityEnabled;
    /**
     * Index of the next slot to write, always in 0..TRACE_LENGTH-1.
     */
    private int                              traceHead;
    /**
     * Number of filled slots, growing to TRACE_LENGTH and then staying there while older entries
     * are overwritten.
     */
    private int                              traceCount;

    private static final int TRACE_LENGTH = 16;

    /**
     * The next three fields belong to the ApproovConfig constructor path, which registers
     * ActivityTracker and installs AccessibilityDelegateHook instead.
     */
    private ActivityTracker lifecycleCallbacks;
    private AccessibilityListenerCounter accessibilityCounter;
    private AccessibilityDelegateHook accessibilityDelegateHook;

    // internal state
    private ErrorReporter logger;
    private NetworkMeasurements settings;
    private ApproovPlatform contextProvider;
    private AttestationServices monitorController;
    private SessionState reporter;
    private boolean stickyService;  // whether we've seen an accessibility service enabled

    private EventCounter eventLogger;

    /**
     * Counters and maxima for the ApproovConfig path, indexed like accessibilityCounters and
     * zeroed by configure.
     */
    private AtomicInteger[] eventCounters;
    private int[] maxEventCounters;

    /**
     * Allocates the helpers, counters and buffers before applyConfig, because applyConfig zeroes
     * every counter and maximum and so needs them to exist. The listener is added only after the
     * first configuration has been applied.
     */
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

    /**
     * Swaps in the collector and state, clears accessibilityEnabled and all ten counters and
     * maxima, then reapplies the tracking flags. The trace ring and activityTracked survive this.
     */
    private void applyConfig(ApproovConfigManager configmgr, MetricsCollector metricscollector,
                             ApproovState state)
    {
        attestationLog = metricscollector;
        approovState = state;
        accessibilityEnabled = false;
        for (int n = 0; n < 10; n++) {
            accessibilityCounters[n].set(0);
            maxCounters[n] = 0;
        }

        applyMonitorConfig(configmgr);
    }

    /**
     * Reapplies the manager's two tracking flags. It is called on construction, on reconfigure and
     * on every config update, so registration has to tolerate repeats.
     */
    private void applyMonitorConfig(ApproovConfigManager configmgr) {
        eventLog.report(DLE_APP_MONITOR_CONFIG_CHANGE);
        boolean shouldBeActivityTracking = configmgr.isTrackingActivity();
        boolean shouldBeAccesTracking = configmgr.isTrackingAccessibility();
        boolean failure = false;

        Application application = platform.getApplication();
        if (shouldBeActivityTracking) {
            // monitoring turns on even if no Application is available. In that case callbacks
            // cannot be registered and the change is counted as a failure below.
            monitoring = true;
            if (application != null) {
                // dropped first, so a repeated configuration leaves one registration
                application.unregisterActivityLifecycleCallbacks(lifecycleTracker);
                application.registerActivityLifecycleCallbacks(lifecycleTracker);
                eventLog.report(DLE_APP_MONITOR_ACTIVITY_TRACK_ON);
            }
            else {
                eventLog.report(DLE_APP_MONITOR_ACTIVITY_TRACK_ERROR);
                failure = true;
            }

            // Accessibility tracking follows its flag only while activity tracking is on; the
            // other branch forces it off.
            accessibilityTracked.set(shouldBeAccesTracking);
            if (shouldBeAccesTracking)
                eventLog.report(DLE_APP_MONITOR_ACCESS_TRACK_ON);
        }
        else {
            monitoring = false;
            // Nothing sets this back to true, so once tracking is disabled no later activity
            // is passed to onActivitySet.
            trackedOnInit.set(false);
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(lifecycleTracker);
            }
            accessibilityTracked.set(false);
            eventLog.report(DLE_APP_MONITOR_ACTIVITY_TRACK_OFF);
            eventLog.report(DLE_APP_MONITOR_ACCESS_TRACK_OFF);
        }

        // Exactly one of the two config-change metrics is incremented per call, chosen by whether
        // the Application was missing.
        if (failure)
            attestationLog.increment(MetricsCollector.Metric.APP_MONITOR_CONFIG_CHANGE_FAIL);
        else
            attestationLog.increment(MetricsCollector.Metric.APP_MONITOR_CONFIG_CHANGE);
    }

    /**
     * Adds only non-zero entries, so an all-zero array yields an empty object. For example,
     * {4,0,0,0,0,0,0,0,0,1} gives SendEvent 4 and GetNodeProviderCount 1. The array needs at least
     * ten non-null elements, since each one is unboxed.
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
     * Static, but it locks the given monitor, which is the same lock the synchronized methods
     * take, so writes cannot interleave with a status snapshot. The head wraps from 16 to 0 and
     * the count caps at 16. The 17th message therefore overwrites slot 0, the oldest entry.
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

    /**
     * Holds the monitor lock so a full reset cannot overlap a status snapshot or a trace write.
     */
    synchronized void reconfigure(ApproovConfigManager configmgr, MetricsCollector metricscollector,
                                  ApproovState state)
    {
        applyConfig(configmgr, metricscollector, state);
    }

    /**
     * Reapplies tracking flags only. Unlike reconfigure, it leaves counters, maxima and
     * accessibilityEnabled untouched.
     */
    @Override
    public synchronized void onConfigUpdated(ApproovConfigManager configmgr) {
        applyMonitorConfig(configmgr);
    }

    synchronized void onActivitySet(Activity activity) {
        // This runs once per monitor, because activityTracked is never reset.
        // The first activity's intent text becomes the message signature.
        if (!activityTracked) {
            activityTracked = true;
            eventLog.report(DLE_CALLED_SET_ACTIVITY);
            attestationLog.increment(MetricsCollector.Metric.SET_ACTIVITY_CALLS);
            String activityMessage = activity.getIntent().toString();
            approovState.setMessageSignature(activityMessage);
        }
    }

    /**
     * Hands out the MetricsAccess wrapper, not the delegate that does the counting.
     */
    AccessibilityTracker getAccessibilityTracker() {
        return metricsSource;
    }

    /**
     * Builds one snapshot under the monitor lock. A missing Application or accessibility manager
     * adds to the failure metric but still produces JSON. null is returned only if JSON building
     * throws.
     */
    synchronized String getStatusJson() {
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

        // Each flag is added only when true, so the state array lists just the conditions that
        // hold.
        if (trackedOnInit.get())
            state.put("tracked-on-init");
        if (accessibilityTracked.get())
            state.put("accessibility-tracked");
        if (activityTracked)
            state.put("init-activity-tracked");

        // Anything other than an AccessibilityManager, including null, is logged with "null" or
        // its class name and counted as a failure. Both service counts then stay 0.
        Object accessService = platform.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessService instanceof AccessibilityManager) {
            state.put("has-accessibility-manager");
            // The flag is added before accessibilityEnabled is updated below. It therefore
            // reflects an enabled service seen by an earlier call since the last applyConfig, not
            // the current call.
            if (accessibilityEnabled)
                state.put("sticky-service");
            AccessibilityManager accessManager = (AccessibilityManager)accessService;
            servicesInstalled = accessManager.getInstalledAccessibilityServiceList().size();
            if (accessManager.isEnabled()) {
                accessibilityEnabled = true;
                state.put("accessibility-service-enabled");
                servicesEnabled = accessManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).size();
            }
        }
        else {
            if (accessService == null)
                eventLog.reportWithDetail(DLE_APP_MONITOR_ATTEST_ACCESS_SERVICE_FAIL, "null");
            else
                eventLog.reportWithDetail(DLE_APP_MONITOR_ATTEST_ACCESS_SERVICE_FAIL, accessService.getClass().getCanonicalName());
            attestationLog.increment(MetricsCollector.Metric.APP_MONITOR_ATT_FAIL);
        }

        // getAndSet(0) makes each call report counts since the previous call, while maxCounters
        // keeps the largest single interval. Intervals of 5 and then 2 report 2, with a maximum of
        // 5.
        Integer[] accessStats = new Integer[accessibilityCounters.length];
        Integer[] maxStats = new Integer[accessibilityCounters.length];
        for (int n = 0; n < accessStats.length; n++) {
            int accessStat = accessibilityCounters[n].getAndSet(0);
            accessStats[n] = accessStat;
            if (accessStat > maxCounters[n])
                maxCounters[n] = accessStat;
            maxStats[n] = maxCounters[n];
        }

        // Entries are stamped relative to this moment as (recorded minus now) in seconds to one
        // decimal. A message logged 2300 ms earlier therefore reads "-2.3s: " followed by the
        // message.
        long startTime = System.currentTimeMillis();
        JSONArray traceList = new JSONArray();
        // Starts at the oldest entry and walks forward. After 20 records the head is 4 and the
        // count is 16, so the scan covers slots 4..15 and then 0..3. After 3 records the scan is
        // 0..2.
        int scan = (traceHead + TRACE_LENGTH - traceCount) % TRACE_LENGTH;
        for (int n = 0; n < traceCount; n++) {
            String message = traceMessages[scan];
            if (message != null) {
                Long messageTime = traceTimes[scan];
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
            // Metrics are omitted when accessibility tracking is off, although the counters were
            // still zeroed above.
            if (accessibilityTracked.get()) {
                monitorJson.put("accessibilityMetrics", buildCounterJson(accessStats));
                monitorJson.put("accessibilityMaxMetrics", buildCounterJson(maxStats));
            }
            return monitorJson.toString();
        }
        catch (JSONException jexc) {
            // Logs the JSON failure detail and returns null, which callers must tell apart from
            // the "{}" of an inactive monitor.
            eventLog.reportWithDetail(DLE_APP_MONITOR_ATTEST_MESSAGE_ERROR, jexc.getMessage());
            return null;
        }
    }

    /**
     * Constructor for the ApproovConfig path, with the same allocation order as the manager
     * constructor: helpers, atomics, counters, then the trace ring. configure runs before listener
     * registration so that the counters exist when they are reset.
     */
    AppMonitor(ErrorReporter logger, ApproovPlatform contextProvider, ApproovConfig config,
               EventCounter logging, NetworkMeasurements settings, SessionState reporter, AttestationServices monitorController) {
        this.logger = logger;
        this.contextProvider = contextProvider;
        this.monitorController = monitorController;
        this.lifecycleCallbacks = new ActivityTracker();
        this.accessibilityCounter = new AccessibilityListenerCounter();
        this.accessibilityDelegateHook = new AccessibilityDelegateHook();
        this.trackedOnInit = new AtomicBoolean(true);
        this.accessibilityTracked = new AtomicBoolean(false);
        this.eventCounters =  new AtomicInteger[10];
        for (int i = 0; i < 10; i++) {
            this.eventCounters[i] = new AtomicInteger(0);
        }
        this.maxEventCounters = new int[10];
        this.traceHead = 0;
        this.traceCount = 0;
        this.traceMessages = new String[TRACE_LENGTH];
        this.traceTimes = new Long[TRACE_LENGTH];
        configure(config, logging, settings, reporter);
        // register for configuration updates
        config.addListener(this);
    }

    /**
     * Installs the collaborators, clears stickyService and every event counter and maximum, then
     * applies the config. The trace ring and activityTracked carry over.
     */
    private void configure(ApproovConfig config, EventCounter logging, NetworkMeasurements settings,
                           SessionState reporter) {
        this.eventLogger = logging;
        this.settings = settings;
        this.reporter = reporter;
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
        // Unlike the manager path, this path also reads prestartIsoProc, which calls
        // monitorController.prestart on every application of a config with that flag set, updates
        // included.
        boolean prestartIsoProc = config.isPrestartIsoProc();
        boolean failedToTrackOnInit = false;
        Application app = contextProvider.getApplication();
        // With tracking on, the lifecycle callbacks are registered once, any earlier registration
        // being dropped first; with it off they are unregistered and accessibility tracking is
        // forced off too.
        if (trackAppActivity) {
            // As in applyMonitorConfig, monitoring stays on even without an Application, and that
            // case is recorded as a config failure.
            monitoring = true;
            if (app != null) {
                app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                logger.report(1160);
            } else {
                logger.report(1162);
                failedToTrackOnInit = true;
            }
            accessibilityTracked.set(trackAppAccessibility);
            if (trackAppAccessibility) {
                logger.report(1163);
            }
        } else {
            monitoring = false;
            // Once cleared, nothing sets it back to true, so re-enabling tracking later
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
        // Increments one of two named event counters according to whether the Application was
        // missing.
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
        // Index order matches AccessibilityListenerCounter: 0 counts sent events and 9 counts
        // node-provider lookups. Zero entries are left out.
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
        // Synchronized on this monitor, so it shares a lock with getStateJson's buffer scan. Once
        // 16 entries exist, each new one replaces the oldest.
        traceMessages[traceHead] = message;
        traceTimes[traceHead] = System.currentTimeMillis();
        traceHead++;
        if (traceHead >= TRACE_LENGTH) {
            traceHead = 0;
        }
        if (traceCount < TRACE_LENGTH) {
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
    synchronized void reconfigure(ApproovConfig config, EventCounter logging, NetworkMeasurements settings,
                                  SessionState reporter) {
        // Full reset under the lock, as opposed to onConfigUpdated, which only reapplies flags.
        configure(config, logging, settings, reporter);
    }

    /**
     * Called when the configuration is updated.
     *
     * @param newConfig the new configuration.
     */
    @Override
    public synchronized void onConfigUpdated(ApproovConfig newConfig) {
        // Reapplies tracking and prestart settings only; counters, maxima and stickyService are
        // kept.
        applyConfig(newConfig);
    }

    /**
     * Track the initial activity supplied through the API, only once
     */
    synchronized void trackInitActivity(Activity initialActivity) {
        // activityTracked is never cleared, not even by configure, so only the first tracked
        // activity's intent text reaches setDevKey.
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
    AccessibilityTracker getAccessibilityCounter() {
        // Returns the counter; the delegate installed on views is AccessibilityDelegateHook, which
        // forwards into it.
        return accessibilityCounter;
    }

    /**
     * Return a JSON string describing the app monitor state
     * @return the state JSON string
     */
    synchronized String getStateJson() {
        // Builds the same snapshot shape as getStatusJson, but from the ApproovConfig-path fields
        // and counters.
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
            // Added before stickyService is updated, so it reports an enabled service seen by an
            // earlier call since the last configure.
            if (stickyService) {
                stateDetails.put("sticky-service");
            }
            AccessibilityManager accessibilityManager = (AccessibilityManager)accessibilityService;
            numInstalledServices = accessibilityManager.getInstalledAccessibilityServiceList().size();
            if (accessibilityManager.isEnabled()) {
                stickyService = true;
                stateDetails.put("accessibility-service-enabled");
                numEnabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).size();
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
            // Reads each counter and sets it to zero. A new per-interval high replaces the stored
            // maximum; otherwise the stored maximum is reported.
            int e = this.eventCounters[i].getAndSet(0);
            eventCount[i] = e;
            if (e > this.maxEventCounters[i]) {
                this.maxEventCounters[i] = e;
                eventCountMax[i] = e;
            } else {
                eventCountMax[i] = this.maxEventCounters[i];
            }
        }
        long now = System.currentTimeMillis();
        JSONArray details = new JSONArray();
        // Same oldest-first walk as getStatusJson. For example, head 2 with count 16 starts at
        // slot 2 and wraps through 15 to 1.
        int scan = (this.traceHead + TRACE_LENGTH - this.traceCount) % TRACE_LENGTH;
        for (int i = 0; i < this.traceCount; i++) {
            String message = traceMessages[scan];
            if (message != null) {
                long delta = traceTimes[scan];
                // Negative for past entries: a trace stamped 500 ms ago gives -0.5.
                double relative = (double)(delta - now) / (double) 1000;
                message = String.format("%.1f", relative) + "s: " + message;
                details.put(message);
            }
            scan = (scan + 1) % TRACE_LENGTH;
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
        // Reached only when JSON building throws, after logging the detail.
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
    private final class AccessibilityListenerCounter implements AccessibilityTracker {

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
            // trackInitActivity itself ignores every activity after the first, so this check only
            // matters until tracking is switched off.
            if (trackedOnInit.get()) {
                trackInitActivity(activity);
            }
            if (accessibilityTracked.get()) {
                // Delegates go only onto activities created while accessibility tracking is on.
                View decorView = activity.findViewById(android.R.id.content).getRootView();
                decorView.setAccessibilityDelegate(accessibilityDelegateHook);
            }
            // Suffix order is bundle marker, caller, then intent text, giving the same line layout
            // as the manager-path tracker.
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
            // Started lines carry the caller and intent but never the bundle marker.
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
