package com.fenvetra.ee.agent.appagent.services.prometheus;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Scrapes the configured Prometheus endpoint once and reports each sample as an observation under
 * {@value #METRIC_PREFIX}, its labels in the metric path; configured scalings multiply (and may
 * rename) a metric first.
 */
public class PrometheusMetricsRequestTask implements IAgentRunnable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.prometheus.PrometheusMetricsRequestTask");

    public static final String METRIC_PREFIX = "Custom Metrics|Prometheus|";

    private final PrometheusMetricsClientProvider clientProvider;
    private final PrometheusMetricsTextParser parser;
    private final PrometheusMetricsConfiguration configuration;
    private final IMetricHandler metricHandler;

    @Inject
    public PrometheusMetricsRequestTask(PrometheusMetricsClientProvider clientProvider, PrometheusMetricsTextParser parser,
                                        PrometheusMetricsConfiguration configuration, IMetricHandler metricHandler) {
        this.clientProvider = clientProvider;
        this.parser = parser;
        this.configuration = configuration;
        this.metricHandler = metricHandler;
    }

    @Override
    public void run() {
        String body;
        try {
            HttpResponse response = clientProvider.getClient().execute(new HttpGet(configuration.getUri()));
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, so the entity is consumed even for a
            // non-200 answer. It is null when the response has no entity.
            body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
            // Only 200 counts as a scrape; any other status, 2xx included, reports nothing this
            // run.
            if (status != 200) {
                logger.warn("Prometheus endpoint " + configuration.getUri() + " answered " + status);
                return;
            }
        } catch (Exception e) {
            // Any failure, from connecting to reading, skips this run with a warning.
            logger.warn("Could not scrape " + configuration.getUri() + ": " + e);
            return;
        }
        report(parser.parse(body, configuration.getDropLabelConfigMap(), configuration.getPattern()));
    }

    /**
     * Reports the samples; a sample whose metric cannot be created is skipped.
     */
    void report(List<PrometheusMetricsTextParser.Sample> samples) {
        Map<String, PrometheusMetricsConfiguration.ScalingConfig> scalings = configuration.getMetricsScaling();
        for (PrometheusMetricsTextParser.Sample sample : samples) {
            String name = sample.getName();
            double value = sample.getValue();
            // Scalings are looked up by the sample's own name, and a rename applies after the
            // multiplication. Example: 0.25 with scaling 1000 reports 250.
            PrometheusMetricsConfiguration.ScalingConfig scaling = scalings == null ? null : scalings.get(name);
            if (scaling != null) {
                value *= scaling.getScaling();
                if (scaling.getRename() != null) {
                    name = scaling.getRename();
                }
            }
            String path = metricPath(name, sample.getLabels());
            try {
                metricHandler.getAggregatorFactory().safeGetAggregator(new AgentRawMetricIdentifier(path, MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER))
                        .report(Math.round(value));
            } catch (Exception e) {
                // A failing sample is logged at debug and skipped; the remaining samples are still
                // reported.
                logger.debug("Skipping Prometheus metric " + path + ": " + e.getMessage());
            }
        }
    }

    static String metricPath(String name, Map<String, String> labels) {
        // '|' separates path segments, so it becomes '_' in the name, label names and values.
        // Example: "a|b" with job=x gives "Custom Metrics|Prometheus|a_b|job=x". Labels follow the
        // map's iteration order.
        StringBuilder sb = new StringBuilder(METRIC_PREFIX).append(name.replace('|', '_'));
        for (Map.Entry<String, String> e : labels.entrySet()) {
            sb.append('|').append(e.getKey().replace('|', '_')).append('=').append(e.getValue().replace('|', '_'));
        }
        return sb.toString();
    }
}
