/*
 * Holds the on/off switch for Jakarta Bean Validation instrumentation as a node property. The
 * constructor registers the instance with IConfigManager as a property listener, and the
 * @NodeProperty setter setEnabled receives the jakarta-bean-validation-enabled value. A real
 * change flips the volatile flag and calls rulesChanged on the linked
 * JakartaBeanValidationRuleApplier. That applier reads the flag back through
 * isJakartaBeanValidationEnabled. The applier links itself through the package-private setter, so
 * the link must exist before the first change arrives.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jbv;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "JakartaBeanValidationConfiguration")
public class JakartaBeanValidationConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jbv.JakartaBeanValidationConfiguration");

    private static final String JAKARTA_BEAN_VALIDATION_ENABLED = "jakarta-bean-validation-enabled";
    static final boolean DEFAULT_JAKARTA_BEAN_VALIDATION_ENABLED = false;
    /**
     * The field is volatile so that a value written by setEnabled is visible to any thread reading
     * isJakartaBeanValidationEnabled.
     */
    private volatile boolean enabled = DEFAULT_JAKARTA_BEAN_VALIDATION_ENABLED;

    private JakartaBeanValidationRuleApplier jakartaBeanValidationRuleApplier;

    @Inject
    public JakartaBeanValidationConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    void setJakartaBeanValidationRuleApplier(JakartaBeanValidationRuleApplier jakartaBeanValidationRuleApplier) {
        this.jakartaBeanValidationRuleApplier = jakartaBeanValidationRuleApplier;
    }

    @NodeProperty(key = JAKARTA_BEAN_VALIDATION_ENABLED, description = "Enable or disable Jakarta Bean Validation instrumentation", defaultValue = "false")
    public void setEnabled(boolean enabled) {
        logger.info("Setting " + JAKARTA_BEAN_VALIDATION_ENABLED + " from " + this.enabled + " to " + enabled);
        // Only an actual change triggers rulesChanged. Repeating the current value, for example
        // false when the flag is already false, only logs.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            jakartaBeanValidationRuleApplier.rulesChanged();
        }
    }

    public boolean isJakartaBeanValidationEnabled() {
        return enabled;
    }
}
