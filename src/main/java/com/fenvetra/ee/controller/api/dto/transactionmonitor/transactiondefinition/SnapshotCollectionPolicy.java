package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * When snapshots of a business transaction are collected: every N occurrences and/or every N minutes.
 */
public class SnapshotCollectionPolicy implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each frequency has its own enable flag. A frequency is kept while its flag is false, so
     * check the flag before using the number.
     */
    private boolean collectSnapshotForEveryNOccurrencesEnabled;

    /**
     * For example, 10 with the flag on means every tenth occurrence. Defaults to 0, and no lower
     * bound is checked.
     */
    private int occurrenceFrequency;

    /**
     * This flag and the occurrence flag are independent, so both rules can be on at once.
     */
    private boolean collectSnapshotForEveryNMinutesEnabled;

    /**
     * For example, 5 with the flag on means every 5 minutes. Defaults to 0.
     */
    private int minuteFrequency;

    public SnapshotCollectionPolicy() {
    }

    public boolean isCollectSnapshotForEveryNOccurrencesEnabled() {
        return collectSnapshotForEveryNOccurrencesEnabled;
    }

    public void setCollectSnapshotForEveryNOccurrencesEnabled(boolean collectSnapshotForEveryNOccurrencesEnabled) {
        this.collectSnapshotForEveryNOccurrencesEnabled = collectSnapshotForEveryNOccurrencesEnabled;
    }

    public int getOccurrenceFrequency() {
        return occurrenceFrequency;
    }

    public void setOccurrenceFrequency(int occurrenceFrequency) {
        this.occurrenceFrequency = occurrenceFrequency;
    }

    public boolean isCollectSnapshotForEveryNMinutesEnabled() {
        return collectSnapshotForEveryNMinutesEnabled;
    }

    public void setCollectSnapshotForEveryNMinutesEnabled(boolean collectSnapshotForEveryNMinutesEnabled) {
        this.collectSnapshotForEveryNMinutesEnabled = collectSnapshotForEveryNMinutesEnabled;
    }

    public int getMinuteFrequency() {
        return minuteFrequency;
    }

    public void setMinuteFrequency(int minuteFrequency) {
        this.minuteFrequency = minuteFrequency;
    }

    @Override
    public String toString() {
        return "SnapshotCollectionPolicy[" + "collectSnapshotForEveryNOccurrencesEnabled=" + collectSnapshotForEveryNOccurrencesEnabled + ", " + "occurrenceFrequency=" + occurrenceFrequency + ", " + "collectSnapshotForEveryNMinutesEnabled=" + collectSnapshotForEveryNMinutesEnabled + ", " + "minuteFrequency=" + minuteFrequency + "]";
    }
}
