package com.fenvetra.ee.agent.appagent.services.snapshot.spi;

/**
 * Parses snapshot property values.
 */
public class TransactionSnapshotPropertyHelper
{
    private TransactionSnapshotPropertyHelper()
    {
    }

    /**
     * "true"/"false" (any case, also "all"/"none") or the name of a value ("async_only", also
     * "async"); anything else, including null, gives the default.
     */
    public static TransactionSnapshotProperty.Config3WayValue get3WayConfigValue(String value,
            TransactionSnapshotProperty.Config3WayValue defaultValue)
    {
        if (value == null)
        {
            return defaultValue;
        }
        // Input is trimmed and lower-cased, so " TRUE " and "Async_Only" match.
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("all"))
        {
            return TransactionSnapshotProperty.Config3WayValue.TRUE;
        }
        if (v.equals("false") || v.equals("none"))
        {
            return TransactionSnapshotProperty.Config3WayValue.FALSE;
        }
        // Three spellings are accepted, including the hyphenated one.
        if (v.equals("async") || v.equals("async_only") || v.equals("async-only"))
        {
            return TransactionSnapshotProperty.Config3WayValue.ASYNC_ONLY;
        }
        // An unrecognised word such as "yes" gives the default, not FALSE.
        return defaultValue;
    }
}
