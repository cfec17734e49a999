/*
 * Supplies the OpenTelemetry autoconfigure SDK with a Resource describing this telemetry source.
 * It carries a fixed SDK name, language and version, plus a container.id attribute when the
 * container ID extractor yields a usable value. The fixed attributes are built in createResource,
 * and the optional one comes from getAdditionalAttributes.
 */
package com.appdynamics.opentelemetry.resource;

import com.fenvetra.ee.agent.util.container.ContainerIdExtractor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.ResourceProvider;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.semconv.TelemetryAttributes;
import io.opentelemetry.semconv.incubating.ContainerIncubatingAttributes;

public class TelemetryResourceProvider implements ResourceProvider {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.TelemetryResourceProvider");

    private static final String EQUALS = "=";

    @Override
    public Resource createResource(ConfigProperties config) {
        // putAll runs after the three fixed keys, so an additional attribute with the same key
        // would replace one of them; today the only additional key is container.id.
        return Resource.create(
                Attributes.builder()
                        .put(TelemetryAttributes.TELEMETRY_SDK_NAME, "appdynamics")
                        .put(TelemetryAttributes.TELEMETRY_SDK_LANGUAGE, "java")
                        .put(TelemetryAttributes.TELEMETRY_SDK_VERSION, "1.0.0")
                        .putAll(getAdditionalAttributes())
                        .build()
        );
    }

    /**
     * Returns an empty Attributes set when no container ID qualifies, so putAll above then adds
     * nothing.
     */
    private Attributes getAdditionalAttributes() {
        AttributesBuilder attributes = Attributes.builder();

        String containerId = ContainerIdExtractor.getInstance().getContainerID();
        // Both checks must pass: an empty ID, or one equal to the all-zero string, is left out of
        // the resource.
        if (StringOperations.isNotEmpty(containerId)) {
            if (!"000000000000000000000000000000000000000000000000000000000000000".equals(containerId)) {
                attributes.put(ContainerIncubatingAttributes.CONTAINER_ID, containerId);
            }
        }
        return attributes.build();
    }
}
