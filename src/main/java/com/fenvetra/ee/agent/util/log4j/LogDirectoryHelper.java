/*
 * Prunes old log files and folders in two separate ways. cleanup collects names ending in .log,
 * .gz or .zip, groups them by the first yyyy_MM_dd__HH_mm_ss stamp in the name, and deletes every
 * file holding the oldest stamps until only maxBackups distinct stamps remain. cleanLogsDirectory
 * visits each subfolder of a directory and removes any folder whose files are all older than a
 * cutoff, cleaning nested folders first. Problems are reported through the logger instead of being
 * thrown to callers.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogDirectoryHelper {
    private static final String DOT_LOG = ".log";
    private static final String DOT_GZ = ".gz";
    private static final String DOT_ZIP = ".zip";

    /**
     * Every field is zero-padded with the largest unit first, so plain string order matches time
     * order; the PriorityQueue below depends on this.
     */
    private static final Pattern TIME_STAMP_PATTERN = Pattern.compile("\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}");

    /**
     * @param logsDirPath is the directory where logs are located
     * @param maxBackups  is the max number of backup log files allowed
     * @return true if acutal cleanup work was needed and performed
     */
    public static boolean cleanup(String logsDirPath, int maxBackups, final IADLogger logger) {
        File logsDir = new File(logsDirPath);
        if (!logsDir.isDirectory()) {
            logger.error("Logging directory is not a directory");
            return false;
        }
        File[] files = logsDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(DOT_LOG)
                        || pathname.getName().endsWith(DOT_GZ)
                        || pathname.getName().endsWith(DOT_ZIP);
            }
        });

        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) {
            logger.error("Logging directory is not a directory so no file is cleaned up");
            return false;
        }

        HashSet<String> uniqueTimeStamps = new HashSet<String>();

        for (File file : files) {
            String timeStamp = extractTimeStamp(file.getName(), logger);

            if (timeStamp != null) {
                uniqueTimeStamps.add(timeStamp);
            }
        }

        // Files without a stamp never count toward the limit. With 5 distinct stamps and
        // maxBackups 3, cleanup goes on and the loop below runs 5 - 3 = 2 times.
        if (uniqueTimeStamps.size() <= maxBackups) {
            logger.debugParams("No clean up is required because unique timestamps {} is smaller than backup size {}",
                    new Object[]{uniqueTimeStamps, maxBackups});
            return false;
        }

        // Natural String ordering makes poll return the lexicographically smallest, and so the
        // oldest, stamp still queued.
        Queue<String> timeStampHeap = new PriorityQueue<String>(uniqueTimeStamps);

        boolean removed = false;

        // uniqueTimeStamps is not changed inside the loop, so the bound stays fixed while the heap
        // shrinks.
        for (int i = 0; i < uniqueTimeStamps.size() - maxBackups; i++) {
            String finalMinTimeStamps = timeStampHeap.poll();  //Expecting O(logn)
            // The delete call sits on the left of || so it runs on every pass, even after removed
            // is already true.
            removed = deleteFileOfTimeStamp(finalMinTimeStamps, logsDir, logger) || removed;
        }
        return removed;
    }


    private static String extractTimeStamp(String fileName, IADLogger logger) {
        Matcher matcher = TIME_STAMP_PATTERN.matcher(fileName);

        // find takes the first stamp anywhere in the name; any later stamp in the same name is
        // ignored.
        if (matcher.find()) {
            return matcher.group();
        }

        logger.debugParams("File [{}] does not contain a time stamp", new Object[]{fileName});
        return null;
    }

    private static boolean deleteFileOfTimeStamp(final String timeStamp, File logsDir, IADLogger logger) {
        boolean removed = false;

        // The match is on the stamp alone, so any entry in the folder whose name contains it is
        // deleted, whatever its extension.
        File[] files = logsDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().contains(timeStamp);
            }
        });
        if (files == null) {
            logger.error("No file contains min time stamp " + timeStamp);
            return false;
        }

        for (File f : files) {
            if (f.delete()) {
                logger.debugParams("File [{}] is deleted", new Object[]{f.getName()});
                removed = true;
            } else {
                logger.warn("File [" + f.getName() + "] is not deleted");
            }
        }

        return removed;
    }

    public static void cleanLogsDirectory(String directoryPath, long thresholdHours, ILogger logger) {
        File logsFolder = new File(directoryPath);
        long currentTimeMillis = System.currentTimeMillis();
        // For thresholdHours 24 the cutoff is now minus 86,400,000 ms; files modified at or after
        // it count as recent.
        long cutoffTimeMillis = currentTimeMillis - TimeUnit.HOURS.toMillis(thresholdHours);

        // Only subdirectories are processed; files lying directly in this folder are never
        // touched.
        File[] subFiles = logsFolder.listFiles();
        if (subFiles == null) {
            return;
        }

        for (File file : subFiles) {
            if (file.isDirectory()) {
                try {
                    cleanDirectory(file, cutoffTimeMillis, logger);
                } catch (IOException e) {
                    logger.warn(e.getMessage());
                }
            }
        }
    }

    protected static void cleanDirectory(File directory, long cutoffTimeMillis, ILogger logger) throws IOException {
        File[] files = directory.listFiles();
        // An empty or unreadable folder is deleted at once, whatever its age.
        if (files == null || files.length == 0) {
            if (!directory.delete()) {
                logger.warn("Could not delete outdated directory: " + directory.getAbsolutePath());
            } else {
                logger.info("Deleted empty outdated directory: " + directory.getAbsolutePath());
            }
            return;
        }

        boolean anyFileUpdated = false;
        for (File file : files) {
            // Subdirectories are cleaned first; one that still exists afterwards marks the parent
            // as recent, so the files it kept are not deleted with the parent.
            if (file.isDirectory()) {
                cleanDirectory(file, cutoffTimeMillis, logger);
                if (file.exists()) {
                    anyFileUpdated = true;
                }
            } else {
                // The break stops the scan at the first recent file, so subdirectories listed
                // after it are not cleaned on this pass.
                if (file.lastModified() >= cutoffTimeMillis) {
                    anyFileUpdated = true;
                    break;
                }
            }
        }

        // The folder is removed with all its contents only when no recent file was seen and no
        // subdirectory survived its own cleanup.
        if (!anyFileUpdated) {
            FileUtil.deleteRecursive(directory, logger);
            logger.info("Deleted outdated directory: " + directory.getAbsolutePath());
        }
    }
}
