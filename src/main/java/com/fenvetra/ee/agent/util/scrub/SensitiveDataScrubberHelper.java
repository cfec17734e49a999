package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.List;

/**
 * Scrubbing of JMX attribute definitions.
 */
public final class SensitiveDataScrubberHelper {

    private SensitiveDataScrubberHelper() {
    }

    /**
     * Masks the metric name of an MBean attribute whose (lower-cased) attribute name a data filter
     * for {@link SensitiveDataConfig.Type#JMX} matches, so the attribute's name is not reported.
     */
    public static void scrubJMXMBean(MBeanAttribute attribute, List<SensitiveDataConfig> filters, ILogger logger) {
        // Without an attribute name there is no key to match, so nothing is masked.
        if (attribute == null || attribute.getAttributeName() == null) {
            return;
        }
        // Matching is done on the lower-cased name, so filter conditions must be written in lower
        // case to match.
        String key = attribute.getAttributeName().toLowerCase();
        // Only the first matching JMX filter is applied, so list order decides which redaction
        // wins. The filters list must not be null.
        for (SensitiveDataConfig filter : filters) {
            if (!filter.getAppliesTo().contains(SensitiveDataConfig.Type.JMX) || !filter.getStringMatch().matchString(key)) {
                continue;
            }
            String name = attribute.getMetricName();
            if (name != null) {
                // Without a pattern the whole metric name becomes the mask. With one, only the
                // matched parts are replaced.
                attribute.setMetricName(filter.getRedactionPattern() == null ? SensitiveDataScrubber.SENSITIVE_PROPERTY_VALUE
                        : filter.getRedactionPattern().matcher(name).replaceAll(SensitiveDataScrubber.SENSITIVE_PROPERTY_VALUE));
            }
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Scrubbed JMX attribute " + attribute.getAttributeName());
            }
            return;
        }
    }
}
