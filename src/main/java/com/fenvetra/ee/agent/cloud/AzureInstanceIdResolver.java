/*
 * Fetches the Azure VM id with a single GET to the metadata service through the shared
 * HttpInstanceIdClient, sending a fixed metadata header. Network failures and non-200 replies both
 * surface as IOException and become a null id. The result is logged at info level either way.
 */
package com.fenvetra.ee.agent.cloud;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AzureInstanceIdResolver implements InstanceIdResolver {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AzureInstanceIdResolver");

    public static final String ATTRIBUTE_NAME = "appdynamicsAzureVmId";

    @VisibleForTesting
    static final Header[] HTTP_HEADER = new BasicHeader[]{
        new BasicHeader("Metadata", "true")
    };

    /**
     * The query asks for format=text, so the response body is returned unparsed as the id.
     */
    @VisibleForTesting
    static final String INSTANCE_ID_URL = "http://169.254.169.254/metadata/instance/compute/vmId?api-version=2017-08-01&format=text";

    private final HttpInstanceIdClient httpInstanceIdClient;

    AzureInstanceIdResolver(HttpInstanceIdClient httpInstanceIdClient) {
        this.httpInstanceIdClient = httpInstanceIdClient;
    }

    @Override
    public String getAttributeName() {
        return ATTRIBUTE_NAME;
    }

    @Override
    public String getInstanceId() {
        String azureInstanceId;
        try {
            // There is no token step here; the body string of a 200 reply is the id, so an empty
            // body gives an empty string, not null.
            azureInstanceId = httpInstanceIdClient.getInstanceId(INSTANCE_ID_URL, logger,HTTP_HEADER);
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to obtain Azure instance id.", e);
            }
            azureInstanceId = null;
        }

        String msg = azureInstanceId != null ?
            "Agent Azure instance-id: " + azureInstanceId :
            "Unable to obtain Azure instance id; consider disabling appdynamics.azure.instance.enabled";
        logger.info(msg);
        return azureInstanceId;
    }
}
