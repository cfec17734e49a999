/*
 * Turns gRPC instrumentation on and off. The constructor wraps the gRPC rule set in a modifiable
 * rule-set applier. apply first binds seven entry and exit interceptor instances taken from the
 * dependency injector, then applies the rules and sets a flag. unapply removes the rules and
 * clears the flag but leaves the interceptors bound. addOrRemoveRules uses the flag so that asking
 * for the current state again does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.ModifiableRuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcRuleApplier implements IRuleApplier
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcRuleApplier");
	private final ModifiableRuleSetApplier ruleSetApplier;
	/**
	 * Tracks whether the rules are currently applied; volatile so a change made by one thread is
	 * seen by others.
	 */
	private volatile boolean rulesApplied;

	@Inject
	public GrpcRuleApplier(IBCIEngineService bciEngine) {
		ruleSetApplier = new ModifiableRuleSetApplier(logger, bciEngine, new GrpcRules().getRuleSet());
	}
	@Override
	public void bindInterceptors() {
		ServiceComponent dagger = LifeCycleManager.getInjector();
		// Without an injector no interceptors are bound, but apply still goes on to apply the
		// rules.
		if (dagger != null) {
			// ENTRY
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcEntryInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcAsyncEntryMarkerInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcAsyncEntryCompletionInterceptor());

			//EXIT
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcClientExitInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcAsyncExitStartInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcAsyncExitEndInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcSyncExitEndInterceptor());
		}
	}

	@Override
	public void apply() {
		bindInterceptors();
		ruleSetApplier.applyRules();
		rulesApplied = true;
	}

	@Override
	public void unapply() {
		// Only the rules are removed; interceptor bindings made by apply stay in place.
		ruleSetApplier.unapplyRules();
		rulesApplied = false;
	}

	/**
	 * For example, enabled=true when not applied calls apply; a second enabled=true changes
	 * nothing; enabled=false then calls unapply.
	 */
	public void addOrRemoveRules(boolean enabled) {
		if (!rulesApplied && enabled) {
			apply();
		} else if (rulesApplied && !enabled) {
			unapply();
		}
	}
}
