// A plain stand-in for Google Play services, which no registry serves. It holds only the members
// the SDK calls and answers as a device without Play services. It is compiled against and left out
// of the SDK's jar.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
