package com.ralrarex.approovsdk;

import android.app.Application;

/**
 * PlatformBridge is an abstract class giving access to platform state and storage.
 */
abstract class PlatformBridge {

  /**
   * Implementations supply platform state and storage; this class declares only the contract and
   * holds no state of its own.
   */
  abstract int getStatus();
  abstract void setToken(String tokenValue);
  abstract void setSdkId(long nativeTime);
  abstract void setDebug(boolean enabled);
  abstract Object getExtra(String name);
  abstract boolean isDebug();
  abstract Application getApplication();
  abstract String getKey();
  abstract String getLibraryPath();
  abstract String getPackageName();
  abstract String getVersion();
  abstract String getDeviceId();
  abstract String getUserId();
  abstract void setUserId(final String userId);
  abstract String readPreference(final String key);
  abstract void writePreference(final String key, final String item);

  abstract boolean isReady();

  abstract void storeBlob(String store, String scope, byte[] blob);

  abstract void logError(String text);
}
