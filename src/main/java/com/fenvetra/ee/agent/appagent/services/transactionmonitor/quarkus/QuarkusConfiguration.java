/*
 * Holds the node property that switches discovery of Quarkus scheduled methods on or off, and
 * tells the QuarkusRuleApplier when the value actually changes. The constructor registers the
 * instance for property change callbacks. The applier links itself in through
 * setQuarkusRuleApplier from its own constructor, and that link must exist before the property
 * changes to a new value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "QuarkusConfiguration")
public class QuarkusConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.quarkus.QuarkusConfiguration");

    private static final String QUARKUS_SCHEDULED_BT_DISCOVERY_ENABLED = "quarkus-scheduled-annotation-discovery";

    /**
     * Starts false to match the property default, so a first callback with false changes nothing.
     */
    private boolean scheduledAnnotationDiscovery = false;

    private QuarkusRuleApplier quarkusRuleApplier;

    @Inject
    public QuarkusConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    void setQuarkusRuleApplier(QuarkusRuleApplier quarkusRuleApplier) {
        this.quarkusRuleApplier = quarkusRuleApplier;
    }

    @NodeProperty(key = QUARKUS_SCHEDULED_BT_DISCOVERY_ENABLED, defaultValue="false",
            description = "Sets whether auto discovering the quarkus scheduled annotation")
    public void quarkusScheduledAnnotationEnabledChanged(boolean enabled) {
        logger.info("Setting " + QUARKUS_SCHEDULED_BT_DISCOVERY_ENABLED + " to " + enabled);
        // Only a real change reruns the rules: false then true applies them, while a repeated true
        // only logs.
        if (scheduledAnnotationDiscovery != enabled) {
            scheduledAnnotationDiscovery = enabled;
            quarkusRuleApplier.rulesChanged();
        }
    }

    public boolean isScheduledAnnotationDiscovery() {
        return scheduledAnnotationDiscovery;
    }
}
