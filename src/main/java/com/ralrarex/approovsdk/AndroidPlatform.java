/*
 * Implements the platform layer on Android: app and device identification, network status and
 * change tracking, logging, and persistence of tokens, secure strings and dynamic config in
 * private shared preferences. The constructor and configure set the config ID, which names the
 * preferences file ("approov-prefs-" plus the ID) used by every persistence method, and they reset
 * the cached resumption token. A "reinit:" setting routes through setDeviceId to replace the
 * derived device ID. Network changes are caught by a receiver that is registered on demand;
 * hasNetworkChanged reads and clears its flag.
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
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

//
// platform specific implementation for Android
//
class AndroidPlatform extends ApproovPlatform {
    private final ErrorReporter logger;
    private final Application application;
    private final Context context;
    /**
     * Holds an explicitly set 16-byte device ID, or null when getDeviceId should derive one;
     * setDeviceId writes it and getDeviceId reads it.
     */
    private final AtomicReference<byte[]> deviceIdBytes;
    private final int instanceId;
    /**
     * Suffix of the preferences file name, so each config keeps its own stored values.
     */
    private String configId;
    /**
     * Cached resumption token; it is only meaningful while resumptionLoaded is true, which lets a
     * missing token (null) be cached too.
     */
    private String resumptionToken;
    private boolean resumptionLoaded;
    /**
     * Non-null only while network monitoring is on.
     */
    private ConnectivityReceiver connectivityReceiver;

    AndroidPlatform(ErrorReporter errorLogger, Context appContext, String accountId, String setting, byte[] reinitHash) {
        if (appContext == null)
            throw new IllegalArgumentException("App context cannot be null");

        // Uses the application context, so that preferences, system services and the receiver are
        // tied to the application rather than to the caller's component.
        Context appCtx = appContext.getApplicationContext();

        logger = errorLogger;
        context = appCtx;
        // Left null if the application context is not an Application instance.
        application = (appCtx instanceof Application) ? (Application)appCtx : null;
        deviceIdBytes = new AtomicReference<byte[]>();
        // nextInt(MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so adding 1 keeps the ID in 1 to
        // MAX_VALUE - 1 and never zero.
        instanceId = (new Random()).nextInt(Integer.MAX_VALUE - 1) + 1;
        connectivityReceiver = null;

        // cache the platform identifier for local preference handling
        configure(accountId, setting, reinitHash);
    }

    // save the platform identifier for local preference handling
    @Override
    void configure(String config, String setting, byte[] reinitHash) {
        // remove any cached resumption token
        resumptionLoaded = false;
        // The cache must be invalidated because the config ID, and with it the preferences file,
        // may change on the next line.
        resumptionToken = null;

        // save the config string for reference
        configId = config;

        // is the setting updating the device ID ?
        if (setting != null) {
            final String reinitPrefix = "reinit:";

            if (setting.startsWith(reinitPrefix)) {
                // For "reinit:abc:def", the text after the prefix, "abc:def", is passed on as
                // "secret:id".
                String newId = setting.substring(reinitPrefix.length());
                setDeviceId(newId, reinitHash);
            }
        }
    }

    // change the device ID to the one given as "secret:id", provided the hash of the secret matches;
    // any failure clears the device ID
    @Override
    void setDeviceId(String newId, byte[] reinitHash) {
        try {
            if (reinitHash != null) {
                // split the parameters from the id itself
                int colon = newId.lastIndexOf(':');
                // With no colon, lastIndexOf returns -1 and substring throws
                // StringIndexOutOfBoundsException, which the catch below turns into a cleared
                // device ID before rethrowing.
                String spare = newId.substring(0, colon);
                byte[] secret = null;
                byte[] id = null;
                byte[] hash = null;

                // the secret needs to be valid Base64
                if ((secret = Base64Codec.decodeBase64(spare)) != null) {
                    spare = newId.substring(colon + 1);
                    if ((id = Base64Codec.decodeBase64(spare)) != null) {
                       // the new id needs to be exactly 16 bytes
                        if (id.length == 16) {
                            try {
                                // check the hash works out
                                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                                sha256.update(secret);
                                // The SHA-256 digest of the decoded secret bytes must equal
                                // reinitHash exactly for the new ID to be accepted.
                                hash = sha256.digest();

                                if (Arrays.equals(hash, reinitHash)) {
                                    // we got a good ID so save it
                                    deviceIdBytes.set(id);
                                    return;
                                }
                                else {
                                    throw new IllegalArgumentException("Secret hash incorrect");
                                }
                            }
                            catch(NoSuchAlgorithmException exp) {
                                throw new IllegalArgumentException("Cannot hash secret: " + exp.toString());
                            }
                        }
                        else {
                            throw new IllegalArgumentException("DeviceID invalid: " + spare);
                        }
                    }
                    else {
                        throw new IllegalArgumentException("DeviceID invalid: " + spare);
                    }
                }
                else {
                    throw new IllegalArgumentException("Secret invalid: " + spare);
                }
            }
            else {
                throw new IllegalStateException("Device ID change not supported (needs to be enabled by Approov and an extended SDK configuration used)");
            }
        }
        catch(Throwable e) {
            // Any failure, including unchecked exceptions from parsing, drops the explicit ID so
            // getDeviceId falls back to the derived one; the exception still reaches the caller.
            deviceIdBytes.set(null);
            throw e;
        }
    }

    @Override
    boolean isSupported() {
        return true;
    }

    @Override
    Application getApplication() {
        return application;
    }

    @Override
    Object getSystemService(String name) {
        return context.getSystemService(name);
    }

    @Override
    long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    void logStatus(long startTime) {
        String appName = getPackageName();
        String sdkVersion = getSdkVersion();
        String deviceId = getDeviceId();

        // Writes one info line: config ID, package name, SDK version with the start time in
        // brackets, then the device ID.
        Log.i("Approov", configId + ", " + appName + ", " + sdkVersion + "(" + startTime + "), " + deviceId);
    }

    @Override
    void logError(String text) {
        Log.e("Approov", text);
    }

    @Override
    String getSdkVersion() {
        return "3.5.3";
    }

    @Override
    boolean isNetworkAvailable() {
        // Each exit reports a distinct code: no manager, no active network, a network that is not
        // connected, or connected with its subtype name.
        ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeConn;

        if (mgr != null) {
            if ((activeConn = mgr.getActiveNetworkInfo()) != null) {
                if (activeConn.isConnected()) {
                    logger.report(1060, activeConn.getSubtypeName());
                    return true;
                }
                else {
                    logger.report(1061);
                    return false;
                }
            }
            else {
                logger.report(1059);
                return false;
            }
        }
        else {
            logger.report(1058);
            return false;
        }
    }

    @Override
    void setNetworkMonitoring(boolean monitor) {
        ConnectivityReceiver mgr = connectivityReceiver;

        // Registering only when no receiver exists and unregistering only when one does makes
        // repeated calls with the same flag do nothing.
        if (monitor && (mgr == null)) { 
            mgr = new ConnectivityReceiver();
            context.registerReceiver(mgr, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            connectivityReceiver = mgr;
        }
        else if (!monitor && (mgr != null)) {
            context.unregisterReceiver(mgr);
            connectivityReceiver = null;
        }
    }

    @Override
    boolean hasNetworkChanged() {
        // Without a receiver, monitoring is off and no change is ever reported.
        ConnectivityReceiver mgr = connectivityReceiver;
        boolean status = false;

        if (mgr != null)
            status = mgr.consumeChange();

        return status;
    }

    @Override
    String getPackageName() {
        return context.getPackageName();
    }

    @Override
    String getAppLabel() {
        PackageManager pm;
        ApplicationInfo info = null;

        pm = context.getPackageManager();

        try {
            info = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        }
        catch(PackageManager.NameNotFoundException e) {
            logger.report(1064, e.toString());
        }

        if (info != null)
            return pm.getApplicationLabel(info).toString();
        else
            return "Unknown";
    }

    // app version name with the version code in brackets
    @Override
    String getAppVersion() {
        PackageManager pm;
        PackageInfo info = null;

        pm = context.getPackageManager();

        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException e) {
            logger.report(1065, e.toString());
        }

        if (info != null) {
            String vers = info.versionName;
            if ((vers == null) || vers.equals(""))
                vers = "?";
            // For versionName "2.1" and versionCode 7 this gives "2.1(7)"; an empty or null name
            // gives "?(7)", and a failed lookup gives "?".
            return vers + "(" + info.versionCode + ")";
        }
        else
            return "?";
     }

    // the device ID base64 encoded, either the one set explicitly or derived from the Android ID and package name
    @Override
    String getDeviceId() {
        byte[] bytes = deviceIdBytes.get();
        if (bytes != null)
            return new String(android.util.Base64.encode(bytes, android.util.Base64.NO_WRAP));

        byte[] result;
        MessageDigest sha256;
        byte[] shortened16;
        byte[] digest;
        
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        }
        catch(NoSuchAlgorithmException e) {
            logger.report(1027, e.toString());
            return "?";
        }

        String android_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Hashing the Android ID with the package name gives each app on a device its own ID; both
        // strings use the platform default charset.
        sha256.update(android_id.getBytes());
        sha256.update(context.getPackageName().getBytes());

        // we only want the first 16 bytes
        shortened16 = new byte[16];
        digest = sha256.digest();
        // Keeps the first 16 of the 32 digest bytes.
        for (int i = 0; i < 16; i++)
           shortened16[i] = digest[i];

        result = android.util.Base64.encode(shortened16, android.util.Base64.NO_WRAP);
        return new String(result);
    }

    // build information
    @Override
    String getDeviceInfo() {
        Locale l = Locale.getDefault();
        String language = l.getLanguage() + "";
        // Produces text like "Android <release>, <model>, <brand>, <device>, <language code>".
        return "Android " + android.os.Build.VERSION.RELEASE + ", " + android.os.Build.MODEL + ", " + android.os.Build.BRAND + ", " + android.os.Build.DEVICE + ", " + language;
    }

    // return any stored Device Secure Token (DST), null if not present
    @Override
    String getStoredDst() {
        SharedPreferences s = context.getSharedPreferences("approov-prefs-" + configId, Context.MODE_PRIVATE);
        // Reads the config-specific file first.
        String dst = s.getString("approov-dst", null);

        if (dst == null) {
            // fall back to the preferences file without the config suffix
            s = context.getSharedPreferences("approov-prefs", Context.MODE_PRIVATE);
            dst = s.getString("approov-dst", null);
        }

        return dst;
    }

    // persist any Device Secure Token (DST)
    @Override
    void storeDst(String dst) {
        SharedPreferences s = context.getSharedPreferences("approov-prefs-" + configId, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = s.edit();
        e.putString("approov-dst", dst);
        // apply writes asynchronously, whereas the clear methods use commit and write
        // synchronously.
        e.apply();
    }

    // remove any persisted Device Secure Token (DST)
    @Override
    void clearDst() {
        SharedPreferences s = context.getSharedPreferences("approov-prefs-" + configId, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = s.edit();
        // The file is only written when a value is present.
        if (s.getString("approov-dst", null) != null) {
            e.remove("approov-dst");
            e.commit();
        }
        // the preferences file without the config suffix is read as a fall back, so clear it too
        s = context.getSharedPreferences("approov-prefs", Context.MODE_PRIVATE);
        if (s.getString("approov-dst", null) != null)
            s.edit().remove("approov-dst").commit();
    }

    /**
     * retrieve information needed for token reuse
     * @return
     *     serialized information or NULL if not present
     */
    @Override
    String getResumptionToken() {
        // Preferences are read at most once per configuration; later calls return the cached value
        // even when it is null.
        if (!resumptionLoaded) {
            SharedPreferences s = context.getSharedPreferences("approov-prefs-" + configId, Context.MODE_PRIVATE);
            String token = s.getString("approov-resumption", null);
            resumptionLoaded = true;
            resumptionToken = token;
        }

        return resumptionToken;
    }

    /**
     * store information for token reuse
     * @param token
     *     information to save
     */
    @Override
    void storeResumptionToken(String token) {
        SharedPreferences s = context.getSharedPreferences("approov-prefs-" + configId, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = s.edit();
        e.putString("approov-resumption", token);
        e.apply();
        // Updates the cache, so a following get needs no preferences read.
        resumptionLoaded = true;
        resumptionToken = token;
     }

    /**
     * remove any saved resumption information
     */
    @Override
    void clearResumptionToken() {
        SharedPreferences s = context.getSharedPreferences("approov-prefs-" + configId, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = s.edit();
        if (s.getString("approov-resumption", null) != null) {
            e.remove("approov-resumption");
            e.commit();
        }
        // Marks the cache as loaded with null, so a later get returns null without rereading
        // preferences.
        resumptionLoaded = true;
        resumptionToken = null;
    }

    // extract an instance ID for debugging
    @Override
    int getInstanceId() {
        return instanceId;
    }

    /**
     * retrieve a secure string
     * @param key
     *     string key
     * @return
     *     associated string value, or NULL if not present
     */
    @Override
    String getSecureString(String key) {
        SharedPreferences s = context.getSharedPreferences("approov-prefs-" + configId, Context.MODE_PRIVATE);
        // Keys are namespaced with "approov-secstring-", so secure strings cannot collide with the
        // DST, resumption or dynamic config entries.
        return s.getString("approov-secstring-" + key, null);
    }

    /**
     * store a secure string 
     * @param key
     *     string key
     * @param value
     *     associated string value (an empty value removes the key)
     */
    @Override
    void putSecureString(String key, String value) {
        SharedPreferences s = context.getSharedPreferences("approov-prefs-" + configId, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = s.edit();
        // value must be non-null, since isEmpty is called on it.
        if (value.isEmpty())
            e.remove("approov-secstring-" + key);
        else 
            e.putString("approov-secstring-" + key, value);
       e.apply();
    }

    /**
     * retrieve a dynamic config
     * @return
     *     config data or NULL if not present
     */
    @Override
    String getDynamicConfig() {
        SharedPreferences s = context.getSharedPreferences("approov-prefs-" + configId, Context.MODE_PRIVATE);
        return s.getString("approov-dynamic-config", null);
    }

    /**
     * store a dynamic config
     * @param config
     *     dynamic config data
     */
    @Override
    void storeDynamicConfig(String config) {
        SharedPreferences s = context.getSharedPreferences("approov-prefs-" + configId, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = s.edit();
        e.putString("approov-dynamic-config", config);
        e.apply();
    }

    // broadcast receiver for changes in network connectivity
    class ConnectivityReceiver extends BroadcastReceiver {
       /**
        * Set by onReceive on the broadcast thread and cleared by consumeChange.
        */
       private boolean changed = false;

        ConnectivityReceiver() {
            super();
        }

        public void onReceive(Context ctx, Intent intent) {
            // Uses the outer application context for the permission check, not the broadcast's
            // context.
            boolean hasNetworkStatePermission = (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);
            
            // we use the connectivity manager if we have the network state permission, or
            // the network info in the broadcast otherwise
            if (hasNetworkStatePermission) {
                logger.report(1119);
                ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null)
                    return;
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                // Only an event that leaves an active network in the CONNECTED state counts as a
                // change.
                if ((netInfo == null) || (netInfo.getState() != NetworkInfo.State.CONNECTED))
                    return;
            }
            else {
                logger.report(1120);
                Bundle extras = intent.getExtras();
                if (extras == null)
                    return;
                Object conninfo = extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if ((conninfo == null) || !(conninfo instanceof NetworkInfo))
                    return;
                NetworkInfo info = (NetworkInfo)conninfo;
                NetworkInfo.State conn = info.getState();

                // Only CONNECTED events count, with one exception: a DISCONNECTED event for a
                // network whose type name is "VPN" also counts as a change, so dropping a VPN is
                // noticed.
                if (!((conn == NetworkInfo.State.DISCONNECTED) && info.getTypeName().equals("VPN"))) {
                    if (conn != NetworkInfo.State.CONNECTED)
                        return;
                }
            }

            changed = true;
        }

        boolean consumeChange() {
            // Read-and-reset: two calls with no broadcast in between return true and then false.
            boolean value = changed;
            changed = false;
            return value;
        }
    }
}
