// A plain stand-in for Google Play services, which no registry serves. It holds only the members
// the SDK calls and answers as a device without Play services. It is compiled against and left out
// of the SDK's jar.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    // the package that Play services are installed as
    static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    // SUCCESS only when the Play services package is installed on the device
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Checks only installation, unlike Play services, which also checks the version.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
