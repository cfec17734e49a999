package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * The Infinispan rules: the remote cache's operations (exit) and the notifier's listener
 * invocation (entry). Each interceptor checks its own switch in InfinispanConfiguration on every
 * call.
 */
public class InfinispanRuleApplier {

    static final String REMOTE_CACHE = "org.infinispan.client.hotrod.impl.RemoteCacheImpl";
    /**
     * Only these method names on RemoteCacheImpl get the exit rule; a cache operation not listed
     * here makes no exit call.
     */
    static final String[] REMOTE_CACHE_OPERATIONS = {"get", "put", "remove", "replace", "putIfAbsent", "containsKey",
            "getAsync", "putAsync", "removeAsync", "getAll", "putAll"};
    static final String LISTENER_INVOCATION = "org.infinispan.notifications.impl.AbstractListenerImpl$ListenerInvocationImpl";

    private final BCIRuleApplier ruleApplier;

    public InfinispanRuleApplier(IADLogger logger, IBCIEngineService bciEngine) {
        this.ruleApplier = new BCIRuleApplier(logger, bciEngine);
    }

    /**
     * Binds the injector's singletons, which read InfinispanConfiguration, as the instances behind
     * the rules' interceptor classes. If no injector exists yet, nothing is bound.
     */
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.infinispanEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.infinispanExitInterceptor());
        }
    }

    public void applyRules(IADLogger logger) {
        try {
            // Both rules are applied as one new set between startApplyingNewSet and
            // finishApplyingNewSet.
            ruleApplier.startApplyingNewSet();
            ruleApplier.applyInterceptor(new TransformationRule(
                    new MatchClassNameFilter(REMOTE_CACHE, REMOTE_CACHE_OPERATIONS), InfinispanExitInterceptor.class));
            ruleApplier.applyInterceptor(new TransformationRule(
                    new MatchClassNameFilter(LISTENER_INVOCATION, new String[]{"invoke"}), InfinispanEntryInterceptor.class));
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }
}
