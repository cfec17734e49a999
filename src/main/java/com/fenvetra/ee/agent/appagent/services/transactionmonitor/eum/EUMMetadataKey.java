package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * The server-side facts sent to the browser agent with a page (in cookies or headers), each with a
 * short name and a long, readable one.
 */
public enum EUMMetadataKey
{
    /**
     * Short and long forms become cookie, header and script names read by the browser agent, so
     * renaming one changes what the page receives.
     */
    GUID("g", "clientRequestGUID"),
    BT_ID("b", "btId"),
    BT_DURATION("d", "btDuration"),
    BT_START_TIME("s", "btStartTime"),
    SERVER_SNAPSHOT_TYPE("t", "serverSnapshotType"),
    HAS_ENTRY_POINT_ERRORS("e", "hasEntryPointErrors"),
    GLOBAL_ACCOUNT_NAME("n", "globalAccountName");

    private final String shortForm;
    private final String longForm;

    EUMMetadataKey(String shortForm, String longForm)
    {
        this.shortForm = shortForm;
        this.longForm = longForm;
    }

    public String getShortForm()
    {
        return shortForm;
    }

    public String getLongForm()
    {
        return longForm;
    }
}
