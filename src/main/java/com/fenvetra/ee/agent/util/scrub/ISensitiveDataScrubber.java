package com.fenvetra.ee.agent.util.scrub;

/**
 * Scrubs sensitive values out of what the agent reports.
 */
public interface ISensitiveDataScrubber {

    /**
     * Scrubs, in place, the values of "-Dname=value" entries whose names a system-property filter
     * matches.
     */
    void scrubSystemProperties(String[] dataArray);
}
