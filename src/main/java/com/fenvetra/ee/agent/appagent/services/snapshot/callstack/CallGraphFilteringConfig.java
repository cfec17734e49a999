package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import java.util.Collections;
import java.util.List;

/**
 * How call graphs are sampled and filtered: the sampling interval, and the package prefixes whose
 * frames are left out of call graphs (dont-show-packages) unless a shown prefix (show-packages)
 * brings them back. A non-zero override sampling rate wins over the configured granularity.
 */
public class CallGraphFilteringConfig
{
    public static final int DEFAULT_SAMPLING_INTERVAL_MS = 10;

    private final String logsDir;
    private final int overrideSamplingIntervalMs;
    /**
     * These fields are volatile, and the lists are only replaced whole, never changed here.
     * Readers therefore see either the old list or the new one.
     */
    private volatile int samplingIntervalMs = DEFAULT_SAMPLING_INTERVAL_MS;
    private volatile List<String> excludedPackages = Collections.emptyList();
    private volatile List<String> includedPackages = Collections.emptyList();

    public CallGraphFilteringConfig(String logsDir, int overrideSamplingIntervalMs)
    {
        this.logsDir = logsDir;
        this.overrideSamplingIntervalMs = overrideSamplingIntervalMs;
    }

    public String getLogsDir()
    {
        return logsDir;
    }

    public int getSamplingIntervalMs()
    {
        // For example, with an override of 5 and a configured 20, the result is 5. With an
        // override of 0, the result is 20.
        return overrideSamplingIntervalMs > 0 ? overrideSamplingIntervalMs : samplingIntervalMs;
    }

    public void setSamplingIntervalMs(int samplingIntervalMs)
    {
        // Zero and negative values are ignored, so the configured interval stays positive,
        // starting at 10.
        if (samplingIntervalMs > 0)
        {
            this.samplingIntervalMs = samplingIntervalMs;
        }
    }

    public void setExcludedPackages(List<String> excludedPackages)
    {
        this.excludedPackages = excludedPackages;
    }

    public void setIncludedPackages(List<String> includedPackages)
    {
        this.includedPackages = includedPackages;
    }

    public List<String> getExcludedPackages()
    {
        return excludedPackages;
    }

    public List<String> getIncludedPackages()
    {
        return includedPackages;
    }

    /**
     * Whether frames of the class are left out of call graphs.
     */
    public boolean isExcluded(String className)
    {
        // A null class name is never excluded.
        if (className == null)
        {
            return false;
        }
        // Shown prefixes are checked first. With excluded "com.a" and included "com.a.b",
        // "com.a.b.C" is kept and "com.a.X" is left out. Matching is plain string prefix, so
        // "com.a" also matches "com.ab.Y".
        for (String included : includedPackages)
        {
            if (className.startsWith(included))
            {
                return false;
            }
        }
        for (String excluded : excludedPackages)
        {
            if (className.startsWith(excluded))
            {
                return true;
            }
        }
        return false;
    }
}
