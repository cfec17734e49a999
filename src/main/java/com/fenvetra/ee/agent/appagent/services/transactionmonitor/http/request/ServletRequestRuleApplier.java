package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Request-level part of the servlet rules. The servlet rule applier creates it in its init (with the
 * service configuration and the configuration manager) and starts it once every servlet interceptor is
 * bound.
 *
 * The servlet request itself is read by reflection ({@link ServletRequest} over {@link RequestReflector}),
 * so this applier instruments no request class of its own: it keeps the configuration and the engine it was
 * started with, and only logs its start. No rule set of its own is known from the present code.
 */
public class ServletRequestRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ServletRequestRuleApplier");

    private IServiceConfig serviceConfig;
    private IConfigManager configManager;
    private IBCIEngineService bciEngine;
    private boolean started;

    public ServletRequestRuleApplier() {
    }

    /**
     * Not synchronized and not guarded, so a second init replaces both references even after
     * start.
     */
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        this.serviceConfig = serviceConfig;
        this.configManager = configManager;
    }

    /**
     * Called once, after the servlet interceptors are bound; a repeated start is ignored.
     */
    public synchronized void start(IBCIEngineService bciEngine) {
        // The check and the set below sit under the same lock, so two concurrent starts cannot
        // both proceed.
        if (started) {
            return;
        }
        // Only the first start's engine is kept.
        this.bciEngine = bciEngine;
        this.started = true;
        if (logger.isDebugEnabled()) {
            logger.debug("Servlet request rule applier started");
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * These getters return null until init has run; the engine stays null until start has run.
     */
    IServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    IConfigManager getConfigManager() {
        return configManager;
    }

    IBCIEngineService getBciEngine() {
        return bciEngine;
    }
}
