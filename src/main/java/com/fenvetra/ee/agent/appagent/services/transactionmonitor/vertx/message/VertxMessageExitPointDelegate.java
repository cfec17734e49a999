/*
 * Generic exit-point delegate for the "Vertx-Msg" type. On start it installs the instrumentation
 * rules for message sending unless async exit mode is configured. Components come from the
 * injector held by LifeCycleManager, and nothing is applied while that injector is null. Both the
 * classic and the v4 rule appliers are used, and each one binds its interceptors before applying
 * its rules. getGenericExitCall names VertxMessageCurrentExitCall as the exit-call class for this
 * type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4.VertxV4MessageRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class VertxMessageExitPointDelegate extends AGenericExitPointDelegate {

    private static final String NAME = "VertxMessageExitPointDelegate";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message." + NAME);

    public VertxMessageExitPointDelegate() {
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean isConstructorMode) {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            VertxMessageExitTypeConfiguration vertxMessageExitTypeConfiguration = dagger.vertxMessageExitTypeConfiguration();

            // In async mode the method returns early, so neither rule set is applied by this
            // delegate.
            if (vertxMessageExitTypeConfiguration.isAsyncEnabled()) {
                return;
            }

            /** Applying rules for Vertx-Messages*/
            logger.info("Applying Vertx-Message Rules");
            VertxMessageRuleApplier vertxMessageRuleApplier = dagger.vertxMessageRuleApplier();
            // Binding comes before applying; the v4 applier below follows the same order, using
            // apply.
            vertxMessageRuleApplier.bindInterceptors();
            vertxMessageRuleApplier.applyRules();

            /** Applying rules for Vertx4 Messages*/
	    VertxV4MessageRuleApplier vertxV4MessageRuleApplier = dagger.vertxV4MessageRuleApplier();
            vertxV4MessageRuleApplier.bindInterceptors();
            vertxV4MessageRuleApplier.apply();
        }
    }

    @Override
    public String getGenericExitPointType() {
        // This is the same string that VertxMessageExitInterceptor looks up in its constructor and
        // returns as its exit-point name.
        return "Vertx-Msg";
    }

    @Override
    public Class getGenericExitCall() {
        return VertxMessageCurrentExitCall.class;
    }

    @Override
    protected String getName() {
        return NAME;
    }
}
