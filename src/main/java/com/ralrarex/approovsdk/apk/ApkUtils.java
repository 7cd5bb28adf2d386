package com.ralrarex.approovsdk.apk;

import com.android.apksig.apk.ApkSigningBlockNotFoundException;
import com.android.apksig.util.DataSources;
import com.android.apksig.zip.ZipFormatException;

import java.io.IOException;
import java.io.RandomAccessFile;

// ApkUtils finds the zip sections and the signing block of an APK. The work is done by apksig.
public final class ApkUtils {

    /**
     * No instances; only the static methods are used.
     */
    private ApkUtils() {
    }

    // the size bytes of the file from the offset, as a DataSource
    public static DataSource asDataSource(RandomAccessFile file, long offset, long size) {
        return new DataSource(DataSources.asDataSource(file, offset, size));
    }

    // the zip sections, found from the end of central directory record
    public static ZipSections findZipSections(DataSource apk) throws IOException, ApkFormatException {
        try {
            // apksig's ZipFormatException is rethrown as this package's own type, so callers need
            // no apksig types.
            return new ZipSections(com.android.apksig.apk.ApkUtils.findZipSections(apk.source));
        } catch (ZipFormatException e) {
            throw new ApkFormatException(e.getMessage(), e);
        }
    }

    // the file offset where the APK signing block starts, just before the central directory
    public static long findSigningBlockOffset(DataSource apk, ZipSections sections)
            throws IOException, SigningBlockNotFoundException {
        try {
            // The sections must come from findZipSections on the same source, since the block is
            // looked for just before their central directory offset.
            return com.android.apksig.apk.ApkUtils.findApkSigningBlock(apk.source, sections.sections).getStartOffset();
        } catch (ApkSigningBlockNotFoundException e) {
            // Kept apart from ApkFormatException: here the file is a readable zip that simply
            // carries no signing block.
            throw new SigningBlockNotFoundException(e.getMessage(), e);
        }
    }

    // The offsets of the central directory and of the end of central directory record.
    public static final class ZipSections {
        private final com.android.apksig.apk.ApkUtils.ZipSections sections;

        /**
         * Package-private: only ApkUtils.findZipSections makes these, so sections always comes
         * from apksig.
         */
        ZipSections(com.android.apksig.apk.ApkUtils.ZipSections sections) {
            this.sections = sections;
        }

        public long getCentralDirectoryOffset() {
            return sections.getZipCentralDirectoryOffset();
        }

        public long getEndOfCentralDirectoryOffset() {
            return sections.getZipEndOfCentralDirectoryOffset();
        }
    }

    // The file is not a zip archive.
    public static class ApkFormatException extends Exception {
        ApkFormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // The APK has no signing block (v1 signed only, or not signed).
    public static class SigningBlockNotFoundException extends Exception {
        SigningBlockNotFoundException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
