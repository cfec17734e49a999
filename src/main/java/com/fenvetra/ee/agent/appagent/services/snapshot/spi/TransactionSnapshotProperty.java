package com.fenvetra.ee.agent.appagent.services.snapshot.spi;

/**
 * Value kinds of snapshot-related node properties.
 */
public class TransactionSnapshotProperty
{
    /**
     * A setting that is off, on for every segment, or on for asynchronous segments only. The
     * ordinal of FALSE is 0, the default of settings stored by ordinal.
     */
    public enum Config3WayValue
    {
        /**
         * Order matters: settings are stored by ordinal, so moving or inserting constants changes
         * their stored meaning.
         */
        FALSE,
        TRUE,
        ASYNC_ONLY
    }

    private TransactionSnapshotProperty()
    {
    }
}
