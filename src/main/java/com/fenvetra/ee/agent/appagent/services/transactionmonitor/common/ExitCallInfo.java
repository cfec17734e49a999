package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What identifies a backend before the controller gives it an id: exit point type and subtype and
 * the identifying properties. Two infos with the same type, subtype and identifying properties name
 * the same backend (display name and optional properties do not count). An info marked as overflow
 * stands for a backend that was not registered because the backend limit was reached; it is then
 * counted under the overflow backend.
 */
public class ExitCallInfo
{
    private final TransactionExitPointType exitPointType;
    private final String exitPointSubtype;
    private final Map<String, String> identifyingProperties;
    private final Map<String, String> optionalProperties;
    /**
     * The display name is mutable and never takes part in equals or hashCode.
     */
    private String displayName;
    private volatile boolean overflowBackend;
    private volatile boolean overflowBackendRegistered;
    private volatile String overflowBackend_id;

    public ExitCallInfo(TransactionExitPointType exitPointType, String exitPointSubtype,
                        Map<String, String> identifyingProperties, Map<String, String> optionalProperties)
    {
        this.exitPointType = exitPointType;
        // Without an explicit subtype, the type's enum name is used. The subtype is null only when
        // both are null.
        this.exitPointSubtype = exitPointSubtype != null ? exitPointSubtype : (exitPointType == null ? null : exitPointType.name());
        // Copied into a LinkedHashMap to keep insertion order for getDisplayName. It is wrapped
        // unmodifiable so equals and hashCode cannot change while the info is a map key.
        this.identifyingProperties = identifyingProperties == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, String>(identifyingProperties));
        this.optionalProperties = optionalProperties == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, String>(optionalProperties));
    }

    public TransactionExitPointType getExitPointType()
    {
        return exitPointType;
    }

    public String getExitPointSubtype()
    {
        return exitPointSubtype;
    }

    public Map<String, String> getIdentifyingProperties()
    {
        return identifyingProperties;
    }

    public Map<String, String> getOptionalProperties()
    {
        return optionalProperties;
    }

    /**
     * The name shown for the backend; without one, the identifying property values joined.
     */
    public String getDisplayName()
    {
        if (displayName != null)
        {
            return displayName;
        }
        StringBuilder sb = new StringBuilder();
        for (String value : identifyingProperties.values())
        {
            // Null and empty values are skipped. Example: {host=db1, port=5432} gives "db1:5432",
            // and {host=db1, port=""} gives "db1". With no values the result is "".
            if (value == null || value.isEmpty())
            {
                continue;
            }
            if (sb.length() > 0)
            {
                sb.append(':');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public boolean isOverflowBackend()
    {
        return overflowBackend;
    }

    public boolean isOverflowBackendRegistered()
    {
        return overflowBackendRegistered;
    }

    /**
     * The backend call id of the overflow backend this info is counted under.
     */
    public String getOverflowBackend()
    {
        return overflowBackend_id;
    }

    /**
     * Marks this info as counted under the overflow backend; registered once that backend has an id.
     */
    public void markOverflow(String overflowBackendId)
    {
        this.overflowBackend = true;
        this.overflowBackend_id = overflowBackendId;
        // Passing a null id still marks overflow but leaves the info unregistered.
        this.overflowBackendRegistered = overflowBackendId != null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ExitCallInfo))
        {
            return false;
        }
        ExitCallInfo that = (ExitCallInfo) o;
        // Map equality ignores entry order. Display name, optional properties and overflow state
        // are left out, so infos differing only there are equal.
        return exitPointType == that.exitPointType
                && eq(exitPointSubtype, that.exitPointSubtype)
                && identifyingProperties.equals(that.identifyingProperties);
    }

    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        // Uses exactly the fields compared in equals, so equal infos hash alike.
        int h = exitPointType == null ? 0 : exitPointType.hashCode();
        h = 31 * h + (exitPointSubtype == null ? 0 : exitPointSubtype.hashCode());
        return 31 * h + identifyingProperties.hashCode();
    }

    @Override
    public String toString()
    {
        return "ExitCallInfo{type=" + exitPointType + ", subtype=" + exitPointSubtype + ", identifyingProperties="
                + identifyingProperties + ", displayName=" + getDisplayName() + "}";
    }
}
