package com.ralrarex.approovsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.ralrarex.approovsdk.isoproc.IIsolatedService;
import com.ralrarex.approovsdk.isoproc.IsolatedService;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pv.DataRegion;
import pv.DataRegions;
import pv.ZipLayout;

/**
 * Attestation code calls back into Java via these methods.
 */
public class AttestationCallback {
    /**
     * The wait defaults of 10 tries of 25ms can be changed later with ajc_siw. A property store is
     * created only when a context is given.
     */
    AttestationCallback(Context context, DeviceKeyStore deviceKeyStore) {
        this.context = context;
        this.environment = deviceKeyStore;
        sdkInfo = null;
        propertyStore = null;
        installedApps = null;
        appListError = null;
        expectedEntries = new ArrayList<ExpectedEntry>();
        conjunctionPatterns = new ArrayList<String>();
        lastError = null;
        disabled = false;
        maxWaitCount = 10;
        waitIntervalMs = 25;
        serviceConnection = null;
        bindInitiated = false;
        waitCompleted = false;
        serviceBound = false;
        if (this.context != null)
            propertyStore = new PropertyStore(this.context);
    }

    void setSdkInfo(AppMonitor info) {
        sdkInfo = info;
    }

    /**
     * Starts binding the isolated service ahead of its first use. It may be
     * called several times; binding is only initiated once.
     */
    final void startIsolatedProcess() {
        // Check it's not already been started
        if (context != null && serviceConnection == null) {
            Log.i("Approov", "Prestart of isolated process");
        }

        // Binding starts at most once, because bindIsolatedService does nothing once a connection
        // object exists.
        bindIsolatedService();
    }

    /**
     * Disables installed package queries; package query checks then report
     * a restricted state.
     */
    final void disable() {
        disabled = true;
    }

    // The package state.
    private AppMonitor sdkInfo;

    /**
     * Clears the cached installed app list, the scan patterns and the last error
     * so that they are refreshed on the next calls.
     */
    public final void ajc_nce() {
        // The cached app list and its error are cleared, so the next query calls the package
        // manager again.
        installedApps = null;
        appListError = null;
        expectedEntries = new ArrayList<ExpectedEntry>();
        entryPatterns = new ArrayList<EntryPattern>();
        conjunctionPatterns = new ArrayList<String>();
        lastError = null;
    }

    /**
     * The following retrieves the last error string that was recorded when a method
     * returned a negative error code.
     */
    public final String ajc_gle() {
        return lastError;
    }

    /**
     * The following checks if the debugger is attached.
     * If so then the call returns 1, otherwise it returns 0.
     */
    public final int ajc_dc() {
        // Returns 1 also while the app is still waiting for a debugger to attach.
        if (Debug.isDebuggerConnected() ||
                Debug.waitingForDebugger())
            return 1;
        return 0;
    }

    /**
     * The list is cached after the first successful fetch. On failure it stays null and
     * appListError is set, so the next call tries again. Nothing is fetched while disabled.
     */
    private List<ApplicationInfo> fetchInstalledApps() {
        // Get the apps if not already cached
        if (installedApps == null && context != null && !disabled) {
            final PackageManager pm = context.getPackageManager();
            try {
                installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                appListError = null;
            } catch (Exception e) {
                appListError = "Exception: " + e.toString();
            }
        }
        return installedApps;
    }

    /**
     * Closes the file, ignoring any error.
     */
    private final void closeQuietly(RandomAccessFile fin) {
        try {
            fin.close();
        } catch (IOException e) {
        }
    }

    /**
     * The following scans an array to see if it is contained in another array.
     */
    private final boolean containsPattern(byte[] input, byte[] pattern, boolean isUTF16) {
        int idx;
        int max = input.length - pattern.length;
        if (isUTF16)
            max -= pattern.length;
        else
            max = input.length - pattern.length;
        for (idx = 0; idx < max; idx++) {
            boolean found = true;
            int delta = 0;
            for (int i = 0; i < pattern.length; i++) {
                if (isUTF16 && input[idx + i + delta] == (byte) 0x0)
                    delta++;
                if (input[idx + i + delta] != pattern[i]) {
                    found = false;
                    break;
                }
            }
            if (found)
                return true;
        }
        return false;
    }

    private List<ApplicationInfo> installedApps;
    private PropertyStore propertyStore;
    private String appListError;

    /**
     * Returns a value from the zip layout of the given APK selected by the field
     * name ("cd", "ed" or "sb"), 0 if the layout is not found, or a negative
     * error code with the last error set.
     */
    public final int ajc_gao(String fieldName, String apkPath) {
        long stringBytes;
        long centralDir;
        long centralDirBytes;
        ZipLayout.Sections eocd;
        // Cleared at the start so that a successful call never leaves an earlier error visible
        // through ajc_gle.
        lastError = null;
        RandomAccessFile archive;
        DataRegion buffer;

        try {
            archive = new RandomAccessFile(apkPath, "r");
        } catch (FileNotFoundException e) {
            lastError = e.toString();
            return -2;
        } catch (IOException e) {
            lastError = e.toString();
            return -3;
        } catch (Exception e) {
            lastError = e.toString();
            return -7;
        }

        try {
            // The whole file, from offset 0 to its length, is exposed as one region for the layout
            // search.
            buffer = DataRegions.fromFile(archive, 0, archive.length());
            archive.length();
        } catch (FileNotFoundException e) {
            lastError = e.toString();
            closeQuietly(archive);
            return -2;
        } catch (IOException e) {
            lastError = e.toString();
            closeQuietly(archive);
            return -3;
        } catch (Exception e) {
            lastError = e.toString();
            closeQuietly(archive);
            return -7;
        }

        try {
            eocd = ZipLayout.findSections(buffer);
        } catch (ZipLayout.SectionsException e) {
            lastError = e.toString();
            closeQuietly(archive);
            return -28;
        } catch (IOException e) {
            lastError = e.toString();
            closeQuietly(archive);
            return -27;
        } catch (Exception e) {
            lastError = e.toString();
            closeQuietly(archive);
            return -29;
        }

        // Returning 0 here means no layout sections were found, not an error, so lastError stays
        // null.
        if (eocd == null) {
            closeQuietly(archive);
            return 0;
        }
        try {
            stringBytes = ZipLayout.findBlockOffset(buffer, eocd);
        } catch (IOException e) {
            lastError = e.toString();
            closeQuietly(archive);
            return -31;
        } catch (ZipLayout.BlockException e) {
            lastError = e.toString();
            closeQuietly(archive);
            return -30;
        } catch (Exception e) {
            lastError = e.toString();
            closeQuietly(archive);
            return -32;
        }
        // The offsets are longs and are cast to int on return, so an offset above
        // Integer.MAX_VALUE would come back as a negative value.
        centralDir = eocd.centralDirOffset();
        centralDirBytes = eocd.endOfCentralDirOffset();
        closeQuietly(archive);

        // An unknown field name gives -19. The archive is closed on every path before this switch.
        switch (fieldName) {
            case "sb":
                return (int) stringBytes;

            case "cd":
                return (int) centralDir;

            case "ed":
                return (int) centralDirBytes;

            default:
                return -19;
        }
    }

    /**
     * Signature information is not provided by this implementation; always returns null.
     */
    public final byte[] ajc_gsi(String keyStore, int keyHash) {
        return null;
    }

    /**
     * The following returns a device property string.
     * The argument names a Build field, a Build.VERSION field, a global setting
     * or the installer of this app, e.g. "Serial".
     * Returns null for unknown names.
     */

    public final String ajc_gdp(String fname) {
        switch (fname) {

            case "Fingerprint":
                return Build.FINGERPRINT;

            case "Model":
                return Build.MODEL;

            case "Manufacturer":
                return Build.MANUFACTURER;

            case "Brand":
                return Build.BRAND;

            case "Type":
                return Build.TYPE;

            case "Tags":
                return Build.TAGS;

            case "Board":
                return Build.BOARD;

            case "User": 
                return Build.USER;

            case "Device":
                return Build.DEVICE;

            case "Product":
                return Build.PRODUCT;

            case "Hardware":
                return Build.HARDWARE;

            case "Host":
                return Build.HOST;

            case "Display":
                return Build.DISPLAY;

            case "ID":
                return Build.ID;

            case "Serial":
                return Build.SERIAL;

            case "Bootloader":
                return Build.BOOTLOADER;

            case "DeviceProvisioned":
                // The global settings are returned as stored strings and may be null when unset.
                return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);

            case "HttpProxy":
                return Settings.Global.getString(context.getContentResolver(), Settings.Global.HTTP_PROXY);

            case "AdbEnabled":
                return Settings.Global.getString(context.getContentResolver(), Settings.Global.ADB_ENABLED);

            case "DevSettingsEnabled":
                return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);

            case "Installer":
                String initiatingPackage = null;
                String targetPackage = context.getPackageName();
                final PackageManager pm = context.getPackageManager();

                // Below API 30 the older installer lookup is used. From 30 onward the install
                // source info is used instead. The "NotFound(LT30)" and "NotFound(GE30)" markers
                // show which path found no installer.
                if (Build.VERSION.SDK_INT < 30) {
                    String ipe = null;
                    ipe = pm.getInstallerPackageName(targetPackage);

                    if (ipe == null)
                        initiatingPackage = "NotFound(LT30)";
                    else
                        initiatingPackage = ipe;

                } else {
                    String ipe = null;
                    InstallSourceInfo installInfo;

                    try {
                        installInfo = pm.getInstallSourceInfo(targetPackage);
                    } catch (PackageManager.NameNotFoundException nnfe) {
                        return "NameNotFoundException";
                    }

                    ipe = installInfo.getInstallingPackageName();

                    if (ipe == null)
                        initiatingPackage = "NotFound(GE30)";
                    else
                        initiatingPackage = ipe;
                }
                return initiatingPackage;

            case "Version.SDK_Int":
                return String.valueOf(Build.VERSION.SDK_INT);


            default:

                // These Build.VERSION fields are read only on API 23 and above. On older devices
                // the names fall through and return null.
                if (Build.VERSION.SDK_INT >= 23) {  // Android Marshmallow (6.0)

                    switch (fname) {
                        case "Version.Base_OS":
                            return Build.VERSION.BASE_OS;

                        case "Version.Release":
                            return Build.VERSION.RELEASE;

                        case "Version.Security_Patch":
                            return Build.VERSION.SECURITY_PATCH;

                        case "Version.Codename":
                            return Build.VERSION.CODENAME;

                        case "Version.Incremental":
                            return Build.VERSION.INCREMENTAL;

                        case "Version.Preview_SDK_Int":
                            return String.valueOf(Build.VERSION.PREVIEW_SDK_INT);

                        default:
                            break;
                    }

                }
                return null;
        }
    }

    public final String ajc_gam() {
        if (sdkInfo != null)
            return sdkInfo.getStateJson();
        return null;
    }

    public final String ajc_gfd() {
        if (context == null)
            return "";
        return context.getFilesDir().getAbsolutePath();
    }

    public final String ajc_gti() {
        // Each thread is written as a name and state line, then its frames indented by two spaces,
        // then a blank line.
        Map<Thread, StackTraceElement[]> threadToStackTraceMap = Thread.getAllStackTraces() ;

        StringBuilder sb = new StringBuilder();

        // Iterate over all threads and their stack traces
        for (Map.Entry<Thread, StackTraceElement[]> entry : threadToStackTraceMap.entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stackTraceElements = entry.getValue();

            // Print the thread name and state
            sb.append("Thread Name: ").append(thread.getName())
              .append(", State: ").append(thread.getState());


            sb.append(System.lineSeparator());

            // Print the stack trace for the current thread
            for (StackTraceElement element : stackTraceElements) {
                sb.append("  ").append(element);
                sb.append(System.lineSeparator());
            }
            sb.append(System.lineSeparator());  // Additional blank line after each thread's stack trace
        }
        return sb.toString();
    }


    /**
     * Registers a stored value with the property store, giving its size and
     * maximum age in milliseconds (0 if not given).
     * Returns 0 on success, -7 for invalid arguments or -19 if there is no store.
     */

    public final int ajc_spi(String key, String sizeStr, String maxAgeMsStr) {
        int size;
        long maxAgeMs;

        // size must be at least 1 and maxAgeMs must not be negative. A null maxAgeMsStr means 0.
        if (propertyStore != null) {
            try {
                size = Integer.parseInt(sizeStr);
            } catch (NumberFormatException e) {
                return -7;
            }
            if (size < 1)
                return -7;

            maxAgeMs = 0;
            if (maxAgeMsStr != null) {
                try {
                    maxAgeMs = Long.parseLong(maxAgeMsStr);
                } catch (NumberFormatException e) {
                    return -7;
                }
            }
            if (maxAgeMs < 0)
                return -7;

            propertyStore.storeValue(key, size, maxAgeMs);

            return 0;
        }
        return -19;
    }

    /**
     * The following method returns the current status code of the property store.
     */

    public final int ajc_gpe() {
        if (propertyStore != null)
            return propertyStore.getStatusCode();
        return -19;
    }

    public final String ajc_gpt() {
        if (propertyStore != null)
            return propertyStore.getStatusText();
        return null;
    }

    /**
     * The following method returns the full path name of this app's APK,
     * or null if it cannot be found.
     */

    public final String ajc_eap() {
        String packageName = context.getPackageName();
        PackageManager mgr =  context.getPackageManager();

        try {
            ApplicationInfo app = mgr.getApplicationInfo(packageName, 0);
            String apkPath = app.sourceDir;
            return apkPath;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The following method returns the full path name of this app's APK followed
     * by two null characters.
     */

    public final String ajc_esp() {
        if (context == null)
            return null;
        String packageName = context.getPackageName();
        PackageManager mgr =  context.getPackageManager();

        try {
            ApplicationInfo app = mgr.getApplicationInfo(packageName, 0);
            String apkPath = app.sourceDir;
            // Two NUL characters are appended after the path.
            return apkPath + "\0\0";
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The following returns 1 if a package is installed on the device; 0 otherwise.
     */
    public final int ajc_pc(String packageName) {
        // When disabled or without a context this reports 0, the same as "not installed".
        if (context != null && !disabled) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packageName, 0);
                return 1;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }
        return 0;
    }


    /**
     * The following list the apps that are installed on the device.
     * The call returns a new line separated list of package names.
     */
    public final String ajc_ipl() {
        final List<ApplicationInfo> packages = fetchInstalledApps();
        if (packages == null)
            return appListError;
        // Build the return string
        StringBuffer sb = new StringBuffer();
        // Every package name is followed by "\n", including the last one. An empty list gives an
        // empty string.
        for (ApplicationInfo packageInfo : packages) {
            String s2 = packageInfo.packageName;
            sb.append(s2).append("\n");
        }
        return sb.toString();
    }

    /**
     * Fetch an app's label (name).
     * This method returns a package's label that is the name presented to the user,
     * which may not be globally unique, or null if the package is not found.
     */
    public final String ajc_gpl(String packageName) {
        if (context == null)
            return null;
        final PackageManager mgr = context.getPackageManager();
        String appName = null;
        try {
            final ApplicationInfo info = mgr.getApplicationInfo(packageName, 0);
            final CharSequence s = mgr.getApplicationLabel(info);
            appName = s.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // pass
        }
        return appName;
    }

    /**
     * Return all declared methods of a class whose access flags match the modifier integer.
     * The modifier integer uses the bit values of java.lang.reflect.Modifier; an empty
     * modifier string matches all methods.
     * If the modifier (first argument) is not a number or the class (second argument)
     * cannot be found the call returns null.
     * The results are returned one per line.
     */
    public final String ajc_mml(String modifierString, String classString) {

        final int modifier;
        // A modifier of 0 makes every declared method match.
        if (modifierString == "") {
            modifier = 0;
        } else {
            try {
                modifier = Integer.parseInt(modifierString);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Method getMethod;
        try {
            Class methodClass = Class.forName("java.lang.reflect.Method");
            // getAccessFlags is reached through reflection because it is not part of the public
            // Method API. If it is absent the call returns null.
            getMethod = methodClass.getMethod("getAccessFlags", methodClass);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        }
        Class klass;
        try {
            klass = Class.forName(classString);
        } catch (ClassNotFoundException e) {
            return null;
        }

        int count = 0;
        StringBuffer sb = new StringBuffer();
        try {
            for (Method method : klass.getDeclaredMethods()) {
                int value = (Integer) getMethod.invoke(method);
                if (((value & modifier) != 0) || modifier == 0) {
                    count += 1;
                    sb.append(method.getName()).append("\n");
                }
            }
        } catch (InvocationTargetException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
        // The "Matched" trailer is added only when something matched, so an empty string means
        // that no method matched.
        if (count != 0)
            sb.append("Matched " + count + "\n");
        return sb.toString();
    }

    private String lastError;

    private boolean disabled;

    private int maxWaitCount;
    private int waitIntervalMs;

    private DeviceKeyStore environment;

    public final String ajc_dkpk() {
        return environment.getPublicKey();
    }

    public final String ajc_dka() {
        Certificate[] certs = environment.getCertificateChain();
        if (certs == null)
            return null;
        StringBuilder b64Certs = new StringBuilder();
        boolean first = true;
        for (Certificate cert : certs) {
            if (!first)
                b64Certs.append(",");
            first = false;
            // The certificates are joined as Base64 DER strings separated by commas, each on one
            // line. If any single certificate fails to encode, null is returned for the whole
            // chain.
            try {
                b64Certs.append(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
            } catch (CertificateEncodingException e) {
                return null;
            }

        }
        return b64Certs.toString();
    }

    public final String ajc_dkp(String message) {
        String value = environment.signMessage(message);
        return value;
    }

    public final int ajc_dke() {
        return environment.getErrorCode();
    }

    private Context context;

    public class ExpectedEntry
    {
        String name;
        int size;
        long crc;

        ExpectedEntry(String nameData, int sizeData, long crcData)
        {
            name = nameData;
            size = sizeData;
            crc = crcData;
        }
    }

    // Used only in a single-threaded context.
    private List<ExpectedEntry> expectedEntries;


    public class EntryPattern
    {
        String name;
        int size;
        byte[] pattern;
        boolean utf16;
        String conjunction;

        EntryPattern(String nameData, int sizeData, String patternData, String encodingData, String conjunctionData)
        {
            name = nameData;
            size = sizeData;
            pattern = patternData.getBytes(StandardCharsets.UTF_8);
            // Only the exact encoding string "UTF16" turns on zero-skipping search. Any other
            // value searches the UTF-8 bytes directly.
            utf16 = encodingData.equals("UTF16");
            conjunction = conjunctionData;
        }
    }

    // Used only in a single-threaded context.
    private List<EntryPattern> entryPatterns;
    private List<String> conjunctionPatterns;

    /**
     * This clears the scan rules but keeps the cached app list and the last error, unlike ajc_nce.
     */
    public final void ajc_css()
    {
        expectedEntries = new ArrayList<ExpectedEntry>();
        entryPatterns = new ArrayList<EntryPattern>();
        conjunctionPatterns = new ArrayList<String>();
    }

    public final int ajc_asf(String name, String sizeStr, String crcStr) {
        final int size;
        final long crc;
        try {
            size = Integer.parseInt(sizeStr);
        } catch (NumberFormatException e) {
            return -7;
        }
        try {
            // The CRC is parsed as hexadecimal, so "1a2b3c4d" becomes 0x1a2b3c4d. It is stored as
            // a long, so values above 0x7fffffff keep their sign and compare correctly with
            // ZipEntry.getCrc().
            crc = Long.parseLong(crcStr, 16);
        } catch (NumberFormatException e) {
            return -7;
        }
        final ExpectedEntry expectedEntry = new ExpectedEntry(name, size, crc);
        expectedEntries.add(expectedEntry);
        return 0;
    }

    public final int ajc_ass(String name, String sizeStr, String pattern, String encoding, String conjunction) {
        final int size;
        try {
            size = Integer.parseInt(sizeStr);
        } catch (NumberFormatException e) {
            return -7;
        }
        final EntryPattern entryPattern = new EntryPattern(name, size, pattern, encoding, conjunction);
        entryPatterns.add(entryPattern);
        return 0;
    }

    public final int ajc_asi(String pattern)
    {
        conjunctionPatterns.add(pattern);
        return 0;
    }


    /**
     * The following scans installed APKs and creates a report of interesting entries
     * in them. Packages whose name matches the given expression are skipped unless a
     * conjunction expression matches them, and only APK files between the minimum and
     * maximum sizes are scanned. Each scanned APK is checked against the expected
     * entries and the entry patterns. The scan stops once the time limit is exceeded.
     */
    public final String ajc_sia(String packageNamePattern, String maxScanMsStr,
                                String packageSizeStr, String packageSizeMaxStr) {
        if (context == null)
            return null;
        final Pattern packageNameExpr;
        try {
            packageNameExpr = Pattern.compile(packageNamePattern);
        } catch (PatternSyntaxException e) {
            return null;
        }
        final List<Pattern> conjunctionExpressions = new ArrayList<Pattern>();
        for (String conjunctionPattern : conjunctionPatterns) {
            Pattern conjunctionExpression;
            try {
                conjunctionExpression = Pattern.compile(conjunctionPattern);
            } catch (PatternSyntaxException e) {
                return null;
            }
            conjunctionExpressions.add(conjunctionExpression);
        }
        final int maxScanMs;
        try {
            maxScanMs = Integer.parseInt(maxScanMsStr);
        } catch (NumberFormatException e) {
            return null;
        }
        final int packageSize;
        try {
            packageSize = Integer.parseInt(packageSizeStr);
        } catch (NumberFormatException e) {
            return null;
        }
        final int packageSizeMax;
        try {
            packageSizeMax = Integer.parseInt(packageSizeMaxStr);
        } catch (NumberFormatException e) {
            return null;
        }
        final long startMs = System.currentTimeMillis();
        final StringBuilder sb = new StringBuilder();
        final List<ApplicationInfo> apks = fetchInstalledApps();
        if (apks == null) {
            if (appListError != null)
                sb.append("SCAN-APP-ERROR: " + appListError).append(System.lineSeparator());
            else
                sb.append("SCAN-APP-EMPTY").append(System.lineSeparator());
            return sb.toString();
        }

        final long elapsedGetInstalledMs = System.currentTimeMillis() - startMs;
        sb.append("GET-INSTALLED-APPS-TIME=" + elapsedGetInstalledMs + "ms").append(System.lineSeparator());

        for (ApplicationInfo apk : apks) {
            // A package is forced into the scan when any conjunction expression matches its whole
            // name. Once matchesInclude is set it stays true for the remaining expressions.
            boolean matchesInclude = false;
            for (Pattern conjunctionExpression : conjunctionExpressions) {
                Matcher matchConjunction = conjunctionExpression.matcher(apk.packageName);
                if (matchesInclude || matchConjunction.matches()) {
                    matchesInclude = true;
                }
            }
            // Packages matching the name expression are skipped unless a conjunction expression matched
            final Matcher matchPackageName = packageNameExpr.matcher(apk.packageName);
            // matches() needs the whole package name to match, not a prefix or a substring. For
            // example, "com\.example" skips "com.example" but not "com.example.app".
            if (!matchesInclude && matchPackageName.matches())
                continue;
            // Constrain package file size
            boolean matchPackageSize = true;
            long packageFileSize = 0;
            // An APK whose length cannot be read is treated as out of range and skipped silently,
            // with no report line. Both size bounds are inclusive.
            try {
                RandomAccessFile archive = new RandomAccessFile(apk.sourceDir, "r");
                packageFileSize = archive.length();
                archive.close();
            } catch (Exception e) {
                matchPackageSize = false;
            }
            matchPackageSize = matchPackageSize && packageFileSize >= packageSize && packageFileSize <= packageSizeMax;
            if (!matchPackageSize)
                continue;
            sb.append(apk.packageName).append(":").append(apk.sourceDir).append(":").append(packageFileSize)
                    .append(" bytes").append(System.lineSeparator());

            // Scan the APK for expected entries and entries with matching content.
            ZipFile apkReader;
            try {
                apkReader = new ZipFile(apk.sourceDir);

                // An expected entry is reported whenever its name exists in the APK.
                // SCAN-APP-MATCHED is added only when both the uncompressed size and the CRC equal
                // the registered values.
                for (ExpectedEntry expectedEntry : expectedEntries) {
                    final ZipEntry entry = apkReader.getEntry(expectedEntry.name);
                    if (entry == null)
                        continue;
                    sb.append("  ").append(entry.getName());
                    sb.append(", size=").append(entry.getSize());
                    final String crcString = Long.toHexString(entry.getCrc());
                    sb.append(", crc=").append(crcString);
                    if (entry.getSize() == expectedEntry.size && entry.getCrc() == expectedEntry.crc)
                        sb.append(", SCAN-APP-MATCHED");
                    sb.append(System.lineSeparator());
                }

                // The following scans the full, unpacked file content of selected JAR entries.
                Set<String> matchedConjunctionPatterns = new HashSet<String>();
                for (EntryPattern entryPattern : entryPatterns) {
                    if (entryPattern.conjunction.length() == 0)
                        continue;
                    matchedConjunctionPatterns.add(entryPattern.conjunction);
                }
                for (EntryPattern entryPattern : entryPatterns) {
                    boolean matched = false;
                    final ZipEntry entry = apkReader.getEntry(entryPattern.name);
                    // The size check uses the uncompressed size from the zip entry, so
                    // entryPattern.size caps how many bytes are read into memory for the search.
                    if (entry != null && entry.getSize() <= entryPattern.size
                            && (entryPattern.conjunction.length() == 0 || matchedConjunctionPatterns.contains(entryPattern.conjunction))) {
                        sb.append("  uncompressing ").append(entry.getName());

                        final InputStream entryReader = apkReader.getInputStream(entry);
                        final ByteArrayOutputStream contentBA = new ByteArrayOutputStream();
                        // The read block is sized from available() on the inflating stream. The
                        // "inputSize" logged below is this block length, not the compressed size
                        // of the entry.
                        byte []contentBlock = new byte [entryReader.available()];
                        int contentSize;
                        // Reading stops on the first read that returns 0 or -1. The whole entry is
                        // collected before searching, so the pattern can be found even when it
                        // spans several reads.
                        while ((contentSize = entryReader.read(contentBlock, 0, contentBlock.length)) > 0)
                            contentBA.write(contentBlock, 0, contentSize);
                        String printablePattern = new String(entryPattern.pattern, StandardCharsets.UTF_8);
                        sb.append(", inputSize=" + contentBlock.length + ", outputSize=" + contentBA.size() + ", pattern=" + printablePattern);
                        if (containsPattern(contentBA.toByteArray(), entryPattern.pattern, entryPattern.utf16)) {
                            matched = true;
                            if (entryPattern.conjunction.length() != 0)
                                sb.append(", matched " + entryPattern.conjunction);
                            else
                                sb.append(", SCAN-APP-MATCHED");
                        }
                        sb.append(System.lineSeparator());
                    }
                    if (!matched && entryPattern.conjunction.length() != 0)
                        matchedConjunctionPatterns.remove(entryPattern.conjunction);
                }
                for (String conjunctionPattern : matchedConjunctionPatterns)
                    sb.append("CONJUNCTION-SET " + conjunctionPattern + " SCAN-APP-MATCHED" + System.lineSeparator());

                apkReader.close();

            } catch (Exception e) {
                sb.append("SCAN-APP_ERROR: " + e.toString()).append(System.lineSeparator());
                return sb.toString();
            }

            final long elapsedMs = System.currentTimeMillis() - startMs;
            if (elapsedMs > maxScanMs) {
                sb.append("EXCEEDED-TIME=" + elapsedMs + "ms").append(System.lineSeparator());
                return sb.toString();
            }
        }

        final long elapsedFinalMs = System.currentTimeMillis() - startMs;
        sb.append("ELAPSED-TIME=" + elapsedFinalMs + "ms").append(System.lineSeparator());

        return sb.toString();
    }

    /**
     * The following dumps the environment variables and the system properties.
     */
    public final String ajc_gep() {
        try {
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String,String> e : System.getenv().entrySet()) {
                sb.append(e.getKey());
                sb.append(": ");
                sb.append(e.getValue());
                sb.append("\n");
            }

            // A blank line separates the environment variables from the system properties.
            sb.append("\n");

            Properties props = System.getProperties();

            for (String key : props.stringPropertyNames()) {
                sb.append(key);
                sb.append(": ");
                sb.append(props.getProperty(key));
                sb.append("\n");
            }

            return sb.toString();

        } catch (Exception e) {
            return "Exception: " + e.toString();
        }
    }

    /**
     * Both values must be integers of 1 or more. On any rejection the previous settings are left
     * unchanged.
     */
    public final int ajc_siw(String countString, String intervalString) {
        final int count;
        try {
            count = Integer.parseInt(countString);
        } catch (NumberFormatException e) {
            return -7;
        }
        if (count < 1)
            return -7;

        final int interval;
        try {
            interval = Integer.parseInt(intervalString);
        } catch (NumberFormatException e) {
            return -7;
        }
        if (interval < 1)
            return -7;

        maxWaitCount = count;
        waitIntervalMs = interval;
        return 0;
    }


    private ServiceConnection serviceConnection;
    private boolean bindInitiated;
    private boolean waitCompleted;
    private boolean serviceBound;
    private IIsolatedService isolatedService;

    /**
     * Only one ServiceConnection is ever created. A failed bind leaves serviceConnection set, so
     * binding is never retried.
     */
    private void bindIsolatedService() {
        if (context != null && serviceConnection == null) {
            serviceConnection = new ServiceConnection() {

                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    isolatedService = IIsolatedService.Stub.asInterface(iBinder);
                    serviceBound = true;
                    Log.i("Approov", "Isolated service bound: " + componentName.flattenToShortString());
                }

                public void onServiceDisconnected(ComponentName componentName) {
                    serviceBound = false;
                    Log.i("Approov", "Isolated service unbound: " + componentName.flattenToShortString());
                }
            };

            // Create an intent to bind to the service
            final Intent intent = new Intent(context, IsolatedService.class);
            try {
                if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    Log.i("Approov", "Isolated service binding initiated: " + intent.toString());
                    bindInitiated = true;
                }
            } catch (SecurityException e) {
                Log.i("Approov", "Security exception binding to isolated service");
            }
        }
    }

    public final int ajc_ifs(String patternString, String fileName) {

        // Start binding the isolated service if not already done
        bindIsolatedService();

        // When service is available we can perform the search
        if (bindInitiated) {

            // Determine whether to wait for the service or abort, based on whether it has been waited for already
            if (!waitCompleted) {

                // Wait for a period of time for the service to become bound
                long startMs = System.currentTimeMillis();
                int waitCount = 0;
                boolean bound;
                // The total wait is at most maxWaitCount * waitIntervalMs. With the defaults that
                // is 10 * 25 = 250ms. serviceBound is set on the main thread by
                // onServiceConnected, so this loop sees the change only while that thread is free
                // to deliver the callback.
                while (!(bound = serviceBound) && waitCount < maxWaitCount) {

                    try {
                        Thread.sleep(waitIntervalMs);
                    } catch (InterruptedException e) {
                        Log.i("Approov", "Isolated service wait sleep interrupted");
                        // The interrupt flag is restored so callers can see it. The loop still
                        // counts the attempt and goes on.
                        Thread.currentThread().interrupt();
                    }

                    waitCount++;
                }
                waitCompleted = true;

                // See if the service became bound
                if (bound) {
                    long elapsedMs = System.currentTimeMillis() - startMs;
                    Log.i("Approov", "Isolated service bind period was " + Long.toString(elapsedMs) + "ms (max " + Integer.toString(maxWaitCount) + " * " + Integer.toString(waitIntervalMs) + "ms)");
                }
                else {
                    Log.i("Approov", "Isolated service not bound within the wait period of " + Integer.toString(maxWaitCount) + " * " + Integer.toString(waitIntervalMs) + "ms");
                }
            }

            // If the service is bound make the call
            if (serviceBound) {
                try {
                    // The result is mapped as follows: a negative result gives -2, zero gives -12,
                    // and a positive result gives 0.
                    int result = isolatedService.performFileSearch(patternString, fileName);

                    if (result < 0) {
                        return -2;
                    }

                    // Determine whether any erroneous file has been found
                    else if(result == 0) {
                        return -12;
                    }

                    // No erroneous file
                    else {
                        return 0;
                    }
                }
                catch (RemoteException e) {
                    return -50;
                }
            }
        }

        // This is also returned when the bind was never initiated, for example when there is no
        // context, bindService returned false, or a SecurityException was thrown.
        return -49;  // service was not bound
    }

    /**
     * The following checks whether querying installed packages is restricted.
     * A return value of 1 means the package queries are disabled, or the app targets
     * SDK 30 or above without the QUERY_ALL_PACKAGES permission.
     */

    public final int ajc_fc(String packageName) {
        // Only the literal name "no-package-query" is checked. Any other argument returns 0.
        if (packageName.equals("no-package-query")) {

            // Package queries are disabled
            if (disabled)
                return 1;

            // The device is below Android M
            if (Build.VERSION.SDK_INT < 23)
                return 0;

            // The App's target SDK is below 30
            if (context != null && context.getApplicationInfo().targetSdkVersion < 30)
                return 0;

            // The App's target SDK >= 30 but it does not have the QUERY_ALL_PACKAGES permission
            if (context != null) {
                // checkSelfPermission exists from API 23, which is why devices below 23 return 0
                // earlier.
                if (context.checkSelfPermission(android.Manifest.permission.QUERY_ALL_PACKAGES) == PackageManager.PERMISSION_GRANTED)
                    return 0;

                return 1;
            }
        }

        return 0;
    }
}
