package com.ralrarex.approovsdk.isoproc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// IsolatedService runs in an isolated process (see AndroidManifest.xml) and searches the file
// system from there, so the search sees the files that a process without the app's rights sees.
public class IsolatedService extends Service {

    // the walk stops at this depth and after this many directory entries
    private static final int MAX_DEPTH = 12;
    /**
     * Counts every listed entry, matched or not. Once reached, the walk ends and the count so far
     * is returned.
     */
    private static final int MAX_ENTRIES = 100000;

    /**
     * One binder for the service, returned by every bind.
     */
    private final IIsolatedService.Stub binder = new IIsolatedService.Stub() {
        @Override
        public int performFileSearch(String pattern, String filename) {
            return searchFiles(pattern, filename);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Counts the files named filename whose absolute path matches the regular expression pattern,
    // walking down from the root. A directory is only entered while the pattern could still match
    // a path below it, and each real directory only once, so links cannot make the walk loop.
    // Returns -1 if the pattern is not a valid regular expression.
    static int searchFiles(String pattern, String filename) {
        final Pattern regex;
        try {
            regex = Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            return -1;
        }
        int found = 0;
        int entries = 0;
        ArrayDeque<File> dirs = new ArrayDeque<File>();
        HashSet<String> visited = new HashSet<String>();
        // Used as a stack, so the walk goes depth first.
        dirs.push(new File("/"));
        while (!dirs.isEmpty() && entries < MAX_ENTRIES) {
            File dir = dirs.pop();
            File[] files = dir.listFiles();
            // null for a directory that cannot be read, which is skipped.
            if (files == null)
                continue;
            for (File file : files) {
                if (++entries > MAX_ENTRIES)
                    break;
                String path = file.getPath();
                // isFile keeps a directory of that name from being counted.
                if (file.getName().equals(filename) && regex.matcher(path).matches() && file.isFile())
                    found++;
                // "/proc/self" has depth 2. A directory at depth 12 or more is never listed.
                if (file.isDirectory() && depth(path) < MAX_DEPTH) {
                    // hitEnd means that a longer path could still match
                    Matcher below = regex.matcher(path + "/");
                    // With pattern "/proc/self/status", "/proc/" hits the end of input, so /proc
                    // is entered though it does not match. visited.add runs only when the pattern
                    // allows, so a refused directory is not marked.
                    if ((below.matches() || below.hitEnd()) && visited.add(canonicalPath(file)))
                        dirs.push(file);
                }
            }
        }
        return found;
    }

    // the path with links resolved, or as given if that fails
    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // With the plain path as fallback, a link that cannot be resolved may be visited again
            // under another name.
            return file.getPath();
        }
    }

    // the number of names in the path
    private static int depth(String path) {
        // Counts slashes, so "/" is 1 and "/a/b" is 2.
        int n = 0;
        for (int i = 0; i < path.length(); i++)
            if (path.charAt(i) == '/')
                n++;
        return n;
    }
}
