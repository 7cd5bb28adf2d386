/*
 * Android implementation of the platform bridge. It answers for the Application, system services,
 * package name, label and version, and keeps tokens, preferences and dynamic config in
 * SharedPreferences files named after the configuration. Construction switches to the application
 * context and runs storeBlob, which can install a device ID carried in a "reinit:" configuration
 * after a SHA-256 hash check. getDeviceId returns that ID or else derives one from the Android ID
 * and package name. Readiness is checked on demand, and an optional broadcast receiver flags
 * connectivity changes for hasNetworkChanged to consume.
 */
package com.ralrarex.approovsdk;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

class PlatformState
    extends PlatformBridge
{
    /**
     * Records whether a usable connection appeared since the last consumeChange call. It is only
     * registered while network monitoring is on.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        final PlatformState owner = PlatformState.this;
        private boolean connectivityChanged = false;

        public void onReceive(Context ctx, Intent intent) {
            // With the network-state permission, the receiver ignores the broadcast's contents and
            // asks for the current active network, flagging a change only if that network is
            // connected.
            if (owner.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                owner.logger.report(DiagnosticEvent.DLE_CONN_CHANGE_PERM_GRANTED);
                ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr != null) {
                    NetworkInfo activeNet = connMgr.getActiveNetworkInfo();
                    if (activeNet != null && activeNet.getState() == NetworkInfo.State.CONNECTED)
                        connectivityChanged = true;
                }
            }
            else {
                // Without the permission, it relies on the network info extra. A connected
                // network, or a disconnected one of type "VPN", sets the flag. Other states leave
                // it as it was, since the flag is only ever set here, never cleared.
                owner.logger.report(DiagnosticEvent.DLE_CONN_CHANGE_PERM_DENIED);
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Object netInfoObject = extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (netInfoObject != null && netInfoObject instanceof NetworkInfo) {
                        NetworkInfo netInfo = (NetworkInfo)netInfoObject;
                        NetworkInfo.State netState = netInfo.getState();
                        if ((netState == NetworkInfo.State.DISCONNECTED && netInfo.getTypeName().equals("VPN")) ||
                            netState == NetworkInfo.State.CONNECTED)
                            connectivityChanged = true;
                    }
                }
            }
        }

        /**
         * Read and clear, so two calls in a row after a change return true and then false.
         */
        boolean consumeChange() {
            boolean result = connectivityChanged;
            connectivityChanged = false;
            return result;
        }

    }

    /**
     * Always the application context, never the caller's own context object.
     */
    private final Context               context;
    /**
     * null when the application context is not an Application; AppMonitor then treats monitoring
     * as failed.
     */
    private final Application           application;
    private final ErrorReporter         logger;
    /**
     * Holds the byte[] device ID installed by a valid reinit configuration, or null.
     */
    private final AtomicReference       deviceSecret;
    /**
     * Random value fixed for this object's lifetime.
     */
    private final int                   instanceId;

    /**
     * Selects the "approov-prefs-<name>" SharedPreferences file used by the token, preference and
     * dynamic-config methods.
     */
    private String                      configName;
    /**
     * Non-null exactly while a receiver is registered through setNetworkMonitoring.
     */
    private ConnectivityReceiver        connectivityReceiver;

    PlatformState(ErrorReporter report, Context contextImp, String configname, String config,
                  byte[] configHash)
    {
        // Only a null context is rejected here. Any failure in storeBlob also propagates out of
        // the constructor.
        if (contextImp == null)
            throw new IllegalArgumentException("App context cannot be null");
        contextImp = contextImp.getApplicationContext();
        logger = report;
        context = contextImp;
        application = (contextImp instanceof Application) ? (Application)contextImp : null;
        deviceSecret = new AtomicReference();
        // nextInt(MAX_VALUE - 1) yields 0..MAX_VALUE-2, and adding 1 moves that to 1..MAX_VALUE-1,
        // so the ID is never zero or negative.
        instanceId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        connectivityReceiver = null;

        storeBlob(configname, config, configHash);
    }

    @Override
    void storeBlob(String configname, String config, byte[] configHash)
    {
        // configName is updated before parsing, so it changes even when the configuration is then
        // rejected by an exception.
        boolean configStored = false;

        configName = configname;

        try {
            if (config != null) {
                // The expected form is "reinit:<secret>:<deviceId>", both Base64. The text between
                // the prefix and the last colon is the secret, and everything after the last colon
                // is the device ID.
                if (config.startsWith("reinit:")) {
                    if (configHash != null) {
                        int colonPos = config.lastIndexOf(':');
                        // The prefix's own colon sits at index 6, so a last colon at 7 or later
                        // means a second separator exists. "reinit:abc" has its last colon at 6
                        // and is rejected as badly formatted.
                        if (colonPos >= 7) {
                            String reinitSecretStr = config.substring(7, colonPos);
                            byte[] reinitSecret = Base64Codec.decodeStandardBase64(reinitSecretStr);
                            if (reinitSecret != null) {
                                String reinitDeviceIDStr = config.substring(colonPos + 1);
                                byte[] reinitDeviceID = Base64Codec.decodeStandardBase64(reinitDeviceIDStr);
                                // The device ID must decode to exactly 16 bytes. That is the same
                                // length as the ID derived in getDeviceId, so both forms encode
                                // to the same Base64 length.
                                if (reinitDeviceID != null && reinitDeviceID.length == 16) {
                                    try {
                                        MessageDigest hasher = MessageDigest.getInstance("SHA-256");
                                        hasher.update(reinitSecret);
                                        byte[] hash = hasher.digest();
                                        // The SHA-256 of the decoded secret must equal configHash
                                        // byte for byte before the device ID is accepted; a
                                        // mismatch throws rather than silently skipping.
                                        if (Arrays.equals(hash, configHash)) {
                                            deviceSecret.set(reinitDeviceID);
                                            configStored = true;
                                        }
                                        else
                                            throw new IllegalArgumentException("Reinit hash incorrect");
                                    } catch (NoSuchAlgorithmException nsae) {
                                        throw new IllegalArgumentException("Cannot hash reinit: " + nsae.toString());
                                    }
                                }
                                else
                                    throw new IllegalArgumentException("DeviceID invalid: " + reinitDeviceIDStr);
                            }
                            else
                                throw new IllegalArgumentException("Reinit secret invalid: " + reinitSecretStr);
                        }
                        else
                            throw new IllegalStateException("Reinit hash value badly formatted");
                    }
                    else
                        throw new IllegalStateException("Configuration has no reinit hash value");
                }
            }
        }
        finally {
            // Every path that does not store an ID clears deviceSecret. This covers null or
            // non-reinit configurations and every exception, so an ID from an earlier
            // configuration never survives a new one.
            if (!configStored)
                deviceSecret.set(null);
        }
    }

    @Override
    Application getApplication() {
        return application;
    }

    @Override
    Object getSystemService(String service) {
        return context.getSystemService(service);
    }

    @Override
    void logStatus(long startTime) {
        String pkg = context.getPackageName();
        String deviceId = getDeviceId();

        // Logs at info level under the tag "Approov", as "config, package, <fixed
        // version>(startTime), deviceId".
        Log.i("Approov", configName + ", " + pkg + ", " +
            "3.0.0" + "(" + startTime + "), " + deviceId);
    }

    @Override
    boolean isReady() {
        // Returns false, with a distinct diagnostic, when the connectivity service or active
        // network is missing. Returns true only when the active network reports itself connected.
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            logger.report(DiagnosticEvent.DLE_NO_CONNECTIVITY_SERVICE);
            return false;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            logger.report(DiagnosticEvent.DLE_NO_NETWORK_INFO);
            return false;
        }

        if (activeNetwork.isConnected()) {
            logger.reportWithDetail(DiagnosticEvent.DLE_CONNECTED, activeNetwork.getSubtypeName());
            return true;
        }
        logger.report(DiagnosticEvent.DLE_NOT_CONNECTED);
        return false;
    }

    @Override
    void setNetworkMonitoring(boolean enable) {
        // Idempotent: enabling while registered and disabling while unregistered both do nothing,
        // so the receiver is never registered twice.
        ConnectivityReceiver connReceiver = connectivityReceiver;
        if (enable && connReceiver == null) {
            // register the connectivity receiver
            connReceiver = new ConnectivityReceiver();
            context.registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            connectivityReceiver = connReceiver;
        }
        else if (!enable && connReceiver != null) {
            // unregister the connectivity receiver
            context.unregisterReceiver(connReceiver);
            connectivityReceiver = null;
        }
    }

    @Override
    boolean hasNetworkChanged() {
        // Returns false while monitoring is off; otherwise consumes the receiver's flag.
        ConnectivityReceiver connReceiver = connectivityReceiver;
        if (connReceiver != null)
            return connReceiver.consumeChange();
        return false;
    }

    @Override
    String getPackageName() {
        return context.getPackageName();
    }

    @Override
    String getAppLabel() {
        // Falls back to "Unknown" when the package lookup fails, after logging the lookup error.
        PackageManager appman = context.getPackageManager();
        ApplicationInfo appinfo = null;
        try {
            appinfo = appman.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            logger.reportWithDetail(DiagnosticEvent.DLE_APP_INFO_NOT_FOUND, nnfe.toString());
        }
        if (appinfo != null)
            return appman.getApplicationLabel(appinfo).toString();
        return "Unknown";
    }

    @Override
    String getAppVersion() {
        PackageManager packageMan = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageMan.getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            logger.reportWithDetail(DiagnosticEvent.DLE_PACKAGE_INFO_NOT_FOUND, nnfe.toString());
        }
        // Formats as "versionName(versionCode)". For example, name "1.2" with code 7 gives
        // "1.2(7)". An empty or null name gives "?(7)", and a failed lookup gives "?".
        if (packageInfo != null) {
            String version = packageInfo.versionName;
            if (version == null || version.equals(""))
                version = "?";
            return version + "(" + packageInfo.versionCode + ")";
        }
        return "?";
    }

    @Override
    String getDeviceId() {
        // An ID installed by a reinit configuration takes precedence over the derived one.
        byte[] deviceSecretData = (byte[])deviceSecret.get();
        if (deviceSecretData != null)
            return new String(Base64.encode(deviceSecretData, Base64.NO_WRAP));

        try {
            // Hashes the Android ID followed by the package name and keeps the first 16 bytes. In
            // Base64 those 16 bytes become 24 characters, the same length as a 16-byte reinit ID.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            sha256.update(androidID.getBytes());
            String packageName = context.getPackageName();
            sha256.update(packageName.getBytes());
            byte[] digest = sha256.digest();
            byte[] short_digest = new byte[16];
            for (int n = 0; n < 16; n++)
                short_digest[n] = digest[n];
            return new String(Base64.encode(short_digest, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException nsa) {
            logger.reportWithDetail(DiagnosticEvent.DLE_NO_SUCH_ALGO, nsa.toString());
        }
        // Returned only when SHA-256 is unavailable.
        return "?";
    }

    @Override
    String getStoredDst() {
        // Look up shared preference to see if we have saved a new token
        SharedPreferences sp = context.getSharedPreferences("approov-prefs-" + configName, Context.MODE_PRIVATE);
        String token = sp.getString("approov-dst", null);
        if (token == null) {   // may be configured for legacy store
            sp = context.getSharedPreferences("approov-prefs", Context.MODE_PRIVATE);
            token = sp.getString("approov-dst", null);
        }
        return token;
    }

    @Override
    void setToken(String token) {
        // store token in shared preferences
        SharedPreferences sp = context.getSharedPreferences("approov-prefs-" + configName, Context.MODE_PRIVATE);
        SharedPreferences.Editor sPE = sp.edit();
        sPE.putString("approov-dst", token);
        sPE.apply();
    }

    @Override
    int getInstanceId() {
        return instanceId;
    }

    @Override
    void logError(String text) {
        Log.e("Approov", text);
    }

    @Override
    String readPreference(String key) {
        SharedPreferences sp = context.getSharedPreferences("approov-prefs-" + configName, Context.MODE_PRIVATE);
        // Keys are prefixed "approov-secstring-" in the per-configuration file, so they cannot
        // collide with the token or dynamic-config entries. A missing key gives null.
        return sp.getString("approov-secstring-" + key, null);
    }

    @Override
    void writePreference(String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("approov-prefs-" + configName, Context.MODE_PRIVATE);
        SharedPreferences.Editor sPE = sp.edit();
        sPE.putString("approov-secstring-" + key, value);
        sPE.apply();
    }

    @Override
    String getDynamicConfig() {
        SharedPreferences sp = context.getSharedPreferences("approov-prefs-" + configName, Context.MODE_PRIVATE);
        // Returns null until storeDynamicConfig has written a value for this configuration name.
        return sp.getString("approov-dynamic-config", null);
    }

    @Override
    void storeDynamicConfig(String configString) {
        SharedPreferences sp = context.getSharedPreferences("approov-prefs-" + configName, Context.MODE_PRIVATE);
        SharedPreferences.Editor sPE = sp.edit();
        sPE.putString("approov-dynamic-config", configString);
        sPE.apply();
    }
}
