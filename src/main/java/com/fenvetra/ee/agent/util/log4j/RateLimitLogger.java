package com.fenvetra.ee.agent.util.log4j;

/**
 * Passes at most a number of messages per period to the logger it wraps and drops the rest; see
 * {@link ADLoggerFactory#getRateLimitLogger(IADLogger, int, long, boolean, boolean)}.
 */
class RateLimitLogger extends AADLogger {

    private final IADLogger delegate;
    private final int maxMessages;
    private final long periodInMillis;
    private final boolean limitDebug;
    private final boolean limitTrace;

    /**
     * Changed only inside the synchronized tryAcquire.
     */
    private long periodStart;
    private int messagesInPeriod;

    RateLimitLogger(IADLogger delegate, int maxMessages, long periodInMillis, boolean limitDebug, boolean limitTrace) {
        this.delegate = delegate;
        this.maxMessages = maxMessages;
        this.periodInMillis = periodInMillis;
        this.limitDebug = limitDebug;
        this.limitTrace = limitTrace;
        this.periodStart = System.currentTimeMillis();
    }

    /**
     * Counts one message against the current period's allowance; a new period starts once the
     * last one has run out.
     */
    synchronized boolean tryAcquire(long now) {
        // A clock that has gone back also starts a new period, so the limiter cannot stall.
        // Example: with 5 messages per 1000 ms, 5 calls between 0 and 200 ms pass, a sixth at 300
        // ms is dropped, and one at 1000 ms opens a new period.
        if (now - periodStart >= periodInMillis || now < periodStart) {
            periodStart = now;
            messagesInPeriod = 0;
        }
        // With maxMessages of 0 or less, every limited message is dropped.
        if (messagesInPeriod < maxMessages) {
            messagesInPeriod++;
            return true;
        }
        return false;
    }

    private boolean isLimited(ADLevel level) {
        if (level == ADLevel.DEBUG) {
            return limitDebug;
        }
        // ALL counts as trace.
        if (level == ADLevel.TRACE || level == ADLevel.ALL) {
            return limitTrace;
        }
        // Info, warn, error and fatal are always limited.
        return true;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public ADLevel getLevel() {
        return delegate.getLevel();
    }

    @Override
    public void setLevel(ADLevel level) {
        delegate.setLevel(level);
    }

    @Override
    public boolean isEnabled(ADLevel level) {
        // Reports the wrapped logger's levels, so a message the limit will drop still counts as
        // enabled.
        return delegate.isEnabled(level);
    }

    @Override
    protected void write(ADLevel level, String msg, Throwable t) {
        if (!isLimited(level) || tryAcquire(System.currentTimeMillis())) {
            delegate.log(level, msg, t);
        }
    }
}
