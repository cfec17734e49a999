package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * The generic "Mongo DB" exit type (named in GenericExitPointTypes): its calls are
 * MongoDBExitCalls, and starting it adds the agent's command listener to the clients the
 * application builds (the settings builders' build()), so every command is reported through the
 * command listener interceptors.
 */
public class MongoDBExitPointDelegate extends AGenericExitPointDelegate {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBExitPointDelegate");

    public static final String MONGO_DB = "Mongo DB";

    /**
     * One rule is made per builder class, and only their build() method is matched.
     */
    static final String[] SETTINGS_BUILDERS = {"com.mongodb.MongoClientSettings$Builder", "com.mongodb.MongoClientOptions$Builder"};

    @Override
    public String getGenericExitPointType() {
        return MONGO_DB;
    }

    @Override
    public Class getGenericExitCall() {
        return MongoDBExitCall.class;
    }

    @Override
    protected String getName() {
        return "MongoDBExitPointDelegate";
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean bciAllowed) {
        // The superclass starts first, so the generic exit type is set up even when the early
        // return below skips the listener rules.
        super.start(bciEngine, snapshotService, bciAllowed);
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // Without an injector or a BCI engine, no build() rule is applied.
        if (dagger == null || bciEngine == null) {
            return;
        }
        // The interceptor instance is bound before the rules are applied, so an instrumented
        // build() has an instance to call.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.mongoDBAddCommandListenerInterceptor());
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        for (String builder : SETTINGS_BUILDERS) {
            rules.add(new TransformationRule(new MatchClassNameFilter(builder, new String[]{"build"}),
                    MongoDBAddCommandListenerInterceptor.class));
        }
        logger.info("Applying MongoDB rules");
        // The rule set is named after this class.
        new RuleSetApplier(logger, bciEngine, new RuleSet(MongoDBExitPointDelegate.class.getName(), rules)).applyRules();
    }
}
