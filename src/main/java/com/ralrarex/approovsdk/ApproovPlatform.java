/*
 * Declares the operating-system services the SDK core needs: configuration and device ID reset,
 * logging, network status and change monitoring, app and device identity, and persistence of
 * tokens, secure strings and dynamic config. Each concrete platform supplies all of them.
 */
package com.ralrarex.approovsdk;

import android.app.Application;

//
// platform independent interface for OS specific functionality
//
abstract class ApproovPlatform {
    /**
     * Implementations may reset cached state tied to the previous config.
     */
    abstract void configure(String config, String setting, byte[] reinitHash);
    abstract void setDeviceId(String newId, byte[] reinitHash);
    abstract boolean isSupported();

    abstract Application getApplication();
    abstract Object getSystemService(String serviceName);
    abstract long getCurrentTimeMillis();

    abstract void logStatus(long startTime);
    abstract void logError(String text);

    abstract String getSdkVersion();
    abstract boolean isNetworkAvailable();
    abstract void setNetworkMonitoring(boolean enable);
    abstract boolean hasNetworkChanged();
    abstract String getPackageName();
    abstract String getAppLabel();
    abstract String getAppVersion();
    abstract String getDeviceId();
    abstract String getDeviceInfo();
    /**
     * The DST methods form a get, store and clear set.
     */
    abstract String getStoredDst();
    abstract void storeDst(String dst);
    abstract void clearDst();
    abstract String getResumptionToken();
    abstract void storeResumptionToken(String token);
    abstract void clearResumptionToken();
    abstract int getInstanceId();
    abstract String getSecureString(String key);
    abstract void putSecureString(String key, String data);
    abstract String getDynamicConfig();
    abstract void storeDynamicConfig(String dynConfig);
}
