package com.ralrarex.approovsdk;

/**
 * The result of a native service call. The native library creates and fills it; each command sets
 * the fields it answers with.
 */
class AttestationServicesResponse {
  /**
   * Fields a command does not set keep their defaults: null, false or 0.
   */
  String mString;
  byte[] mBytes;
  boolean mBool;
  int mInt;
  long mLong;
}
