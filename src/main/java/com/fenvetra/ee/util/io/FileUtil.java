package com.fenvetra.ee.util.io;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.io.IOException;

/**
 * Checks on files and directories that the agent needs before it uses them. The checks throw an
 * {@link IllegalStateException} (a RuntimeException, which callers turn into configuration
 * errors) naming the path and the access that is missing.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Throws unless {@code file} exists, is a plain file, and can be read and/or written as asked.
     */
    public static void checkAccessPermissionsForFile(File file, boolean read, boolean write) {
        // Existence is checked first so a missing path gets its own message rather than "is not a
        // file".
        if (!file.exists()) {
            throw new IllegalStateException("File [" + file.getAbsolutePath() + "] does not exist");
        }
        if (!file.isFile()) {
            throw new IllegalStateException("[" + file.getAbsolutePath() + "] is not a file");
        }
        checkAccess(file, read, write);
    }

    /**
     * Throws unless {@code dir} exists, is a directory, and can be read and/or written as asked.
     */
    public static void checkAccessPermissionsForDirectory(File dir, boolean read, boolean write) {
        if (!dir.exists()) {
            throw new IllegalStateException("Directory [" + dir.getAbsolutePath() + "] does not exist");
        }
        if (!dir.isDirectory()) {
            throw new IllegalStateException("[" + dir.getAbsolutePath() + "] is not a directory");
        }
        checkAccess(dir, read, write);
    }

    /**
     * Checks the directory at {@code path} and everything below it: directories with
     * {@link #checkAccessPermissionsForDirectory}, files with {@link #checkAccessPermissionsForFile}.
     */
    public static void checkAccessPermissionsRecursively(String path, boolean read, boolean write) {
        checkRecursively(new File(path), read, write);
    }

    /**
     * Depth first: a directory is checked before its children, and the walk stops at the first
     * failure.
     */
    private static void checkRecursively(File file, boolean read, boolean write) {
        if (file.isDirectory()) {
            checkAccessPermissionsForDirectory(file, read, write);
            File[] children = file.listFiles();
            // listFiles gives null on an I/O error even for a directory. This is treated as a
            // failure, not as an empty directory.
            if (children == null) {
                throw new IllegalStateException("Cannot list directory [" + file.getAbsolutePath() + "]");
            }
            for (File child : children) {
                checkRecursively(child, read, write);
            }
        } else if (file.exists()) {
            checkAccessPermissionsForFile(file, read, write);
        } else {
            // Reached for a path that does not exist, whether it never did or vanished between
            // calls.
            throw new IllegalStateException("[" + file.getAbsolutePath() + "] does not exist");
        }
    }

    private static void checkAccess(File file, boolean read, boolean write) {
        // With read and write both false, any existing path passes.
        if (read && !file.canRead()) {
            throw new IllegalStateException("No read permission for [" + file.getAbsolutePath() + "]");
        }
        if (write && !file.canWrite()) {
            throw new IllegalStateException("No write permission for [" + file.getAbsolutePath() + "]");
        }
    }

    /**
     * Deletes {@code file} and, for a directory, everything below it. Throws when something could
     * not be deleted.
     */
    public static void deleteRecursive(File file, ILogger logger) throws IOException {
        // Children go first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // If the directory cannot be listed, the delete below fails and throws unless the
            // directory is already gone.
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child, logger);
                }
            }
        }
        // A failed delete is ignored when the file is gone anyway, for example removed by another
        // process.
        if (!file.delete() && file.exists()) {
            throw new IOException("Could not delete [" + file.getAbsolutePath() + "]");
        }
        // The logger may be null.
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Deleted [" + file.getAbsolutePath() + "]");
        }
    }
}
