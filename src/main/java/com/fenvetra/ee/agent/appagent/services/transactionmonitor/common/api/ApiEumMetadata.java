/*
 * Holds per-transaction end-user-monitoring values as strings and renders each one on demand as a
 * "key:value" header, with the key text supplied by EUMMetadataEncoder in its long form. Absent
 * values stay null and yield a null header, so callers can skip them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMMetadataEncoder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMMetadataKey;

public class ApiEumMetadata
{
    private final String guid;
    private final String btId;
    private final String btDuration;
    private final String btStartTime;
    private final String serverSnapshotType;
    private final String hasEntryPointErrors;
    private final String globalAccountName;

    private static final boolean USE_LONG_FORM_HEADERS = true;

    private static final String KEY_STRING_SEPARATOR = ":";

    /**
     * Numbers become decimal strings, so the bt id, start time and duration headers are never
     * null. The error flag becomes "e" when true and null when false, so its header appears only
     * when there were entry point errors.
     */
    public ApiEumMetadata(final String guid,final long btId,final long btStartTime,final int btDuration,final String serverSnapshotType,final boolean hasEntryPointErrors,final String globalAccountName)
    {
        this.guid = guid;
        this.btId = Long.toString(btId);
        this.btDuration = Integer.toString(btDuration);
        this.btStartTime = Long.toString(btStartTime);
        this.serverSnapshotType = serverSnapshotType;
        this.hasEntryPointErrors = hasEntryPointErrors ? "e" : null;
        this.globalAccountName = globalAccountName;
    }

    public String getGuidHeader()
    {
        return getHeaderString(guid, EUMMetadataKey.GUID);
    }

    public String getBtIdHeader()
    {
        return getHeaderString(btId, EUMMetadataKey.BT_ID);
    }

    public String getBtDurationHeader()
    {
        return getHeaderString(btDuration, EUMMetadataKey.BT_DURATION);
    }

    public String getBtStartTimeHeader()
    {
        return getHeaderString(btStartTime, EUMMetadataKey.BT_START_TIME);
    }

    public String getServerSnapshotTypeHeader()
    {
        return getHeaderString(serverSnapshotType, EUMMetadataKey.SERVER_SNAPSHOT_TYPE);
    }

    public String getHasEntryPointErrorsHeader()
    {
        return getHeaderString(hasEntryPointErrors, EUMMetadataKey.HAS_ENTRY_POINT_ERRORS);
    }

    public String getGlobalAccountNameHeader()
    {
        return getHeaderString(globalAccountName, EUMMetadataKey.GLOBAL_ACCOUNT_NAME);
    }

    /**
     * Returns the encoder's long-form key string, a colon and the value; for example, btId 42
     * gives that key followed by ":42". A null value returns null without consulting the encoder.
     */
    private String getHeaderString(final String value,final EUMMetadataKey key)
    {
        if (value != null)
        {
            final String keyStr = EUMMetadataEncoder.getKeyString(key, USE_LONG_FORM_HEADERS);
            return keyStr + KEY_STRING_SEPARATOR + value;
        }

        return null;
    }
}
