package com.fenvetra.ee.util.logcapture;

/**
 * Constants of the log capture code.
 */
public interface LogCompressorConstants {

    /** The line separator of the platform, used in the statistics text. */
    String LINE_SEP = System.getProperty("line.separator", "\n");
}
