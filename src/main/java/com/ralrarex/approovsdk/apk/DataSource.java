package com.ralrarex.approovsdk.apk;

// DataSource is a byte range of an APK file, read through apksig. ApkUtils makes and reads it.
public final class DataSource {

    // the apksig view of the bytes
    final com.android.apksig.util.DataSource source;

    /**
     * Package-private: only ApkUtils creates one, so source always comes from apksig.
     */
    DataSource(com.android.apksig.util.DataSource source) {
        this.source = source;
    }
}
