/*
 * Fetches the GCP instance id with a single GET to the metadata server through the shared
 * HttpInstanceIdClient, sending a fixed flavor header. A network failure or non-200 reply surfaces
 * as IOException and becomes a null id. The outcome is logged at info level either way.
 */
package com.fenvetra.ee.agent.cloud;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class GcpInstanceIdResolver implements InstanceIdResolver {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.GcpInstanceIdResolver");

    /**
     * Map key and result label for this resolver; it must differ from the AWS and Azure names or
     * the factory's map would keep only one.
     */
    public static final String ATTRIBUTE_NAME = "appdynamicsGcpInstanceId";

    @VisibleForTesting
    static final Header[] HTTP_HEADER = new BasicHeader[]{
        new BasicHeader("Metadata-Flavor", "Google")
    };

    @VisibleForTesting
    static final String INSTANCE_ID_URL = "http://metadata.google.internal/computeMetadata/v1/instance/id";

    private final HttpInstanceIdClient httpInstanceIdClient;

    GcpInstanceIdResolver(HttpInstanceIdClient httpInstanceIdClient) {
        this.httpInstanceIdClient = httpInstanceIdClient;
    }

    @Override
    public String getAttributeName() {
        return ATTRIBUTE_NAME;
    }

    @Override
    public String getInstanceId() {
        String gcpInstanceId;
        try {
            // The body of a 200 reply is returned whole, so an empty body yields an empty string,
            // which the getter still counts as a found id.
            gcpInstanceId = httpInstanceIdClient.getInstanceId(INSTANCE_ID_URL, logger,HTTP_HEADER);
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to obtain GCP instance id.", e);
            }
            gcpInstanceId = null;
        }

        String msg = gcpInstanceId != null ?
            "Agent GCP instance-id: " + gcpInstanceId :
            "Unable to obtain GCP instance id; consider disabling appdynamics.gcp.instance.enabled";
        logger.info(msg);
        return gcpInstanceId;
    }
}
