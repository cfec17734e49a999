package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskBTNamingConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTInProcessCorrelationConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTNamingConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The IBM BPM support driven by the servlet rule applier. No IBM BPM interceptor class is part of
 * this agent, so there is nothing to bind or to instrument; applyRules reports which of the IBM
 * BPM features are configured.
 */
@Singleton
public class IbmBpmRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ibmbpm.IbmBpmRuleApplier");

    /**
     * All four configurations are injected singletons, so the flags read here are the same ones
     * that node property changes update.
     */
    private final IbmBpmUserTaskBTNamingConfiguration userTaskNaming;
    private final IbmBpmSystemTaskBTNamingConfiguration systemTaskNaming;
    private final IbmBpmUserTaskBTInProcessCorrelationConfiguration userTaskCorrelation;
    private final IbmBpmDataCollectorConfiguration dataCollector;

    @Inject
    public IbmBpmRuleApplier(IbmBpmUserTaskBTNamingConfiguration userTaskNaming,
                             IbmBpmSystemTaskBTNamingConfiguration systemTaskNaming,
                             IbmBpmUserTaskBTInProcessCorrelationConfiguration userTaskCorrelation,
                             IbmBpmDataCollectorConfiguration dataCollector) {
        this.userTaskNaming = userTaskNaming;
        this.systemTaskNaming = systemTaskNaming;
        this.userTaskCorrelation = userTaskCorrelation;
        this.dataCollector = dataCollector;
    }

    public void bindInterceptors() {
        // Only logs at debug level. No interceptor is registered.
        logger.debug("No IBM BPM interceptors to bind");
    }

    public void applyRules() {
        // Each flag is read once, at call time. Later changes of the node properties take effect
        // in the configurations but are not logged again here.
        logger.info("IBM BPM: user task naming " + userTaskNaming.isEnabled() + ", system task naming "
                + systemTaskNaming.isEnabled() + ", user task in-process correlation " + userTaskCorrelation.isEnabled()
                + ", data collection " + dataCollector.isEnabled() + "; no IBM BPM rules to apply");
    }
}
