/*
 * Holds the Prometheus metric settings that the config manager pushes in through the annotated
 * setters: an on/off switch, the endpoint URI, the report delay and interval, per-metric scaling
 * and renaming, labels to drop and a regex of metric names to drop. setEnabled drives the linked
 * PrometheusMetricsService, starting or stopping it on a change; the other setters only store
 * values for the getters. The two text settings are parsed into new maps that replace the old ones
 * whole. Every setting field is volatile, so a reader on another thread sees either the full old
 * value or the full new one. Bad input is logged: a bad scaling or label entry is skipped, a bad
 * URI keeps the old one, and a bad regex clears the filter.
 */
package com.fenvetra.ee.agent.appagent.services.prometheus;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "PrometheusMetricsConfiguration")
public class PrometheusMetricsConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.prometheus.PrometheusMetricsConfiguration");

    /**
     * Key under which parseDropLabel files entries that name no metric.
     */
    public static final String GLOBAL_LABEL_DROP = "*";

    private PrometheusMetricsService prometheusMetricsService;

    private volatile boolean enabled = false;
    /**
     * Same as the annotated default, so getUri has a value before any property arrives.
     */
    private volatile URI uri = URI.create("http://localhost:8080/q/metrics");
    private volatile int initialDelay = 60;
    private volatile int interval = 60;
    private volatile Map<String, ScalingConfig> metricsScaling = new HashMap<String, ScalingConfig>();
    private volatile Map<String, Set<String>> dropLabelConfigMap = new HashMap<String, Set<String>>();
    /**
     * Null until a regex compiles.
     */
    private volatile Pattern pattern = null;


    @Inject
    public PrometheusMetricsConfiguration(IConfigManager configManager) {
        // Passes this out before construction ends; property values then reach it through the
        // annotated setters.
        configManager.registerConfigPropertyChangeListener(this);
    }

    public void setPrometheusMetricsService(PrometheusMetricsService prometheusMetricsService) {
        this.prometheusMetricsService = prometheusMetricsService;
    }

    @NodeProperty(key = "enable-prometheus-metric", defaultValue = "false", description = "Sets whether prometheus support should be enabled or disabled")
    public void setEnabled(boolean enabled) {
        // Starts or stops the service only when the value actually changes, so repeated identical
        // updates do nothing. A value that comes before the service is set (from the conf file, at
        // registration) is only kept: the life cycle manager's start() reads it.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (prometheusMetricsService == null) {
                return;
            }
            if (this.enabled) {
                prometheusMetricsService.start();
                logger.info("prometheus metric service configuration enabled");
            } else {
                prometheusMetricsService.stop();
                logger.info("prometheus metric service configuration disabled");
            }
        }
    }

    @NodeProperty(key = "prometheus-metric-uri", defaultValue = "http://localhost:8080/q/metrics", description = "Sets the default prometheus endpoint.")
    public void setUri(String uri) {
        try {
            // On a parse error the catch only logs, so the previous URI stays in force.
            this.uri = new URI(uri);
            logger.info(String.format("read uri %s", this.uri));
        } catch (URISyntaxException e) {
            logger.error("failed to parse uri", e);
        }
    }

    @NodeProperty(key = "prometheus-metric-report-initial-delay", defaultValue = "60", description = "metric report initial delay")
    public void setInitialDelay(int initialDelay) {
        // No range check: zero or negative values are stored as given, here and in setInterval.
        this.initialDelay = initialDelay;
        logger.info(String.format("read initial delay %d", this.initialDelay));
    }

    @NodeProperty(key = "prometheus-metric-report-interval", defaultValue = "60", description = "metric report interval in seconds")
    public void setInterval(int interval) {
        this.interval = interval;
        logger.info(String.format("read interval %d", this.interval));
    }

    @NodeProperty(key = "prometheus-metric-scaling-metrics", description = "scale metrics to show float number, the scaled metric can also be renamed.")
    public void setMetricsScaling(String metricsScaling) {
        // The parsed map replaces the old one whole; a blank value gives an empty map, which drops
        // every earlier scaling rule.
        this.metricsScaling = parseMetricScaling(metricsScaling);
        logger.info(String.format("read metric scaling config\n%s", this.metricsScaling));
    }

    @NodeProperty(key = "prometheus-metric-drop-labels", description = "drop metric labels to reduce the total number of metrics.")
    public void setDropLabelConfigMap(String dropLabelConfigMap) {
        // Same whole replacement as scaling; a blank value clears every drop rule.
        this.dropLabelConfigMap = parseDropLabel(dropLabelConfigMap);
        logger.info(String.format("read drop label config\n%s", this.dropLabelConfigMap));
    }

    @NodeProperty(key = "prometheus-metric-drop-metrics", description = "a regex which if a metric name match, the metric will be dropped.")
    public void setMetricFilerRegex(String metricFilterRegex) {
        try {
            // An invalid regex resets pattern to null in the catch, discarding an earlier working
            // one.
            pattern = Pattern.compile(metricFilterRegex);
            logger.info("set metric filter regex to " + pattern.pattern());
        } catch (PatternSyntaxException e) {
            logger.error("failed to parse metric filter regex " + metricFilterRegex, e);
            pattern = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public URI getUri() {
        return uri;
    }

    public int getInitialDelay() {
        return initialDelay;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Returns the stored map itself; setters swap in a new map instead of editing it, and a blank
     * config gives an unmodifiable empty map.
     */
    public Map<String, ScalingConfig> getMetricsScaling() {
        return metricsScaling;
    }

    public Map<String, Set<String>> getDropLabelConfigMap() {
        return dropLabelConfigMap;
    }

    public Pattern getPattern() {
        return pattern;
    }

    // format: metric*scaling[>newName], comma separated
    private Map<String, ScalingConfig> parseMetricScaling(String metricLabelsExp) {
        if (StringOperations.isEmptyAfterTrim(metricLabelsExp)) {
            return Collections.emptyMap();
        }
        Map<String, ScalingConfig> scalingConfigMap = new HashMap<String, ScalingConfig>();
        for (String scalingConfig : metricLabelsExp.split(",")) {
            if (!StringOperations.isEmptyAfterTrim(scalingConfig)) {
                // The star is escaped because split takes a regex; "a*1*2" gives three parts and
                // is logged and skipped.
                String[] parts = scalingConfig.split("\\*");
                if (parts.length == 2) {
                    String metricName = parts[0];
                    String newMetricName = metricName;
                    String[] scalingAndNewName = parts[1].split(">");
                    double scaling;
                    try {
                        // A bad number, including the empty one in "a*>b", skips only that entry.
                        scaling = Double.parseDouble(scalingAndNewName[0]);
                    } catch (NumberFormatException e) {
                        logger.error(String.format("failed to parse metric scaling %s", scalingConfig), e);
                        continue;
                    }
                    // split drops trailing empty strings, so "a*2>" gives one element and keeps
                    // the name a.
                    if (scalingAndNewName.length > 1) {
                        newMetricName = scalingAndNewName[1];
                    }
                    // A repeated metric name overwrites the earlier entry.
                    scalingConfigMap.put(metricName, new ScalingConfig(scaling, newMetricName));
                } else {
                    logger.error(String.format("failed to parse metric scaling config %s", scalingConfig));
                }
            }
        }
        return scalingConfigMap;
    }

    // format: [metric#]label,label;... - entries without a metric apply to all metrics
    private Map<String, Set<String>> parseDropLabel(String dropLabelExp) {
        if (StringOperations.isEmptyAfterTrim(dropLabelExp)) {
            return Collections.emptyMap();
        }
        Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        for (String dropLabelConfig : dropLabelExp.split(";")) {
            if (!StringOperations.isEmptyAfterTrim(dropLabelConfig)) {
                String metricName;
                String labelsStr;
                // Because split drops trailing empties, "a#" yields just ["a"] and is read as a
                // global entry dropping label a. "#x" yields an empty metric name, and "a#b#c" has
                // three parts and is skipped.
                String[] metricNameAndLabel = dropLabelConfig.split("#");
                if (metricNameAndLabel.length == 2) {
                    metricName = metricNameAndLabel[0];
                    labelsStr = metricNameAndLabel[1];
                } else if (metricNameAndLabel.length == 1) {
                    metricName = GLOBAL_LABEL_DROP;
                    labelsStr = metricNameAndLabel[0];
                } else {
                    logger.error(String.format("invalid drop label config %s", dropLabelConfig));
                    continue;
                }
                // Labels are not trimmed, and "x,,y" adds an empty label between x and y.
                Set<String> labels = new HashSet<String>(Arrays.asList(labelsStr.split(",")));
                Set<String> existing = map.get(metricName);
                // Entries for the same metric, including several global ones, merge into one set
                // instead of replacing each other.
                if (existing != null) {
                    existing.addAll(labels);
                } else {
                    map.put(metricName, labels);
                }
            }
        }
        return map;
    }

    /**
     * Immutable pair of factor and output name; rename equals the metric's own name when no '>'
     * part was given.
     */
    public static class ScalingConfig {
        private final double scaling;
        private final String rename;

        public ScalingConfig(double scaling, String rename) {
            this.scaling = scaling;
            this.rename = rename;
        }

        public double getScaling() {
            return scaling;
        }

        public String getRename() {
            return rename;
        }

        @Override
        public String toString() {
            return "ScalingConfig{" +
                    "scaling=" + scaling +
                    ", rename='" + rename + '\'' +
                    '}';
        }
    }
}
