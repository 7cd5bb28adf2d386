// A plain stand-in for Google Play services, which no registry serves. It holds only the members
// the SDK calls and answers as a device without Play services. It is compiled against and left out
// of the SDK's jar.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int API_NOT_CONNECTED = 17;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS: return "SUCCESS";
            case API_NOT_CONNECTED: return "API_NOT_CONNECTED";
        }
        return "unknown status code: " + statusCode;
    }
}
