/*
 * Holds one GET request and one HTTP client aimed at a single service URI, and runs that request
 * once per call, turning the outcome into an APIResponse. The two-argument constructor stores the
 * property map and fixes the timeouts. It then asks the subclass for the URI through setTargetURI,
 * and only then builds the request and the client through createHttpClient, so both hooks run
 * during construction. Callers drive retries from outside by passing a rising attempt number to
 * executeHttpRequest. The call whose number equals maxAttempts closes the client.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class APIConnector {
    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.container.APIConnector");
    private static final String API_CONN_INIT ="HTTP client connection properties = { connectTimeout=%s , readTimeout=%s , maxRetryCount=%s} to API Service for fetching container-id";
    private CloseableHttpClient httpClient;
    private HttpRequestBase request;
    private int connectionTimeout;
    private int readTimeout;
    private final int maxAttempts;

    protected Map<String, String> APIProperties;
    protected URI targetUri;

    protected APIConnector(int retryCount){
        this.maxAttempts = retryCount;
    }

    protected APIConnector(Map<String, String> props, int retryCount) {
        this(retryCount);
        this.APIProperties = props;

        // Order matters here. The timeouts must be set before createRequestAndHttpClient reads
        // them, and setTargetURI must run first because nothing is built while targetUri is null.
        // Both hooks run before any subclass field initializers have run.
        initConnectorProperties();
        setTargetURI();
        createRequestAndHttpClient();
    }

    private void initConnectorProperties() {
        // Values are in milliseconds: 5000 ms to open the connection, and 60000 ms of allowed
        // silence between packets once connected.
        this.connectionTimeout = 5000;
        this.readTimeout = 60000;
    }

    private void createRequestAndHttpClient() {
        // With a null URI, both request and httpClient stay null, and checkAndInitRequirements in
        // the fetch service treats that as failure.
        if (targetUri != null) {
            request = new HttpGet(targetUri);
            request.setConfig(RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(readTimeout)
                .build());

            httpClient = createHttpClient();
        }
    }

    public void setRequest(HttpRequestBase request) {
        this.request = request;
    }

    public CloseableHttpClient getHttpClient(){
        return this.httpClient;
    }

    public void setHttpClient(CloseableHttpClient client){
        this.httpClient = client;
    }

    public URI getTargetUri() {
        return targetUri;
    }

    public void setTargetUri(URI targetUri){
        this.targetUri = targetUri;
    }

    /**
     * Tries three keys in turn and returns the first non-null value. For example, a map holding
     * only HOSTNAME=web-1 yields web-1, and a map with none of the keys yields null.
     */
    public String getPodName() {
        String podName = APIProperties.get("APPDYNAMICS_POD_NAME");
        if (podName == null) {
            podName = APIProperties.get("appdynamics.pod.name");
            if (podName == null)
                podName = APIProperties.get("HOSTNAME");
        }
        return podName;
    }

    public String getPodNamespace() {
        String namespace = APIProperties.get("APPDYNAMICS_POD_NAMESPACE");
        if (namespace == null) {
            namespace = APIProperties.get("appdynamics.pod.namespace");
            if (namespace == null)
                namespace = APIProperties.get("namespace");
        }
        return namespace;
    }

    /**
     * Never returns null. On success responseCode and responseBody are set. On failure exception
     * is set and responseCode stays 0, so callers must inspect all three fields.
     */
    public ContainerInfoFetchService.APIResponse executeHttpRequest(int currentAttempt) {
        ContainerInfoFetchService.APIResponse responseObject = new ContainerInfoFetchService.APIResponse();

        if(currentAttempt == 1) {
            String logMessage = String.format(API_CONN_INIT, connectionTimeout, readTimeout ,maxAttempts);
            Console.out().println(logMessage);
            logger.info(logMessage);
        }
        logger.info("Executing request (attempt: " + currentAttempt + "/" + maxAttempts + ") " + targetUri);
        CloseableHttpResponse response = null;

        try {
            try {
                HttpHost httpHost = new HttpHost(this.targetUri.getHost(), this.targetUri.getPort(), this.targetUri.getScheme());
                response = httpClient.execute(httpHost, request);

                int code = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                String responseString = EntityUtils.toString(entity, "UTF-8");
                logger.info("Response code: " + code);
                logger.info("Response from Api: " + responseString);
                responseObject.responseCode = code;
                responseObject.responseBody = responseString;
            } catch (IOException | ParseException e) {
                responseObject.exception = e;
                logger.error(e.getMessage(), e);
            } finally {
                if (response != null) {
                    response.close();
                }
                // The client is closed on the last attempt whether it succeeded or not, so it
                // cannot serve any call after attempt maxAttempts.
                if(currentAttempt == this.maxAttempts){
                    closeHttpClient();
                }
            }
        } catch (Exception e) {
            // Reached for anything that escapes the inner block, such as an IOException from
            // response.close or a runtime exception, so the caller still gets a response object.
            responseObject.exception = e;
            logger.error(e.getMessage(), e);
        }
        return responseObject;
    }

    private void closeHttpClient() {
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.error("Error occurred while closing http client.", e);
        }
    }

    protected abstract void setTargetURI();

    protected abstract CloseableHttpClient createHttpClient();
}
