package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether gRPC calls are monitored, from the enable-grpc-monitoring node property (on by
 * default). Turning it on or off applies or removes the gRPC rules; while it is off the
 * interceptors still bound return at once.
 */
@Singleton
@NodePropertyListener(id = "GrpcConfiguration")
public class GrpcConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcConfiguration");

    static final String ENABLE_GRPC_MONITORING = "enable-grpc-monitoring";

    private final GrpcRuleApplier grpcRuleApplier;
    /**
     * The flag starts true to match the property default, so a first setEnabled(true) applies no
     * rules. It is volatile because bound interceptors read it through isEnabled.
     */
    private volatile boolean enabled = true;

    @Inject
    public GrpcConfiguration(IConfigManager configManager, GrpcRuleApplier grpcRuleApplier) {
        this.grpcRuleApplier = grpcRuleApplier;
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_GRPC_MONITORING, defaultValue = "true", description = "Sets whether gRPC entry and exit calls are monitored")
    public void setEnabled(boolean enabled) {
        // Only a change toggles the rules, so a repeated value never applies or removes them
        // twice.
        if (this.enabled != enabled) {
            logger.info("gRPC monitoring " + (enabled ? "enabled" : "disabled"));
            this.enabled = enabled;
            // Without an applier, only the flag changes.
            if (grpcRuleApplier != null) {
                grpcRuleApplier.addOrRemoveRules(enabled);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
