package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Applies the call graph properties of the snapshot service to the filtering configuration:
 * "callgraph-granularity-in-ms" (sampling interval), "show-packages" and "dont-show-packages"
 * (comma separated package prefixes).
 */
public class CallGraphConfigHandler implements IServicePropertyListener, IServiceConfigListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.CallGraphConfigHandler");

    private final CallGraphFilteringConfig config;

    public CallGraphConfigHandler(CallGraphFilteringConfig config, String samplingRateMSecs, String showPackages,
                                  String dontShowPackages)
    {
        this.config = config;
        // config is assigned first because apply writes to it. The initial values go through the
        // same path as later property changes, so the same empty and parse rules apply.
        apply("callgraph-granularity-in-ms", samplingRateMSecs);
        apply("show-packages", showPackages);
        apply("dont-show-packages", dontShowPackages);
    }

    static List<String> splitPackages(String value)
    {
        // An empty value gives an empty list, so the property clears its prefixes rather than
        // keeping the old ones.
        if (StringOperations.isEmpty(value))
        {
            return Collections.emptyList();
        }
        List<String> packages = new ArrayList<String>();
        // For example, " com.a, ,com.b " gives [com.a, com.b]. Blank tokens are dropped, while
        // duplicates and the token order are kept.
        for (String token : value.split(","))
        {
            String trimmed = token.trim();
            if (trimmed.length() > 0)
            {
                packages.add(trimmed);
            }
        }
        return packages;
    }

    private void apply(String propertyName, String value)
    {
        // Property names other than these three are ignored.
        if ("callgraph-granularity-in-ms".equals(propertyName))
        {
            // An empty granularity keeps the current interval. A value that does not parse falls
            // back to getSamplingIntervalMs(), and the setter ignores values of zero or below.
            if (!StringOperations.isEmpty(value))
            {
                config.setSamplingIntervalMs(StringOperations.safeParseInteger(value, config.getSamplingIntervalMs()));
            }
        }
        else if ("show-packages".equals(propertyName))
        {
            config.setIncludedPackages(splitPackages(value));
        }
        else if ("dont-show-packages".equals(propertyName))
        {
            config.setExcludedPackages(splitPackages(value));
        }
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // The property is logged before it is applied.
        logger.info("Setting call graph property [" + propertyName + "] to [" + newPropertyValue + "]");
        apply(propertyName, newPropertyValue);
    }

    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData)
    {
        // call graph settings arrive as service properties
    }

    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigurationRequest)
    {
    }
}
