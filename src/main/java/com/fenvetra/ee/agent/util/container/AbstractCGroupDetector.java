/*
 * Reads a proc file line by line and returns the first container ID that the subclass's
 * extractContainerIdFromLine accepts. Subclasses choose the file in discoverContainerId and parse
 * single lines. This base class checks the file, reads it, closes the readers and logs, and it
 * turns every failure into a null result.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

abstract class AbstractCGroupDetector {
    protected static final String HEX_STRING_REGEX = "^[a-fA-F0-9]+$";
    /**
     * This is a length in hex digits, and only CGroupV2Detector enforces it; CGroupV1Detector
     * checks only the hex pattern.
     */
    protected static final int CONTAINER_ID_EXPECTED_LENGTH = 64;
    protected final ILogger logger;

    protected AbstractCGroupDetector(ILogger logger){
        this.logger = logger;
    }

    protected abstract String discoverContainerId();
    protected abstract String extractContainerIdFromLine(String line);

    protected String getContainerIdFromFile(String filePathName) {
        try {
            File nameFile = new File(filePathName);
            // A missing or unreadable file returns null before any reader is opened.
            if (!isHostNameFilePresent(nameFile)) {
                logger.info("No Container ID found in " + filePathName + " : does not exist or is not readable");
                return null;
            }

            BufferedReader bufferedReader = null;
            FileReader fileReader = null;

            try {
                fileReader = new FileReader(nameFile);
                bufferedReader = new BufferedReader(fileReader);
                String containerId = extractContainerId(bufferedReader);
                if (null != containerId) {
                    return containerId;
                } else {
                    logger.warn("Unable to use " + filePathName + " for unique hostname, could not locate container ID");
                }
            } catch (FileNotFoundException e) {
                logger.warn("Unable to fetch unique host name from " + filePathName, e);
                return null;
            } finally {
                // Closing the BufferedReader already closes the wrapped FileReader, so the second
                // close has no further effect; closeStream also skips nulls.
                closeStream(bufferedReader);
                closeStream(fileReader);
            }
        } catch (Exception e) {
            // An IOException from readLine ends up here, along with any runtime exception from a
            // subclass parser, and the method then falls through to return null.
            logger.error("Failed to get container id with exception", e);
        }

        return null;
    }

    private boolean isHostNameFilePresent(File nameFile) {
        return nameFile.exists() && nameFile.canRead();
    }

    private void closeStream(Closeable reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            logger.warn("Error closing buffered reader", e);
        }
    }

    /**
     * Stops at the first line the subclass accepts, so later matches are ignored; reaching end of
     * file without a match gives null.
     */
    protected String extractContainerId(BufferedReader bufferedReader) throws IOException {
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            String containerId = extractContainerIdFromLine(line);
            if (containerId != null) {
                logger.info("Detected unique host name: " + containerId);
                return containerId;
            }
        }
        return null;
    }
}
