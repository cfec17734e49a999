/*
 * Looks up the machine's instance id from the AWS metadata service in two HTTP steps through the
 * shared HttpInstanceIdClient. getInstanceId first sends a PUT asking for a session token, with a
 * lifetime header. Only if a non-empty token comes back does it send a GET for the id, carrying
 * that token in a header. Any failure along the way yields null instead of an exception, and the
 * outcome is logged at info level either way.
 */
package com.fenvetra.ee.agent.cloud;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AwsInstanceIdResolver implements InstanceIdResolver {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AwsInstanceIdResolver");

    /**
     * Key under which the factory registers this resolver and the label on its result, so it must
     * differ from the other resolvers' names.
     */
    public static final String ATTRIBUTE_NAME = "appdynamicsAwsInstanceId";

    @VisibleForTesting
    public static final String INSTANCE_ID_URL = "http://169.254.169.254/latest/meta-data/instance-id";

    @VisibleForTesting
    public static final String INSTANCE_TOKEN_URL = "http://169.254.169.254/latest/api/token";

    @VisibleForTesting
    public static final String HEADER_TOKEN_TTL_SECONDS = "X-aws-ec2-metadata-token-ttl-seconds";

    @VisibleForTesting
    public static final String HEADER_AWS_METADATA_TOKEN = "X-aws-ec2-metadata-token";

    // 6 hours
    private static final String TOKEN_TTL_SECONDS = "21600";

    private final HttpInstanceIdClient httpInstanceIdClient;

    AwsInstanceIdResolver(HttpInstanceIdClient httpInstanceIdClient) {
        this.httpInstanceIdClient = httpInstanceIdClient;
    }

    @Override
    public String getAttributeName() {
        return ATTRIBUTE_NAME;
    }

    @Override
    public String getInstanceId() {
        String awsInstanceId;
        try {

            Header[] headers = constructHeaders(new String[]{HEADER_TOKEN_TTL_SECONDS}, new String[]{TOKEN_TTL_SECONDS});
            // getToken does not throw on a failed PUT; it returns an empty string, which the check
            // below treats like a missing token.
            String token = httpInstanceIdClient.getToken(INSTANCE_TOKEN_URL, logger, headers);

            // Token is invalid.
            if (token == null || token.length() == 0) {
                awsInstanceId = null;
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to obtain AWS instance id - invalid token");
                }
            } else {
                // The token header replaces the TTL header, so the GET carries only the token.
                headers = constructHeaders(new String[]{HEADER_AWS_METADATA_TOKEN}, new String[]{token});
                awsInstanceId = httpInstanceIdClient.getInstanceId(INSTANCE_ID_URL, logger, headers);
            }
        } catch (IOException e) {
            // Only the GET can throw IOException here, since getToken handles its own.
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to obtain AWS instance id.", e);
            }
            awsInstanceId = null;
        }

        String msg = awsInstanceId != null ?
                "Agent AWS instance-id: " + awsInstanceId :
                "Unable to obtain AWS instance id; consider disabling appdynamics.aws.instance.enabled";
        logger.info(msg);
        return awsInstanceId;
    }

    /**
     * Pairs keys and values by position; each call here passes one key and one value.
     */
    private Header[] constructHeaders(String[] headerKeys, String[] headerValues) {
        if (headerKeys.length != headerValues.length) {
            logger.warn("The number of keys and values of a http header being constructed do not match.");
        }

        Header[] httpHeaders = new Header[headerKeys.length];
        for (int i = 0; i < headerKeys.length; i++ ) {
            httpHeaders[i] = new BasicHeader(headerKeys[i], headerValues[i]);
        }

        return httpHeaders;
    }
}
