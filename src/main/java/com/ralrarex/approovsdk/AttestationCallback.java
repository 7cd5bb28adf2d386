/*
 * Gathers device, app and runtime facts for an attestation client and returns them as strings or
 * integer status codes, with negative codes for failures. Setup calls such as ajc_asf, ajc_ass,
 * ajc_asi and ajc_siw fill lists and settings held in fields. ajc_sia and ajc_ifs later read that
 * state, and ajc_css or ajc_nce replace it. The installed-app list is fetched once and cached in a
 * field that several methods share. A SafetyNet attestor is created only when Play services report
 * success. An isolated service is bound through a ServiceConnection whose callbacks set flags that
 * the calling code then polls.
 */
package com.ralrarex.approovsdk;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.ralrarex.approovsdk.apk.ApkUtils;
import com.ralrarex.approovsdk.apk.DataSource;
import com.ralrarex.approovsdk.isoproc.IIsolatedService;
import com.ralrarex.approovsdk.isoproc.IsolatedService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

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

/**
 * Instances carry mutable per-session state: configuration lists, a cached app list and the
 * service binding flags. ajc_nce and ajc_css replace the lists with new ones rather than clearing
 * them in place.
 */
public class AttestationCallback {

    /**
     * May be null, and most methods check it and return null, 0 or "" instead. ajc_eap and the
     * Settings and installer cases of ajc_gdp dereference it directly, so they need a non-null
     * context.
     */
    private Context context;
    /**
     * Read only by ajc_gam.
     */
    private AppMonitor appMonitor;
    /**
     * Non-null only when the constructor found Play services reporting SUCCESS. The three
     * SafetyNet methods fall back to no-op, -19 or null when it is null.
     */
    private SafetyNetAttestor safetyNet;

    /**
     * Raw list of ApplicationInfo, filled lazily by getInstalledApps or fetchInstalledApps.
     * ajc_nce resets it to null, so the next call queries the package manager again.
     */
    private List installedApps;
    /**
     * Text of the last failed query in getInstalledApps. ajc_ipl returns it and ajc_sia reports it
     * when the list is null.
     */
    private String installedAppsError;
    /**
     * Holds EntryChecksum objects added by ajc_asf. ajc_sia checks every one of them against each
     * scanned APK.
     */
    private List expectedEntries;
    /**
     * Holds UncompressRule objects from the three-argument ajc_ass.
     */
    private List uncompressRules;
    /**
     * Raw regex strings from ajc_asi. They are compiled only when ajc_sia runs.
     */
    private List packageFilters;

    /**
     * Binder proxy assigned in onServiceConnected. It is only usable once the matching bound flag
     * is true.
     */
    private IIsolatedService isolatedService;
    /**
     * Non-null once a binding has been attempted. Both ajc_ifs and bindIsolatedService check it,
     * so each instance binds at most once.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set and cleared by the connection callbacks. ajc_ifs polls it while waiting.
     */
    private boolean bound;

    /**
     * An expected zip entry with its uncompressed size and CRC-32. ajc_sia reports a match only
     * when both values equal the entry's.
     */
    public class EntryChecksum {
        String name;
        int size;
        long crc;

        EntryChecksum(String name, int size, long crc) {
            this.name = name;
            this.size = size;
            this.crc = crc;
        }
    }

    /**
     * A zip entry whose unpacked content is searched for a byte pattern. The search runs only when
     * the entry's declared size is at most maxSize.
     */
    public class UncompressRule {
        String entryName;
        int maxSize;
        byte[] pattern;

        UncompressRule(String entryName, int maxSize, String pattern) {
            this.entryName = entryName;
            this.maxSize = maxSize;
            // The pattern is stored as UTF-8 bytes, so the search compares raw bytes. For example,
            // "é" becomes two bytes.
            this.pattern = pattern.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Sets empty configuration lists, then tries to create the SafetyNet attestor. The
     * two-argument constructor runs this one first.
     */
    AttestationCallback(Context context) {
        this.context = context;
        this.appMonitor = null;
        this.safetyNet = null;
        this.installedApps = null;
        this.installedAppsError = null;
        this.expectedEntries = new ArrayList();
        this.uncompressRules = new ArrayList();
        this.packageFilters = new ArrayList();
        this.entryPatterns = new ArrayList<EntryPattern>();
        this.isolatedService = null;
        this.serviceConnection = null;
        this.bound = false;

        // With a null context no SafetyNet probe happens and safetyNet stays null.
        if (context != null) {
            try {
                // Loading the class by name first means a build without the Play services library
                // is caught here as ClassNotFoundException.
                Class.forName("com.google.android.gms.common.GoogleApiAvailability");
                GoogleApiAvailability gsAvailableInstance = GoogleApiAvailability.getInstance();

                if (gsAvailableInstance != null &&
                        gsAvailableInstance.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    this.safetyNet = new SafetyNetAttestor(context);
                } else {
                    Log.i("Approov", "Google SafetyNet not available");
                }
            } catch (ClassNotFoundException ex) {
                Log.i("Approov", "Google GMS services not available");
            }
        }
    }

    void setAppMonitor(AppMonitor appMonitor) {
        this.appMonitor = appMonitor;
    }

    /**
     * Drops the cached app list, every scan configuration list and lastError. SafetyNet, the
     * property and key stores, the service binding, the wait settings and the disabled flag are
     * left as they are.
     */
    public final void ajc_nce() {
        this.installedApps = null;
        this.installedAppsError = null;
        this.expectedEntries = new ArrayList();
        this.uncompressRules = new ArrayList();
        this.packageFilters = new ArrayList();
        this.entryPatterns = new ArrayList<EntryPattern>();
        lastError = null;
    }

    public final int ajc_dc() {
        // Returns 1 when a debugger is attached or the process is waiting for one, otherwise 0.
        return ((Debug.isDebuggerConnected() || Debug.waitingForDebugger()) ? 1 : 0);
    }

    /**
     * Does nothing when SafetyNet is unavailable. The caller learns of that through ajc_gse
     * returning -19.
     */
    public final void ajc_ssn(String apiKey, String nonce) {
        if (this.safetyNet != null) {
            this.safetyNet.runAttestation(apiKey, nonce);
        }
    }

    /**
     * Passes through the attestor's status, or -19 when there is no attestor.
     */
    public final int ajc_gse() {
        int status;
        if (this.safetyNet != null) {
            status = this.safetyNet.getStatus();
        } else {
            status = -19;
        }

        return status;
    }

    /**
     * Returns null when there is no attestor. Otherwise it returns whatever error message the
     * attestor holds.
     */
    public final String ajc_gst() {
        String error = null;

        if (this.safetyNet != null) {
            error = this.safetyNet.getErrorMessage();
        }

        return error;
    }

    /**
     * Looks up this app's own ApplicationInfo and returns its sourceDir, the base APK path.
     * Returns null when the lookup fails.
     */
    public final String ajc_eap() {
        String packageName = this.context.getPackageName();
        PackageManager packageManager = this.context.getPackageManager();
        String sourceDir = null;

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            sourceDir = applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallthrough
        }

        return sourceDir;
    }

    /**
     * Same lookup as ajc_eap, but guarded against a null context and with two NUL characters
     * appended.
     */
    public final String ajc_esp() {
        if (this.context == null) {
            return null;
        }
        String packageName = this.context.getPackageName();
        PackageManager packageManager = this.context.getPackageManager();
        String sourceDir = null;

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            // For example, a sourceDir of length 20 yields a string of length 22 that ends in
            // "\0\0".
            sourceDir = applicationInfo.sourceDir + "\0" + "\0";
        } catch (PackageManager.NameNotFoundException e) {
            // Fallthrough
        }

        return sourceDir;
    }

    /**
     * Returns 1 when getPackageInfo finds the package and 0 otherwise, including with a null
     * context. On Android 11 and later, package visibility rules decide which packages can be
     * found.
     */
    public int ajc_pc(String packageName) {
        if (this.context == null) {
            return 0;
        }

        PackageManager packageManager = this.context.getPackageManager();
        int ret;

        try {
            packageManager.getPackageInfo(packageName, 0);
            ret = 1;
        } catch (PackageManager.NameNotFoundException e) {
            ret = 0;
        }

        return ret;
    }

    /**
     * Queries once with GET_META_DATA and caches the list. A failure leaves the list null and
     * records the error, so the next call tries again. The disabled flag is not consulted here.
     */
    public List getInstalledApps() {
        if (this.installedApps == null && this.context != null) {
            PackageManager packageManager = this.context.getPackageManager();
            try {
                this.installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                this.installedAppsError = null;
            }
            catch (Exception ex) {
                this.installedAppsError = "Exception: " + ex.toString();
            }
        }

        return this.installedApps;
    }

    /**
     * Returns the package names, each followed by a newline. For example, apps a.b and c.d give
     * "a.b\nc.d\n", and an empty list gives "". When the query failed, the error text is returned
     * instead, which is null if the context was null.
     */
    public String ajc_ipl() {
        List installedApps = getInstalledApps();

        if (installedApps == null) {
            return this.installedAppsError;
        } else {
            StringBuffer installedAppsList = new StringBuffer();

            for (Object applicationInfoObj : installedApps) {
                ApplicationInfo applicationInfo = (ApplicationInfo)applicationInfoObj;

                installedAppsList.append(applicationInfo.packageName);
                installedAppsList.append("\n");
            }

            return installedAppsList.toString();
        }
    }

    /**
     * Returns the user-visible label of the package, or null when it is not found or the context
     * is null.
     */
    public String ajc_gpl(String packageName) {
        if (this.context == null) {
            return null;
        }

        PackageManager packageManager = this.context.getPackageManager();
        String appName = null;

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            // Fallthrough
        }

        return appName;
    }

    /**
     * Lists the names of declared methods of className whose access flags share a bit with the
     * decimal mask. An empty or zero mask matches every method. For example, mask "9" matches
     * methods that have bit 1 or bit 8 set. A "Matched N" line is appended only when N is above 0,
     * so no matches gives "". Any parse, lookup or reflection failure gives null.
     */
    public String ajc_mml(String accessFlagsStr, String className) {
        int accessFlags = 0;

        if (!"".equals(accessFlagsStr)) {
            try {
                accessFlags = Integer.parseInt(accessFlagsStr);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        Class methodClass = null;
        Method methodAccessFlagsMethod = null;
        try {
            // getAccessFlags is reached by reflection because it is not part of the public Method
            // API. If it is absent, the method returns null.
            methodClass = Class.forName("java.lang.reflect.Method");
            methodAccessFlagsMethod = methodClass.getMethod("getAccessFlags");
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (NoSuchMethodException ignored) {
            return null;
        }

        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException ignored) {
            return null;
        }

        try {
            StringBuffer buf = new StringBuffer();
            int match = 0;
            Method[] methods = clazz.getDeclaredMethods();

            for (Method method : methods) {
                Integer methodAccessFlags = (Integer) methodAccessFlagsMethod.invoke(method);
                // The accessFlags == 0 test is what makes a zero mask match everything, since
                // ANDing with zero is never non-zero.
                if ((methodAccessFlags & accessFlags) != 0 || accessFlags == 0) {
                    match++;
                    buf.append(method.getName());
                    buf.append("\n");
                }
            }

            if (match != 0) {
                buf.append("Matched " + match + "\n");
            }

            return buf.toString();

        } catch (InvocationTargetException ignored) {
            return null;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * Parses the APK at apkPath and returns one offset chosen by aField: "sb" for the signing
     * block, "cd" for the central directory and "ed" for the end of the central directory. Any
     * other name gives -19 after a successful parse. The cast to int keeps only the low 32 bits of
     * the offset.
     */
    public int ajc_gao(String aField, String apkPath) {
        RandomAccessFile raf = null;
        long sigBlockOffset = -1;
        long centralDirOffset = -1;
        long endOfCentralDirOffset = -1;
        // Cleared first, so ajc_gle describes only a failure from this call.
        lastError = null;

        try {
            raf = new RandomAccessFile(apkPath, "r");

            DataSource archive = ApkUtils.asDataSource(raf, 0, raf.length());
            raf.length();

            ApkUtils.ZipSections view;
            try {
                // The inner catches give separate codes for each stage: -28, -27 or -29 for
                // finding the zip sections and -30, -31 or -32 for the signing block. The outer
                // catches cover opening or reading the file itself: -2, -3 or -7.
                view = ApkUtils.findZipSections(archive);
            } catch (ApkUtils.ApkFormatException apkFormatException) {
                lastError = apkFormatException.toString();
                return -28;
            } catch (IOException ioException) {
                lastError = ioException.toString();
                return -27;
            } catch (Exception ex) {
                lastError = ex.toString();
                return -29;
            }

            try {
                sigBlockOffset = ApkUtils.findSigningBlockOffset(archive, view);
            } catch (IOException ioException) {
                lastError = ioException.toString();
                return -31;
            } catch (ApkUtils.SigningBlockNotFoundException signingBlockNotFoundException) {
                lastError = signingBlockNotFoundException.toString();
                return -30;
            } catch (Exception ex) {
                lastError = ex.toString();
                return -32;
            }

            centralDirOffset = view.getCentralDirectoryOffset();
            endOfCentralDirOffset = view.getEndOfCentralDirectoryOffset();
        } catch (FileNotFoundException e) {
            lastError = e.toString();
            return -2;
        } catch (IOException e) {
            lastError = e.toString();
            return -3;
        } catch (Exception e) {
            lastError = e.toString();
            return -7;
        } finally {
            // The finally block also runs on the early returns inside the try, so the file is
            // closed on every path.
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                // Fallthrough
            }
        }

        switch(aField) {
            case "sb": return (int) sigBlockOffset;
            case "cd": return (int) centralDirOffset;
            case "ed": return (int) endOfCentralDirOffset;
        }

        return -19;
    }

    public byte[] ajc_gsi(String packageName, int command) {
        return null;
    }

    /**
     * Maps an exact, case-sensitive name to a Build field or a Settings.Global value. Unknown
     * names give null. A Settings value that was never set also comes back as null.
     */
    public String ajc_gdp(String propName) {
        switch (propName) {

            case "Version.SDK_Int":
                return String.valueOf(android.os.Build.VERSION.SDK_INT);

            case "Board":
                return Build.BOARD;

            case "Brand":
                return Build.BRAND;

            case "Device":
                return Build.DEVICE;

            case "Hardware":
                return Build.HARDWARE;

            case "Manufacturer":
                return Build.MANUFACTURER;

            case "Product":
                return Build.PRODUCT;

            case "Bootloader":
                return Build.BOOTLOADER;

            case "Fingerprint":
                return Build.FINGERPRINT;

            case "User":
                return Build.USER;

            case "Display":
                return Build.DISPLAY;

            case "Host":
                return Build.HOST;

            case "ID":
                return Build.ID;

            case "Model":
                return Build.MODEL;

            case "Serial":
                return Build.SERIAL;

            case "Tags":
                return Build.TAGS;

            case "Type":
                return Build.TYPE;

            case "DevSettingsEnabled":
                return Settings.Global.getString(this.context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);

            case "AdbEnabled":
                return Settings.Global.getString(this.context.getContentResolver(), Settings.Global.ADB_ENABLED);

            case "DeviceProvisioned":
                return Settings.Global.getString(this.context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);

            case "HttpProxy":
                return Settings.Global.getString(this.context.getContentResolver(), Settings.Global.HTTP_PROXY);

            // Below API 30 this uses getInstallerPackageName, and from API 30 on it uses
            // getInstallSourceInfo. A null result becomes a marker string that shows which branch
            // produced it, so the result is never null.
            case "Installer":
                String packageName = this.context.getPackageName();
                PackageManager packageManager = this.context.getPackageManager();
                String installer = "";
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                    installer = packageManager.getInstallerPackageName(packageName);
                    if (installer == null) {
                        installer = "NotFound(LT30)";
                    }
                } else {
                    try {
                        installer = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
                    } catch (PackageManager.NameNotFoundException e) {
                        installer = "NameNotFoundException";
                    }
                    if (installer == null) {
                        installer = "NotFound(GE30)";
                    }
                }
                return installer;
        }

        // This switch is reached only for names the first switch did not handle. Fields such as
        // BASE_OS, PREVIEW_SDK_INT and SECURITY_PATCH first appeared in API 23, so on older
        // devices these names give null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            switch (propName) {
                case "Version.Release":
                    return android.os.Build.VERSION.RELEASE;

                case "Version.Codename":
                    return android.os.Build.VERSION.CODENAME;

                case "Version.Incremental":
                    return android.os.Build.VERSION.INCREMENTAL;

                case "Version.Base_OS":
                    return android.os.Build.VERSION.BASE_OS;

                case "Version.Preview_SDK_Int":
                    return String.valueOf(Build.VERSION.PREVIEW_SDK_INT);

                case "Version.Security_Patch":
                    return Build.VERSION.SECURITY_PATCH;
            }
        }

        return null;
    }

    public String ajc_gam() {
        // Null when no AppMonitor has been set through setAppMonitor.
        if (this.appMonitor != null) {
            return this.appMonitor.getStatusJson();
        }
        return null;
    }

    /**
     * Returns "" rather than null when there is no context.
     */
    public String ajc_gfd() {
        if (this.context == null) {
            return "";
        }

        return this.context.getFilesDir().getAbsolutePath();
    }

    /**
     * Dumps every live thread as a header line with its name and state, then its frames indented
     * by two spaces, then a blank line. The threads come in the map's iteration order, which is
     * not specified.
     */
    public String ajc_gti() {
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        StringBuilder stackTraces = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stackTrace = entry.getValue();

            stackTraces.append("Thread Name: ").append(thread.getName()).append(", State: ").append(thread.getState());
            stackTraces.append(System.lineSeparator());

            for (StackTraceElement stackTraceElement : stackTrace) {
                stackTraces.append("  ").append(stackTraceElement).append(System.lineSeparator());
            }

            stackTraces.append(System.lineSeparator());
        }

        return stackTraces.toString();
    }

    /**
     * Resets only the scan configuration. The cached app list and lastError are kept.
     */
    public void ajc_css() {
        this.expectedEntries = new ArrayList();
        this.uncompressRules = new ArrayList();
        this.packageFilters = new ArrayList();
        this.entryPatterns = new ArrayList<EntryPattern>();
    }

    /**
     * Parses the size as decimal and the CRC as hexadecimal. For example, crcStr "1A2B" gives
     * 6699. Either parse failure returns -7 and adds nothing.
     */
    public int ajc_asf(String name, String fileSizeStr, String crcStr) {
        int fileSize = 0;
        long crc = 0;

        try {
            fileSize = Integer.parseInt(fileSizeStr);
        } catch (NumberFormatException ignored) {
            return -7;
        }

        try {
            crc = Long.parseLong(crcStr, 16);
        } catch (NumberFormatException ignored) {
            return -7;
        }

        EntryChecksum entryChecksum = new EntryChecksum(name, fileSize, crc);
        this.expectedEntries.add(entryChecksum);
        return 0;
    }

    /**
     * This three-argument overload adds an UncompressRule. The five-argument ajc_ass adds an
     * EntryPattern instead.
     */
    public int ajc_ass(String entryName, String maxSizeStr, String pattern) {
        int maxSize;

        try {
            maxSize = Integer.parseInt(maxSizeStr);
        } catch (NumberFormatException ignored) {
            return -7;
        }

        UncompressRule uncompressRule = new UncompressRule(entryName, maxSize, pattern);
        this.uncompressRules.add(uncompressRule);
        return 0;
    }

    /**
     * The filter is stored without being compiled, so an invalid regex shows up only later, as
     * null from ajc_sia.
     */
    public int ajc_asi(String packageFilter) {
        this.packageFilters.add(packageFilter);
        return 0;
    }

    /**
     * Scans installed APKs against the configured entry checksums, decompression rules and entry
     * patterns. Every regex and number argument must be valid, otherwise null is returned before
     * any scanning. The filters come from ajc_asi and must each compile.
     */
    public String ajc_sia(String fullPackageMatchSource, String maxMillisecondsStr,
                              String minApkSizeStr, String maxApkSizeStr) {
        if (this.context == null) {
            return null;
        }

        Pattern fullPackagePattern;
        try {
            // Patterns are later applied with matches(), so each one must match the whole package
            // name.
            fullPackagePattern = Pattern.compile(fullPackageMatchSource);
        } catch (PatternSyntaxException ignored) {
            return null;
        }

        ArrayList<Pattern> contextPackageFilters = new ArrayList<>();
        for (Object filterObj: this.packageFilters) {
            Pattern filterPattern;
            String filter = (String)filterObj;

            try {
                filterPattern =  Pattern.compile(filter);
            } catch (PatternSyntaxException ignored) {
                return null;
            }
            contextPackageFilters.add(filterPattern);
        }

        int maxMilliseconds;
        int minApkFileSize;
        int maxApkFileSize;

        try {
            maxMilliseconds = Integer.parseInt(maxMillisecondsStr);
        } catch (NumberFormatException ignored) {
            return null;
        }

        try {
            minApkFileSize = Integer.parseInt(minApkSizeStr);
        } catch (NumberFormatException ignored) {
            return null;
        }

        try {
            maxApkFileSize = Integer.parseInt(maxApkSizeStr);
        } catch (NumberFormatException ignored) {
            return null;
        }

        // One start time covers both fetching the app list and scanning, so the time budget
        // includes the fetch.
        long startTicks = System.currentTimeMillis();

        StringBuilder report = new StringBuilder();
        PackageManager packageManager = this.context.getPackageManager();
        List installedApps = getInstalledApps();

        // When the list is missing, a recorded error is returned as a one-line report. Without
        // one, the method returns null.
        if (installedApps == null) {
            if (this.installedAppsError != null) {
                report.append("SCAN-APP_ERROR: " + this.installedAppsError).append(System.lineSeparator());
                return report.toString();
            }
            return null;
        }

        long installedAppsTime = System.currentTimeMillis() - startTicks;
        report.append("get-installed-apps-time=" + installedAppsTime + "ms").append(System.lineSeparator());

        for (Object applicationInfoObj : installedApps) {
            ApplicationInfo applicationInfo = (ApplicationInfo)applicationInfoObj;

            boolean filterMatch = false;
            // Records whether any filter fully matches the package name. Once a filter has
            // matched, the flag stays true.
            for (Pattern pf : contextPackageFilters) {
                Matcher pfMatcher;

                pfMatcher = pf.matcher(applicationInfo.packageName);
                if (filterMatch || pfMatcher.matches()) {
                    filterMatch = true;
                }
            }

            // Packages matching the main pattern are skipped unless a filter matched them
            Matcher packageMatcher = fullPackagePattern.matcher(applicationInfo.packageName);
            // For example, with the main pattern "com\\.android\\..*" and no filters,
            // com.android.foo is skipped and org.example is scanned. Adding the filter
            // "com\\.android\\.foo" brings that package back into the scan.
            if (filterMatch || !packageMatcher.matches()) {
                long apkSize = 0;
                boolean apkSizeAcceptable = false;

                try {
                    final RandomAccessFile file = new RandomAccessFile(applicationInfo.sourceDir, "r");
                    apkSize = file.length();
                    file.close();

                    // Both bounds are inclusive. An unreadable file leaves the flag false, so the
                    // package is skipped without any report line.
                    apkSizeAcceptable = (apkSize >= minApkFileSize && apkSize <= maxApkFileSize);
                }
                catch (Exception ignored) {
                    // APK file not readable
                }

                if (!apkSizeAcceptable) {
                    continue;
                }

                // Writes a header line of the form "package:path:N bytes" for each APK that is
                // scanned.
                report.append(applicationInfo.packageName).append(":").append(applicationInfo.sourceDir).append(":").append(apkSize).append(" bytes").append(System.lineSeparator());

                // try-with-resources closes the zip file. Any exception while scanning this APK
                // ends the whole scan and returns the report built so far.
                try (ZipFile zipFile = new ZipFile(applicationInfo.sourceDir)) {

                    for (Object entryObj: this.expectedEntries) {
                        EntryChecksum entryChecksum = (EntryChecksum)entryObj;
                        ZipEntry zipEntry = zipFile.getEntry(entryChecksum.name);

                        // Entries that are absent are not reported at all. Entries that are
                        // present are reported with their actual size and hex CRC.
                        if (zipEntry != null) {
                            report.append("  ").append(zipEntry.getName());
                            report.append(", size=").append(zipEntry.getSize());
                            String crcStr = Long.toHexString(zipEntry.getCrc());
                            report.append(", crc=").append(crcStr);
                            if (zipEntry.getSize() == entryChecksum.size && zipEntry.getCrc() == entryChecksum.crc) {
                                report.append(", SCAN-APP-MATCHED");
                            }
                            report.append(System.lineSeparator());
                        }
                    }

                    for (Object rulesObj: this.uncompressRules) {
                        UncompressRule uncompressRule = (UncompressRule)rulesObj;
                        ZipEntry zipEntry = zipFile.getEntry(uncompressRule.entryName);

                        // The filter uses the declared uncompressed size. An entry whose size is
                        // unknown (-1) passes it.
                        if (zipEntry != null && zipEntry.getSize() <= uncompressRule.maxSize) {
                            byte[] uncompressedData = uncompressEntry(zipFile, zipEntry, uncompressRule.pattern, report);
                            byte[] uncompressRulePattern = uncompressRule.pattern;
                            boolean foundPattern = false;

                            // A simple substring search that stops at the first hit. An empty
                            // pattern matches at index 0, and a pattern longer than the data never
                            // enters the loop.
                            for (int i = 0; i <= uncompressedData.length - uncompressRulePattern.length && !foundPattern; i++) {
                                boolean currentFound = true;

                                for (int j = 0; j < uncompressRulePattern.length; j++) {
                                    if (uncompressedData[i + j] != uncompressRulePattern[j]) {
                                        currentFound = false;
                                        break;
                                    }
                                }

                                if (currentFound) {
                                    foundPattern = true;
                                }
                            }

                            if (foundPattern) {
                                // This marker is appended to the "uncompressing ..." line that
                                // uncompressEntry started.
                                report.append(", SCAN-APP-MATCHED");
                            }

                            report.append(System.lineSeparator());
                        }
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
                        final ZipEntry entry = zipFile.getEntry(entryPattern.name);
                        // Once a group has been removed, its later patterns are neither unpacked
                        // nor searched. Standalone patterns, those with an empty conjunction, are
                        // always searched if the entry exists and passes the size check.
                        if (entry != null && entry.getSize() <= entryPattern.size
                                && (entryPattern.conjunction.length() == 0 || matchedConjunctionPatterns.contains(entryPattern.conjunction))) {
                            byte[] content = uncompressEntry(zipFile, entry, entryPattern.pattern, report);
                            if (containsPattern(content, entryPattern.pattern, entryPattern.utf16)) {
                                matched = true;
                                if (entryPattern.conjunction.length() != 0)
                                    report.append(", matched " + entryPattern.conjunction);
                                else
                                    report.append(", SCAN-APP-MATCHED");
                            }
                            report.append(System.lineSeparator());
                        }
                        // A pattern counts as unmatched when its entry is missing, too large or
                        // skipped, not only when the search fails.
                        if (!matched && entryPattern.conjunction.length() != 0)
                            matchedConjunctionPatterns.remove(entryPattern.conjunction);
                    }
                    // One line is written per surviving group, in HashSet order, which is not
                    // specified.
                    for (String conjunctionPattern : matchedConjunctionPatterns)
                        report.append("CONJUNCTION-SET " + conjunctionPattern + " SCAN-APP-MATCHED" + System.lineSeparator());
                } catch (Exception ex) {
                    report.append("SCAN-APP_ERROR: " + ex.toString()).append(System.lineSeparator());
                    return report.toString();
                }

                // The time budget is checked only after an APK has been scanned, so a single large
                // APK can overrun it.
                long currentTicks = System.currentTimeMillis();

                if (currentTicks - startTicks > maxMilliseconds) {
                    long elapsedTime = currentTicks - startTicks;
                    report.append("EXCEEDED-TIME=" + elapsedTime + "ms").append(System.lineSeparator());
                    return report.toString();
                }
            }
        }

        long currentTicks = System.currentTimeMillis();
        long elapsedTime = currentTicks - startTicks;

        // This line is written only when every package was processed within the budget.
        report.append("  elapsed-time=" + elapsedTime + "ms").append(System.lineSeparator());

        return report.toString();
    }

    /**
     * Reads the whole unpacked content of a zip entry, for the pattern searches of ajc_sia, and
     * reports it with its sizes and the pattern.
     */
    private static byte[] uncompressEntry(ZipFile zipFile, ZipEntry entry, byte[] pattern,
                                          StringBuilder report) throws IOException {
        // Starts a report line that the caller finishes with a match marker and a line separator.
        report.append("  uncompressing ").append(entry.getName());

        final InputStream entryReader = zipFile.getInputStream(entry);
        final ByteArrayOutputStream contentBA = new ByteArrayOutputStream();
        // The block size comes from available(), and the loop reads blocks of that size until read
        // returns no bytes.
        byte []contentBlock = new byte [entryReader.available()];
        int contentSize;
        while ((contentSize = entryReader.read(contentBlock, 0, contentBlock.length)) > 0)
            contentBA.write(contentBlock, 0, contentSize);
        String printablePattern = new String(pattern, StandardCharsets.UTF_8);
        // inputSize is the length of the read buffer. outputSize is the total number of bytes
        // unpacked.
        report.append(", inputSize=" + contentBlock.length + ", outputSize=" + contentBA.size() + ", pattern=" + printablePattern);
        return contentBA.toByteArray();
    }

    // Lists the environment variables, then the system properties.
    public String ajc_gep() {
        try {
            // Each pair is written as "key: value" plus a newline. A blank line separates the
            // environment section from the properties section.
            Map<String, String> env = System.getenv();
            StringBuffer buf = new StringBuffer();
            Properties props;

            for (Map.Entry<String, String> entry : env.entrySet()) {
                buf.append(entry.getKey());
                buf.append(": ");
                buf.append(entry.getValue());
                buf.append("\n");
            }

            buf.append("\n");

            props = System.getProperties();
            for (String propName : props.stringPropertyNames()) {
                buf.append(propName);
                buf.append(": ");
                buf.append(props.getProperty(propName));
                buf.append("\n");
            }

            return buf.toString();
        } catch (Exception ex) {
            // Any failure is returned as text, never as null.
            return "Exception: " + ex.toString();
        }
    }

    // File search run through the isolated service, binding to it first if needed.
    public int ajc_ifs(String pathPattern, String filename) {
        // Returns 0 when the service found files, -12 when it found none, -2 for a negative count,
        // -50 on a RemoteException and -49 when no service is bound. The wait below blocks the
        // calling thread.
        final String isoProcTag = "Approov";

        // If a connection already exists, made here or by bindIsolatedService, both the binding
        // and the wait are skipped.
        if (this.serviceConnection == null && this.context != null) {
            // Android delivers these callbacks on the main thread. A caller blocked on the main
            // thread would therefore not see the flag change during the wait.
            this.serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder iservice) {
                    isolatedService = IIsolatedService.Stub.asInterface(iservice);
                    bound = true;
                    Log.i(isoProcTag, "Isolated service bound: " + className.flattenToShortString());
                }

                public void onServiceDisconnected(ComponentName className) {
                    bound = false;
                    Log.i(isoProcTag, "Isolated service unbound: " + className.flattenToShortString());
                }
            };

            Intent intent = new Intent(this.context, IsolatedService.class);

            try {
                boolean ret = this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);

                // When bindService returns false there is no wait, and the method ends with -49.
                if (ret == false) {
                    // didn't find service
                } else {
                    Log.i(isoProcTag, "Isolated service binding initiated: " + intent.toString());

                    int nbrAttempts = 0;
                    // Waits at most maxWaitCount × waitIntervalMs (10 × 25 ms unless ajc_siw
                    // changed them) for onServiceConnected to set the flag.
                    // Interrupts are swallowed, and the wait continues.
                    while (!bound && nbrAttempts++ < maxWaitCount) {
                        try {
                            Thread.sleep(waitIntervalMs);
                        } catch(InterruptedException ignored) {
                        }
                    }

                    if (!bound) {
                        Log.i(isoProcTag, "Isolated service not bound within the wait period");
                    }
                }
            } catch (SecurityException ex) {
                Log.i(isoProcTag, "Security exception binding to isolated service");
            }
        }

        if (this.bound) {
            try {
                int nbrFiles = this.isolatedService.performFileSearch(pathPattern, filename);

                if (nbrFiles < 0) {
                    return -2;
                } else if (nbrFiles == 0) {
                    return -12;
                } else {
                    return 0;
                }
            } catch (RemoteException ex) {
                return -50;
            }
        }

        return -49;
    }

    // Returns 1 when "no-package-query" applies: the app targets API 30+ without QUERY_ALL_PACKAGES.
    public int ajc_fc(String featureName) {
        // checkSelfPermission needs API 23, hence the M check. Any other feature name returns 0.
        if (featureName.equals("no-package-query")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                this.context != null &&
                this.context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {

                if (this.context.checkSelfPermission(Manifest.permission.QUERY_ALL_PACKAGES)
                        != PackageManager.PERMISSION_GRANTED) {
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Runs the one-argument constructor first, then overwrites or adds fields. It sets the ajc_ifs
     * wait defaults, which allow at most 250 ms.
     */
    AttestationCallback(Context context, DeviceKeyStore deviceKeyStore) {
        this(context);
        this.context = context;
        this.deviceKeyStore = deviceKeyStore;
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
        // The property store exists only with a context. Without it, ajc_spi and ajc_gpe return
        // -19 and ajc_gpt returns null.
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
            // The log line appears only when a binding will actually be attempted.
            // bindIsolatedService checks the same conditions again before binding.
            Log.i("Approov", "Prestart of isolated process");
        }

        bindIsolatedService();
    }

    /**
     * Disables installed package queries; package query checks then report
     * a restricted state.
     */
    final void disable() {
        // Only fetchInstalledApps honours this flag, and only before its list has been cached.
        // getInstalledApps ignores it.
        disabled = true;
    }

    // The package state.
    private AppMonitor sdkInfo;

    /**
     * The following retrieves the last error string that was recorded when a method
     * returned a negative error code.
     */
    public final String ajc_gle() {
        // Only ajc_gao sets this value. ajc_gao and ajc_nce clear it.
        return lastError;
    }

    /**
     * Returns the cached list, or null when the app is disabled before the first fetch, the
     * context is null or the query failed. A failure is recorded in appListError.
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
        // Assumes fin is non-null.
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
    /**
     * Created only by the two-argument constructor, and only with a non-null context.
     */
    private PropertyStore propertyStore;
    /**
     * Written only by fetchInstalledApps. It is separate from installedAppsError, which
     * getInstalledApps uses.
     */
    private String appListError;


    /**
     * Registers a stored value with the property store, giving its size and
     * maximum age in milliseconds (0 if not given).
     * Returns 0 on success, -7 for invalid arguments or -19 if there is no store.
     */

    public final int ajc_spi(String key, String sizeStr, String maxAgeMsStr) {
        int size;
        long maxAgeMs;

        if (propertyStore != null) {
            try {
                size = Integer.parseInt(sizeStr);
            } catch (NumberFormatException e) {
                return -7;
            }
            // The size must be at least 1. For example, "0" gives -7.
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
            // A negative age is rejected as well. For example, "-5" gives -7 and nothing is
            // stored.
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
        // Returns null when there is no property store.
        if (propertyStore != null)
            return propertyStore.getStatusText();
        return null;
    }

    private String lastError;

    /**
     * Starts false and is set only by disable(). Nothing resets it.
     */
    private boolean disabled;

    /**
     * These two fields hold the number of sleep attempts and the sleep length used by ajc_ifs.
     * Only the two-argument constructor and ajc_siw set them.
     */
    private int maxWaitCount;
    private int waitIntervalMs;

    /**
     * Set only by the two-argument constructor. The ajc_dk methods dereference it directly, so
     * they need that constructor.
     */
    private DeviceKeyStore deviceKeyStore;

    public final String ajc_dkpk() {
        return deviceKeyStore.getPublicKey();
    }

    /**
     * Returns the chain as base64 DER certificates, separated by commas, in chain order. NO_WRAP
     * keeps newlines out, so the commas are the only separators. A null chain or any encoding
     * failure gives null, and an empty chain gives "".
     */
    public final String ajc_dka() {
        Certificate[] certs = deviceKeyStore.getCertificateChain();
        if (certs == null)
            return null;
        StringBuilder b64Certs = new StringBuilder();
        boolean first = true;
        for (Certificate cert : certs) {
            if (!first)
                b64Certs.append(",");
            first = false;
            try {
                b64Certs.append(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
            } catch (CertificateEncodingException e) {
                return null;
            }

        }
        return b64Certs.toString();
    }

    public final String ajc_dkp(String message) {
        return deviceKeyStore.signMessage(message);
    }

    public final int ajc_dke() {
        return deviceKeyStore.getErrorCode();
    }

    /**
     * Holds the same data as EntryChecksum. It is the element type of the list that the
     * two-argument constructor creates.
     */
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


    /**
     * A searchable zip entry. An empty conjunction makes the pattern standalone, and a non-empty
     * one puts it in a group that matches only when all of its patterns match.
     */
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
            // Only the exact, case-sensitive value "UTF16" turns on zero-byte skipping. Any other
            // value, such as "utf16", means a plain byte comparison.
            utf16 = encodingData.equals("UTF16");
            conjunction = conjunctionData;
        }
    }

    // Used only in a single-threaded context.
    private List<EntryPattern> entryPatterns;
    /**
     * Set to an empty list by the two-argument constructor. ajc_sia builds its own set of groups
     * instead of reading this one.
     */
    private List<String> conjunctionPatterns;

    /**
     * Returns -7 when the size does not parse. encoding and conjunction are dereferenced, so they
     * must be non-null; an empty conjunction makes the pattern standalone.
     */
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

    /**
     * Both values must parse and be at least 1. Nothing changes unless both pass. For example, "4"
     * and "100" allow a wait of up to 400 ms.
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
    /**
     * Set only when bindService accepts the binding request.
     */
    private boolean bindInitiated;
    private boolean waitCompleted;
    /**
     * Set and cleared by the callbacks of the connection created in bindIsolatedService.
     */
    private boolean serviceBound;

    /**
     * Starts the binding and returns at once, without waiting for the connection. It does nothing
     * when a connection already exists or the context is null.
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
                // When bindService returns false, the connection object is still kept, so no later
                // call tries to bind again.
                if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    Log.i("Approov", "Isolated service binding initiated: " + intent.toString());
                    bindInitiated = true;
                }
            } catch (SecurityException e) {
                Log.i("Approov", "Security exception binding to isolated service");
            }
        }
    }
}
