package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * The Jolt rule: the remote service's message building (bea.jolt.JoltRemoteService), whose
 * returned outgoing message carries the correlation header, is a Jolt exit call. Applied only
 * while the generic "Jolt" exit type is registered, since the interceptor resolves its backend
 * through it.
 */
public class JoltRuleApplier {

    static final String JOLT_REMOTE_SERVICE = "bea.jolt.JoltRemoteService";
    static final String JOLT_NAME = "Jolt";

    private final IADLogger logger;
    private final BCIRuleApplier ruleApplier;

    public JoltRuleApplier(IADLogger logger, IBCIEngineService bciEngine) {
        this.logger = logger;
        this.ruleApplier = new BCIRuleApplier(logger, bciEngine);
    }

    public void apply() {
        if (TransactionMonitoringService.getGenericExitPointDelegates().get(JOLT_NAME) == null) {
            logger.debug("Jolt exit type is not registered; Jolt rules are not applied");
            return;
        }
        // The interceptor class is bound before the rule that calls it is applied.
        InterceptorClassRegistryBoot.bindClass(JoltExitInterceptor.class.getName(), JoltExitInterceptor.class);
        try {
            // The rule is applied as one set between start and finish. A failed retransform is
            // reported through sendError, so apply() does not throw it.
            ruleApplier.startApplyingNewSet();
            ruleApplier.applyInterceptor(new TransformationRule(
                    new MatchClassNameFilter(JOLT_REMOTE_SERVICE, new String[]{"getOutMsg", "newOutMsg"}), JoltExitInterceptor.class));
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".apply()");
        }
    }
}
