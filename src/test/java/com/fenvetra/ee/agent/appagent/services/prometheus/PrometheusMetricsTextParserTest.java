package com.fenvetra.ee.agent.appagent.services.prometheus;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class PrometheusMetricsTextParserTest {

    private final PrometheusMetricsTextParser parser = new PrometheusMetricsTextParser(new FNV_1a_32());

    @Test
    public void readsSamplesDropsConfiguredLabelsAndMetrics() {
        String text = "# HELP http_requests_total Requests\n"
                + "# TYPE http_requests_total counter\n"
                + "http_requests_total{method=\"post\",code=\"200\",pod=\"a,b\"} 1027 1395066363000\n"
                + "http_requests_total{method=\"get\",code=\"200\",pod=\"x\"} 3\n"
                + "jvm_threads 42\n"
                + "process_cpu_seconds_total 12.5\n"
                + "broken_line\n";
        Map<String, Set<String>> drop = new HashMap<String, Set<String>>();
        drop.put(PrometheusMetricsConfiguration.GLOBAL_LABEL_DROP, Collections.singleton("pod"));

        List<PrometheusMetricsTextParser.Sample> samples = parser.parse(text, drop, Pattern.compile("process_.*"));

        assertEquals(3, samples.size());
        PrometheusMetricsTextParser.Sample first = samples.get(0);
        assertEquals("http_requests_total", first.getName());
        assertEquals(2, first.getLabels().size());
        assertEquals("post", first.getLabels().get("method"));
        assertEquals(1027.0, first.getValue(), 0.0);
        assertNotEquals(first.getSeriesHash(), samples.get(1).getSeriesHash());
        assertEquals("jvm_threads", samples.get(2).getName());
        assertEquals("Custom Metrics|Prometheus|http_requests_total|code=200|method=post",
                PrometheusMetricsRequestTask.metricPath(first.getName(), first.getLabels()));
    }
}
