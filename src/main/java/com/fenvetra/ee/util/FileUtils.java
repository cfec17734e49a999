package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;

/**
 * File helpers for files that another process must reach, such as the proxy's socket directories
 * and configuration files shared with a native agent running under another user.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Makes the file or directory at {@code path} readable, writable and (for directories)
     * searchable by every user. A failure is logged, not thrown.
     *
     * @return whether all permissions were set
     */
    public static boolean changePermissionForFile(String path, ILogger logger) {
        // logger must not be null even here, since this branch logs through it.
        if (path == null) {
            logger.warn("Cannot change permissions, no path given");
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            logger.warn("Cannot change permissions of [" + path + "], it does not exist");
            return false;
        }
        // ownerOnly false grants the permission to every user. The && stops early, so when
        // setReadable fails setWritable is not tried.
        boolean ok = file.setReadable(true, false) && file.setWritable(true, false);
        if (file.isDirectory()) {
            // Directories need execute to be entered. It is placed first so it is tried even when
            // ok is already false.
            ok = file.setExecutable(true, false) && ok;
        }
        if (ok) {
            logger.debug("Changed permissions of [" + path + "] for all users");
        } else {
            logger.warn("Could not change permissions of [" + path + "]");
        }
        return ok;
    }
}
