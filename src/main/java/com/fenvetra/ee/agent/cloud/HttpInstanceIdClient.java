/*
 * Wraps one Apache HttpClient for the short metadata requests made by the cloud resolvers.
 * getToken sends a PUT and getInstanceId a GET; both return the response body as a string when the
 * status is 200 and turn any other status into an IOException. Each response is closed after use,
 * while close releases the client itself, after which no further request should be made. The
 * builder applies one timeout value to connecting, leasing a connection and reading.
 */
package com.fenvetra.ee.agent.cloud;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class HttpInstanceIdClient {

    private final CloseableHttpClient httpClient;

    HttpInstanceIdClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Starts from an empty string and swallows IOException, so a failed PUT returns an empty
     * string instead of throwing; a ParseException from reading the body still propagates.
     */
    public String getToken(String url, IADLogger logger, Header[] headers) {
        String token = "";

        try {
            token = httpPut(url, logger, headers);
            return token;
        } catch (IOException e) {
            logger.debug("Unable to obtain aws token: "+e.getMessage());
        }

        return token;
    }

    public String getInstanceId(String url, IADLogger logger, Header[] headers) throws IOException {
        String awsInstanceId = httpGet(url, logger, headers);
        return awsInstanceId;
    }

    /**
     * The status is checked before the body is read, and for a 200 reply the body is turned into a
     * string before the finally block closes the response.
     */
    private String httpPut(String url, IADLogger logger, Header[] headers) throws IOException {
        CloseableHttpResponse response = null;
        HttpPut httpPut = new HttpPut(url);
        httpPut.setHeaders(headers);

        try {
            response = httpClient.execute(httpPut);
            int code = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != code) {
                throw new IOException("Failed HTTP PUT with error code: " + code);
            }
            return EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            logger.debug("Unable to execute HTTP PUT: " + url, e);
            throw e;
        } catch (ParseException e) {
            logger.debug("Parse error when receiving a message during HTTP PUT: " + url, e);
            throw e;
        } finally {
            closeResponse(url, logger, response);
        }
    }

    private String httpGet(String url, IADLogger logger, Header[] headers) throws IOException {
        CloseableHttpResponse response = null;
        HttpGet httpGet = new HttpGet(url);
        // Null headers leave the request without extra headers.
        if (null != headers) {
            httpGet.setHeaders(headers);
        }

        try {
            response = httpClient.execute(httpGet);
            int code = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != code) {
                throw new IOException("Failed - HTTP GET  rror code : " + response.getStatusLine().getStatusCode());
            }

            return EntityUtils.toString(response.getEntity());

        } catch (MalformedURLException e) {
            logger.debug("Malformed url: " + url, e);
            throw e;
        } catch (IOException e) {
            logger.debug("Unable to execute HTTP PUT: " + url, e);
            throw e;
        } finally {
            closeResponse(url, logger, response);
        }
    }

    /**
     * Swallows any exception from closing, so a close failure cannot replace the body being
     * returned or the exception being thrown.
     */
    private void closeResponse(String url, IADLogger logger, CloseableHttpResponse response) {
        try {
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            logger.debug("Error closing connection: " + url, e);
        }
    }


    /**
     * Called by the getter after its lookup; an IOException is logged at warn and not rethrown.
     */
    public void close(IADLogger logger) {
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.warn("Failed to close http instance id client", e);
        }
    }

    public static final class HttpInstanceIdClientBuilder {
        private int timeoutInMilli;

        private HttpInstanceIdClientBuilder() {
        }

        static HttpInstanceIdClientBuilder aHttpInstanceIdClient() {
            return new HttpInstanceIdClientBuilder();
        }

        HttpInstanceIdClientBuilder withTimeoutMills(int timeoutMills) {
            this.timeoutInMilli = timeoutMills;
            return this;
        }

        /**
         * If withTimeoutMills was never called the value stays 0, which Apache HttpClient treats
         * as no timeout at all.
         */
        public HttpInstanceIdClient build() {
            RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(this.timeoutInMilli)
                .setConnectionRequestTimeout(this.timeoutInMilli)
                .setSocketTimeout(this.timeoutInMilli).build();

            return new HttpInstanceIdClient(
                HttpClientBuilder.create()
                    .setDefaultRequestConfig(requestConfig).build());
        }
    }
}
