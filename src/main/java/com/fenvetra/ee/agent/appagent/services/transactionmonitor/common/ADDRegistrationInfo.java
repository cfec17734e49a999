package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What an application diagnostic data (service endpoint, async task...) is registered with: its
 * unique key, name, summary and meta info properties. Equal when the unique keys are.
 */
public class ADDRegistrationInfo
{
    private final String uniqueKey;
    private final String name;
    private final String summary;
    private final Map<String, String> metaInfoProperties;

    public ADDRegistrationInfo(String uniqueKey, String name, String summary, Map<String, String> metaInfoProperties)
    {
        this.uniqueKey = uniqueKey;
        this.name = name;
        this.summary = summary;
        // A copy is taken, so later changes to the caller's map do not show; null becomes an empty
        // map and the result cannot be modified.
        this.metaInfoProperties = metaInfoProperties == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(metaInfoProperties));
    }

    public String getUniqueKey()
    {
        return uniqueKey;
    }

    public String getName()
    {
        return name;
    }

    public String getSummary()
    {
        return summary;
    }

    public Map<String, String> getMetaInfoProperties()
    {
        return metaInfoProperties;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only the unique key decides; name, summary and meta info are ignored. An info with a
        // null key equals no info.
        return o instanceof ADDRegistrationInfo && uniqueKey != null && uniqueKey.equals(((ADDRegistrationInfo) o).uniqueKey);
    }

    @Override
    public int hashCode()
    {
        // Matches equals: hash of the unique key, 0 for a null key.
        return uniqueKey == null ? 0 : uniqueKey.hashCode();
    }

    @Override
    public String toString()
    {
        return "ADDRegistrationInfo{" + uniqueKey + "}";
    }
}
