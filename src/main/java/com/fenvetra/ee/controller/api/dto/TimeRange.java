package com.fenvetra.ee.controller.api.dto;

import java.util.Date;
import java.util.Objects;

/**
 * A time range between two dates.
 */
public class TimeRange implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private Date startTime;

    private Date endTime;

    public TimeRange() {
    }

    public TimeRange(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /** Length of the range in milliseconds; 0 when either end is unset. */
    public long calculateDuration() {
        // For example, a start of 1000 ms and an end of 4000 ms give 3000. An end before the start
        // gives a negative length.
        return startTime == null || endTime == null ? 0 : endTime.getTime() - startTime.getTime();
    }

    @Override
    public boolean equals(Object o) {
        // Ranges are equal when each date matches or both are null. instanceof also rejects null.
        return o instanceof TimeRange && Objects.equals(((TimeRange) o).startTime, startTime) && Objects.equals(((TimeRange) o).endTime, endTime);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. Date is mutable, so changing a date while the range
        // sits in a hash set puts it in the wrong bucket.
        return Objects.hash(startTime, endTime);
    }

    @Override
    public String toString() {
        return "TimeRange[" + "startTime=" + startTime + ", " + "endTime=" + endTime + "]";
    }
}
