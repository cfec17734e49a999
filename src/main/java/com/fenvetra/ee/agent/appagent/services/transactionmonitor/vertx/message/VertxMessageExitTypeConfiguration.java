/*
 * Decides once, lazily, whether message exits run in async mode, and caches the result in isAsync.
 * An explicit setting of "async" or "sync" wins. Any other value falls back to comparing the
 * controller version with VERTX_EVENTBUS_ASYNC_EXIT_MIN_VERSION. The field is not synchronized, so
 * concurrent first calls may each compute the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.AgentSystemUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxMessageExitTypeConfiguration {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message." + VertxMessageExitTypeConfiguration.class.getSimpleName());
    private final String vertxEventbusExitType;

    private final IConfigurationChannel iConfigurationChannel;
    /**
     * A null value means the result is not decided yet; the first isAsyncEnabled call fills it in.
     */
    private Boolean isAsync;

    @Inject
    public VertxMessageExitTypeConfiguration(IConfigManager configManager) {
        // The value comes from a system property or an environment variable. An unset value
        // becomes "", so the equals checks below never see null and fall through to the version
        // check.
        this.vertxEventbusExitType = StringOperations.defaultIfEmpty(AgentSystemUtil.getProperty("appdynamics.vertx.eventbus.exit.type",
                "APPDYNAMICS_VERTX_EVENTBUS_EXIT_TYPE",
                "appdynamics.vertx.eventbus.exit.type",
                logger), "");
        this.iConfigurationChannel = configManager.getIConfigChannel();
    }

    public boolean isAsyncEnabled() {
        if (isAsync != null) {
            return isAsync;
        }

        // The comparison is case-sensitive: "ASYNC" matches neither branch and falls to the
        // controller-version check.
        if (vertxEventbusExitType.equals("async")) {
            isAsync = true;
        } else if (vertxEventbusExitType.equals("sync")) {
            isAsync = false;
        } else if (iConfigurationChannel.getControllerVersion().isGreaterThanEquals(VertxMessageConstants.VERTX_EVENTBUS_ASYNC_EXIT_MIN_VERSION)) {
            isAsync = true;
        } else {
            isAsync = false;
        }

        return isAsync;
    }

}
