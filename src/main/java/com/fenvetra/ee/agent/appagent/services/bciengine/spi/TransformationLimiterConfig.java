package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The limit on how many methods of one class the engine rewrites to call interceptors; methods
 * past the limit are left as they are. The setting is static so the engine reads it without an
 * instance; creating this singleton only registers it for node property changes.
 */
@Singleton
@NodePropertyListener(id = "TransformationLimiterConfig")
public class TransformationLimiterConfig {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.TransformationLimiterConfig");

    private static final String MAX_METHODS_PER_CLASS = "max-intercepted-methods-per-class";
    private static final int MAX_METHODS_PER_CLASS_DEFAULT = 1000;
    private static volatile int maxMethodsPerClass = MAX_METHODS_PER_CLASS_DEFAULT;

    @Inject
    public TransformationLimiterConfig(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public static int getMaxMethodsPerClass() {
        return maxMethodsPerClass;
    }

    @NodeProperty(key = MAX_METHODS_PER_CLASS,
            description = "maximum number of methods of one class that call interceptors",
            defaultValue = "1000")
    public static void setMaxMethodsPerClass(int max) {
        // a limit below 1 would leave every class unchanged; it is not taken
        if (max < 1) {
            logger.info(MAX_METHODS_PER_CLASS + " must be at least 1, keeping " + maxMethodsPerClass);
            return;
        }
        if (maxMethodsPerClass != max) {
            logger.info("Setting " + MAX_METHODS_PER_CLASS + " to " + max);
            maxMethodsPerClass = max;
        }
    }
}
