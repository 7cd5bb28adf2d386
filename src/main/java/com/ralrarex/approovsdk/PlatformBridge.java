/*
 * Declares, without implementing, the platform services a concrete subclass must supply: instance
 * and app identity, preferences, dynamic configuration, token and blob storage, network-change
 * monitoring, system service lookup, readiness and logging.
 */
package com.ralrarex.approovsdk;

import android.app.Application;

/**
 * PlatformBridge is an abstract class giving access to platform state and storage.
 */
abstract class PlatformBridge {

  abstract int getInstanceId();
  abstract void setToken(String tokenValue);
  abstract void logStatus(long startTime);
  abstract void setNetworkMonitoring(boolean enabled);
  abstract Object getSystemService(String name);
  abstract boolean hasNetworkChanged();
  abstract Application getApplication();
  abstract String getAppVersion();
  abstract String getStoredDst();
  abstract String getDeviceId();
  abstract String getAppLabel();
  abstract String getPackageName();
  abstract String getDynamicConfig();
  abstract void storeDynamicConfig(final String dynamicConfig);
  abstract String readPreference(final String key);
  abstract void writePreference(final String key, final String item);

  abstract boolean isReady();

  abstract void storeBlob(String store, String scope, byte[] blob);

  abstract void logError(String text);
}
