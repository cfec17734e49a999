/*
 * Builds the request address and HTTP client used to ask a container-info service for this
 * container's details. setTargetURI assembles the address from the service location and the pod,
 * container and namespace values. createHttpClient supplies a client that sends JSON Accept and
 * Content-Type headers by default. Both override hooks of APIConnector, and the constructors only
 * pass the properties map and retry count through to it.
 */
package com.fenvetra.ee.agent.util.container.clusteragentapi;

import com.fenvetra.ee.agent.util.container.APIConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

public class ClusterAgentAPIConnector extends APIConnector {

    private static final String TARGET_FORMAT = "http://%s/containerid";
    private static final String POD_NAME_PARAM = "podname";
    private static final String CONTAINER_NAME_PARAM = "containername";
    private static final String NAMESPACE_PARAM = "namespace";
    private static final String VERSION_PARAM ="version";

    protected ClusterAgentAPIConnector(int retryCount) {
        super(retryCount);
    }

    public ClusterAgentAPIConnector(Map<String, String> props, int retryCount) {
        super(props, retryCount);
    }

    @Override
    protected void setTargetURI() {
        // Namespace and pod name are resolved through the base class; the container name is read
        // from the properties map, under APPDYNAMICS_CONTAINER_NAME or appdynamics.container.name.
        String namespace = getPodNamespace();
        String podName = getPodName();
        String baseUrl = String.format(TARGET_FORMAT, APIProperties.get("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE"));
        try {
            URIBuilder builder = new URIBuilder(baseUrl);
            // URIBuilder appends the four parameters as an encoded query in this order, for
            // example ?podname=p1&containername=c1&namespace=ns&version=v2, and the version is
            // always v2.
            URI uri = builder.addParameter(POD_NAME_PARAM, podName)
                    .addParameter(CONTAINER_NAME_PARAM, APIProperties.get("APPDYNAMICS_CONTAINER_NAME") != null
                            ? APIProperties.get("APPDYNAMICS_CONTAINER_NAME")
                            : APIProperties.get("appdynamics.container.name"))
                    .addParameter(NAMESPACE_PARAM, namespace)
                    .addParameter(VERSION_PARAM, "v2")
                    .build();
            this.targetUri = uri;
        } catch (URISyntaxException e) {
            // On a malformed address only the error is logged, and targetUri keeps whatever value
            // it had before.
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected CloseableHttpClient createHttpClient(){
        List<Header> headerList = new ArrayList<>();
        headerList.add(new BasicHeader(org.apache.http.HttpHeaders.ACCEPT, "application/json"));
        headerList.add(new BasicHeader(org.apache.http.HttpHeaders.CONTENT_TYPE, "application/json"));

        return HttpClients.custom().setDefaultHeaders(headerList).build();
    }
}
