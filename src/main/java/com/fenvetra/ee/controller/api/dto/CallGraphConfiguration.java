package com.fenvetra.ee.controller.api.dto;

/**
 * How call graphs of snapshots are collected: sampling rate, minimum durations, excluded packages and whether raw SQL is kept.
 */
public class CallGraphConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only field with a non-zero default, 10 ms. The JDBC minimum starts at 0, both
     * arrays at null and both flags at false.
     */
    private int samplingRateInMilliSeconds = 10;

    private int minDurationForJDBCCallsInMilliSeconds;

    /**
     * Both arrays are stored and returned as the same reference, not copied. Changing an array
     * after setting it changes this configuration.
     */
    private String[] excludedPackages;

    private String[] includedPackages;

    private boolean rawSQL;

    private boolean hotspotsEnabled;

    public CallGraphConfiguration() {
    }

    public int getSamplingRateInMilliSeconds() {
        return samplingRateInMilliSeconds;
    }

    public void setSamplingRateInMilliSeconds(int samplingRateInMilliSeconds) {
        this.samplingRateInMilliSeconds = samplingRateInMilliSeconds;
    }

    public int getMinDurationForJDBCCallsInMilliSeconds() {
        return minDurationForJDBCCallsInMilliSeconds;
    }

    public void setMinDurationForJDBCCallsInMilliSeconds(int minDurationForJDBCCallsInMilliSeconds) {
        this.minDurationForJDBCCallsInMilliSeconds = minDurationForJDBCCallsInMilliSeconds;
    }

    public String[] getExcludedPackages() {
        return excludedPackages;
    }

    public void setExcludedPackages(String[] excludedPackages) {
        this.excludedPackages = excludedPackages;
    }

    public String[] getIncludedPackages() {
        return includedPackages;
    }

    public void setIncludedPackages(String[] includedPackages) {
        this.includedPackages = includedPackages;
    }

    public boolean isRawSQL() {
        return rawSQL;
    }

    public void setRawSQL(boolean rawSQL) {
        this.rawSQL = rawSQL;
    }

    public boolean isHotspotsEnabled() {
        return hotspotsEnabled;
    }

    public void setHotspotsEnabled(boolean hotspotsEnabled) {
        this.hotspotsEnabled = hotspotsEnabled;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the package entries themselves, and "null" for an unset array.
        return "CallGraphConfiguration[" + "samplingRateInMilliSeconds=" + samplingRateInMilliSeconds + ", " + "minDurationForJDBCCallsInMilliSeconds=" + minDurationForJDBCCallsInMilliSeconds + ", " + "excludedPackages=" + java.util.Arrays.toString(excludedPackages) + ", " + "includedPackages=" + java.util.Arrays.toString(includedPackages) + ", " + "rawSQL=" + rawSQL + ", " + "hotspotsEnabled=" + hotspotsEnabled + "]";
    }
}
