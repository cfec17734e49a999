package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

/**
 * Base of the rule appliers of one web service framework: they bind their interceptors when
 * built and put their server and client rules in place when applyRules is called.
 */
public abstract class AWebserviceRuleApplier {

    protected final IBCIEngineService bciEngineService;

    public AWebserviceRuleApplier(IBCIEngineService bciEngineService) {
        this.bciEngineService = bciEngineService;
    }

    /**
     * Subclasses put both their server and client rules in place here, through bciEngineService.
     */
    public abstract void applyRules();

    /**
     * The logger of the framework's applier.
     */
    protected abstract IADLogger getLogger();
}
