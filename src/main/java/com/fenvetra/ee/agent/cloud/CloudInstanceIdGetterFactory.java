/*
 * Builds a CloudInstanceIdGetter from the agent's system properties. It creates one HTTP client
 * with a 3000 ms timeout and logs whether each of the three cloud lookups is enabled. Each enabled
 * resolver is registered under its attribute name, and all of them share that client. The getter
 * receives the same client and closes it after its lookup, so these resolvers are not reusable
 * afterwards.
 */
package com.fenvetra.ee.agent.cloud;

import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.HashMap;
import java.util.Map;

public class CloudInstanceIdGetterFactory {

    /**
     * Used as the connect, connection-request and socket timeout, so each request phase waits at
     * most 3000 ms, under the getter's 3200 ms deadline.
     */
    static final int CLIENT_TIME_OUT_IN_MILLIS = 3000;

    public CloudInstanceIdGetter getInstance(IADLogger logger, AgentSystemProperties agentSystemProperties, IAgentScheduledExecutorService agentExecutorService) {
        HttpInstanceIdClient httpInstanceIdClient = HttpInstanceIdClient.HttpInstanceIdClientBuilder.aHttpInstanceIdClient()
            .withTimeoutMills(CLIENT_TIME_OUT_IN_MILLIS)
            .build();
        boolean awsInstanceIdEnabled = agentSystemProperties.isAwsInstanceIdEnabled();
        logger.info("Agent AWS instance-id retrieval enabled: " + awsInstanceIdEnabled);
        boolean azureInstanceIdEnabled = agentSystemProperties.isAzureInstanceIdEnabled();
        logger.info("Agent Azure instance-id retrieval enabled:" + azureInstanceIdEnabled);
        boolean gcpInstanceIdEnabled = agentSystemProperties.isGCPInstanceIdEnabled();
        logger.info("Agent GCP instance-id retrieval enabled:" + gcpInstanceIdEnabled);

        // With nothing enabled the map stays empty, and the getter returns an empty result without
        // scheduling any task.
        Map<String, InstanceIdResolver> resolverMap = new HashMap<String, InstanceIdResolver>();
        if (awsInstanceIdEnabled) {
            AwsInstanceIdResolver awsInstanceIdResolver = new AwsInstanceIdResolver(httpInstanceIdClient);
            resolverMap.put(awsInstanceIdResolver.getAttributeName(), awsInstanceIdResolver);
        }

        if (azureInstanceIdEnabled) {
            AzureInstanceIdResolver azureInstanceIdResolver = new AzureInstanceIdResolver(httpInstanceIdClient);
            resolverMap.put(azureInstanceIdResolver.getAttributeName(), azureInstanceIdResolver);
        }

        if (gcpInstanceIdEnabled) {
            GcpInstanceIdResolver gcpInstanceIdResolver = new GcpInstanceIdResolver(httpInstanceIdClient);
            resolverMap.put(gcpInstanceIdResolver.getAttributeName(), gcpInstanceIdResolver);
        }
        return new CloudInstanceIdGetter(resolverMap, agentExecutorService, httpInstanceIdClient);
    }
}
