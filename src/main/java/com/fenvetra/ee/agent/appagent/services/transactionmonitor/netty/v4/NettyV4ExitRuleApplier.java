package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Applies the Netty 4 HTTP client rules (NettyV4ExitRules) and binds the interceptors they reference.
 */
@Singleton
public class NettyV4ExitRuleApplier implements IRuleApplier {

    /**
     * This logger name lacks the "netty.v4" segment the other Netty 4 classes use, so settings on
     * "com.fenvetra.tm.netty.v4" do not reach it.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.NettyV4ExitRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    @Inject
    public NettyV4ExitRuleApplier(IBCIEngineService bciEngineService, NettyV4Utils nettyV4Utils) {
        // The rules are built once, and apply and unapply share them.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, new NettyV4ExitRules(nettyV4Utils).getRuleSet());
    }

    /**
     * The interceptors come from the injector, so each rule finds its interceptor's instance
     * bound when the engine calls it.
     */
    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With no injector, nothing is bound and nothing here retries.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ExitMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ExitProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ExitConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ConnectFailedExitConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ResolverFailedExitConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ExitHttpErrorCodeInterceptor());
            // The Micronaut producer and consumer interceptors are bound here, together with the
            // Netty 4 client ones.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautExitProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautExitConsumerInterceptor());
        }
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    /**
     * Same as apply, under the name the servlet rule applier calls.
     */
    public void applyRules() {
        apply();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
