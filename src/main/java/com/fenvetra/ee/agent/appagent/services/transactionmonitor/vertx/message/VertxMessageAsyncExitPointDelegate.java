/*
 * Installs Vert.x event-bus async exit instrumentation when the exit point service starts, and
 * names the generic exit type and exit call class used for it. Nothing happens if no injector is
 * available or if the event-bus exit type configuration does not enable async mode. Otherwise it
 * binds interceptors and applies rules first through the general message rule applier and then
 * through the V4 one, binding before applying in each case. The start parameters are not used.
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

public class VertxMessageAsyncExitPointDelegate extends AGenericExitPointDelegate {

    private static final String NAME = "VertxMessageAsyncExitPointDelegate";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message." + NAME);

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean isConstructorMode) {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            VertxMessageExitTypeConfiguration vertxMessageExitTypeConfiguration = dagger.vertxMessageExitTypeConfiguration();
            boolean isAsync = vertxMessageExitTypeConfiguration.isAsyncEnabled();
            // With async disabled no rules are applied, so the async interceptor never sees
            // event-bus calls.
            if (!isAsync) return;
            logger.info("Applying Vertx-Message Async Rules");
            VertxMessageRuleApplier vertxMessageRuleApplier = dagger.vertxMessageRuleApplier();
            // Interceptors are bound before rules are applied, in each applier.
            vertxMessageRuleApplier.bindInterceptors();
            vertxMessageRuleApplier.applyRules();

            VertxV4MessageRuleApplier vertxV4MessageRuleApplier = dagger.vertxV4MessageRuleApplier();
            vertxV4MessageRuleApplier.bindInterceptors();
            vertxV4MessageRuleApplier.apply();
        }
    }

        @Override
        public String getGenericExitPointType () {
            // The same string the async interceptor uses as its exit point name and as the key for
            // finding this delegate's backend resolver.
            return "Vertx-Msg-Async";
        }

        @Override
        public Class getGenericExitCall () {
            // Exit calls of this generic type are VertxMessageCurrentExitCall instances.
            return VertxMessageCurrentExitCall.class;
        }

        @Override
        protected String getName () {
            return NAME;
        }
    }
