/*
 * Holds the node property that switches trace context propagation on or off, which defaults to
 * off. The constructor registers the instance with the config manager, so property changes reach
 * the annotated setter. Propagation is reported as effective only while the OpenTelemetry bridge
 * is inactive.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelBridge;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "TraceContextConfiguration")
public class TraceContextConfiguration {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.tracecontext.TraceContextPropagationConfiguration");

    private static final String TRACE_CONTEXT_PROPAGATION_ENABLED = "trace-context-propagation-enabled";

    private static final boolean DEFAULT_PROPAGATION_ENABLED = false;

    private final OtelBridge otelBridge;

    /**
     * Starts false, so propagation stays off until the config manager delivers a value.
     */
    private boolean propagationEnabled = DEFAULT_PROPAGATION_ENABLED;

    @Inject
    public TraceContextConfiguration(IConfigManager configManager, OtelBridge otelBridge) {
        this.otelBridge = otelBridge;

        // Registration is what lets the config manager call setPropagationEnabled when the
        // property changes.
        configManager.registerConfigPropertyChangeListener(this);
    }

    public boolean isPropagationEnabled() {
        // The bridge state is read on every call rather than stored. For example, a stored true
        // with an active bridge yields false.
        return propagationEnabled && !otelBridge.isActive();
    }

    @NodeProperty(
            key = TRACE_CONTEXT_PROPAGATION_ENABLED,
            description = "Enable or disable trace context propagation",
            defaultValue = "false")
    public void setPropagationEnabled(boolean propagationEnabled) {
        this.propagationEnabled = propagationEnabled;
        logger.info(TRACE_CONTEXT_PROPAGATION_ENABLED + " set to " + propagationEnabled);
    }

}
