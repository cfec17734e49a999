package com.fenvetra.ee.util.spi;

import java.util.concurrent.TimeUnit;

/**
 * Time units of the agent's scheduler SPI, each standing for the {@link TimeUnit} of the same
 * name.
 */
public enum AgentTimeUnit {
    NANOSECONDS(TimeUnit.NANOSECONDS),
    MICROSECONDS(TimeUnit.MICROSECONDS),
    MILLISECONDS(TimeUnit.MILLISECONDS),
    SECONDS(TimeUnit.SECONDS),
    MINUTES(TimeUnit.MINUTES),
    HOURS(TimeUnit.HOURS),
    DAYS(TimeUnit.DAYS);

    private final TimeUnit timeUnit;

    AgentTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public TimeUnit toTimeUnit() {
        return timeUnit;
    }

    /**
     * As with TimeUnit, this truncates and saturates: MICROSECONDS.toMillis(1500) is 1, and an
     * overflow gives Long.MAX_VALUE or Long.MIN_VALUE.
     */
    public long toMillis(long duration) {
        return timeUnit.toMillis(duration);
    }

    /**
     * An overflow saturates at Long.MAX_VALUE or Long.MIN_VALUE rather than wrapping.
     */
    public long toNanos(long duration) {
        return timeUnit.toNanos(duration);
    }
}
