package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the application diagnostic data objects sent to the controller for registration.
 */
public final class ADDs
{
    private ADDs()
    {
    }

    public static ApplicationDiagnosticData createAppDiagnosticData(String key, String name, String summary,
                                                                    ApplicationDiagnosticDataType type)
    {
        // Same as the full overload without meta info.
        return createAppDiagnosticData(key, name, summary, type, null);
    }

    /**
     * An ADD with the given key (cut to the maximum key length), name, summary, type and meta
     * info.
     */
    public static ApplicationDiagnosticData createAppDiagnosticData(String key, String name, String summary,
                                                                    ApplicationDiagnosticDataType type, Map<String, String> metaInfo)
    {
        ApplicationDiagnosticData add = new ApplicationDiagnosticData();
        // Longer keys keep their first MAX_KEY_LENGTH characters, e.g. a key one character over
        // the limit loses its last character; a null key passes through.
        String k = key != null && key.length() > ApplicationDiagnosticData.MAX_KEY_LENGTH
                ? key.substring(0, ApplicationDiagnosticData.MAX_KEY_LENGTH) : key;
        add.setKey(k);
        add.setName(name);
        add.setSummary(summary);
        add.setDiagnosticType(type);
        // Null or empty meta info leaves the ADD's meta info unset.
        if (metaInfo != null && !metaInfo.isEmpty())
        {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> e : metaInfo.entrySet())
            {
                // Pairs follow the map's iteration order.
                pairs.add(new NameValuePair(e.getKey(), e.getValue()));
            }
            add.setMetaInfo(pairs.toArray(new NameValuePair[0]));
        }
        return add;
    }
}
