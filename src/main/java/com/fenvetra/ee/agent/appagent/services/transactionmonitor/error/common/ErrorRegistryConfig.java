package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Exceptions that are not reported as errors at all (not even as application errors), set through
 * the "ignore-exceptions-completely" property as a comma separated list of class names. Creating it
 * makes it the configuration ErrorObjectFactory consults.
 */
public class ErrorRegistryConfig implements IServicePropertyListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorRegistryConfig");

    public static final String IGNORE_EXCEPTIONS_COMPLETELY = "ignore-exceptions-completely";

    /**
     * Replaced as a whole and never changed after it is assigned, so readers see either the old or
     * the new set. Nothing is ignored until the property is set.
     */
    private volatile Set<String> ignoredClassNames = Collections.emptySet();

    public ErrorRegistryConfig(IConfigManager configManager)
    {
        if (configManager != null)
        {
            configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", IGNORE_EXCEPTIONS_COMPLETELY, this);
        }
        // Registered even without a config manager, so the factory consults this instance even
        // when the property can never change.
        ErrorObjectFactory.registerErrorRegistryConfig(this);
    }

    public boolean ignoreException(Throwable t)
    {
        // Read the field once so the emptiness check and the lookup use the same set, even if a
        // property change swaps it in between.
        Set<String> names = ignoredClassNames;
        // Only the class of t itself is looked up, not its superclasses or its causes.
        return t != null && !names.isEmpty() && names.contains(ReflectionUtilityCommon.getName(t.getClass()));
    }

    public void setIgnoredExceptions(String commaSeparatedNames)
    {
        // A fresh set is filled and then assigned, so readers never see it half built. For
        // example, " A, ,B " gives {A, B}, and null or "" clears the list.
        Set<String> names = new HashSet<String>();
        if (!StringOperations.isEmpty(commaSeparatedNames))
        {
            for (String name : commaSeparatedNames.split(","))
            {
                String trimmed = name.trim();
                if (trimmed.length() > 0)
                {
                    names.add(trimmed);
                }
            }
        }
        ignoredClassNames = names;
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        if (IGNORE_EXCEPTIONS_COMPLETELY.equals(propertyName))
        {
            logger.info("Setting " + IGNORE_EXCEPTIONS_COMPLETELY + " to [" + newPropertyValue + "]");
            setIgnoredExceptions(newPropertyValue);
        }
    }
}
