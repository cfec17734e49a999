/*
 * Holds one Apache HttpClient for Prometheus metric requests, with a 1000 ms limit on getting a
 * connection from the client's pool. The constructor builds the client at once. close clears the
 * field and then closes the old client, and getClient builds a replacement with the same settings
 * whenever the field is null.
 */
package com.fenvetra.ee.agent.appagent.services.prometheus;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

@Singleton
public class PrometheusMetricsClientProvider {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.prometheus.PrometheusMetricsClientProvider");
    private final PrometheusMetricsConfiguration prometheusMetricsConfiguration;

    private CloseableHttpClient client;

    @Inject
    public PrometheusMetricsClientProvider(PrometheusMetricsConfiguration prometheusMetricsConfiguration) {
        this.prometheusMetricsConfiguration = prometheusMetricsConfiguration;
        this.client = HttpClientBuilder.create().setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(1000).build()).build();
    }

    public CloseableHttpClient getClient() {
        if (client == null) {
            client = HttpClientBuilder.create().setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(1000).build()).build();
        }
        return client;
    }

    public void close() {
        CloseableHttpClient tmp = client;
        // Clearing the field first means a getClient after close returns a new client rather than
        // the closed one.
        client = null;
        try {
            tmp.close();
        } catch (IOException e) {
            // A close failure is only logged; the field stays null either way.
            logger.error("error closing prometheus metrics client", e);
        }
    }
}
