/*
 * Works directly on java.io.File paths and recurses into folders. getDirSize and deleteRecursive
 * walk a tree the same way, with a null listFiles result treated as no children; formatFileSize
 * turns a byte count into text.
 */
package com.dorvarix.android.text.util;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Sizes and deletion of files and folders.
 */
public class FileUtils {

    /**
     * Total size in bytes of the files under dir, counted recursively. A plain file gives its own
     * length; a missing path gives 0.
     */
    public static long getDirSize(File dir) {
        // A null or missing path counts as 0 bytes rather than failing.
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        // listFiles gives null when the folder cannot be read, and such a folder adds nothing.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /**
     * A byte count in the largest fitting unit with two decimals, e.g. "0B", "512B", "1.50KB",
     * "12.30MB", "1.02GB".
     */
    public static String formatFileSize(long size) {
        // DecimalFormat uses the default locale's decimal separator, so the point may print as a
        // comma.
        DecimalFormat df = new DecimalFormat("0.00");
        if (size <= 0) {
            return "0B";
        } else if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        } else {
            return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. Children go first, because a folder is
     * removed only when empty.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        // The argument must not be null.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // The result of delete is not returned to the caller.
        fileOrDirectory.delete();
    }
}
