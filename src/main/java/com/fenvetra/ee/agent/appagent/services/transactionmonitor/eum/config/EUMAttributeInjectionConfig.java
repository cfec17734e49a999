package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The template frameworks (upper-case names such as "VELOCITY", "GRAILS") whose models get the
 * browser agent's data as an attribute.
 */
public class EUMAttributeInjectionConfig
{
    /**
     * Replaced as a whole and volatile, so a reader sees either the old set or the new one, never
     * one being filled.
     */
    private volatile Set<String> enabled = Collections.emptySet();

    /**
     * Blank and null names are dropped, and the rest are trimmed and upper-cased. A null set
     * enables nothing.
     */
    public void parse(Set<String> frameworkNames)
    {
        Set<String> names = new HashSet<String>();
        if (frameworkNames != null)
        {
            for (String name : frameworkNames)
            {
                if (name != null && name.trim().length() > 0)
                {
                    names.add(name.trim().toUpperCase(java.util.Locale.ENGLISH));
                }
            }
        }
        enabled = names;
    }

    public boolean isEnabled(String frameworkName)
    {
        // The name looked up is upper-cased but not trimmed.
        return frameworkName != null && enabled.contains(frameworkName.toUpperCase(java.util.Locale.ENGLISH));
    }

    @Override
    public String toString()
    {
        return "EUMAttributeInjectionConfig" + enabled;
    }
}
