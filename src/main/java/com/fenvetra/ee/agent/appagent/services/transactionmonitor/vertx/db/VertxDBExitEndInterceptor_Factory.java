/*
 * Builds VertxDBExitEndInterceptor instances from injection providers. get() calls the args, ADD
 * info registry, registrar and scrubber providers in the constructor's parameter order. It then
 * builds the interceptor and passes it through the members injector before returning it. create is
 * a static shortcut to the constructor, with the same five arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Holds only providers and caches nothing, so every get() call builds a new interceptor and calls
 * each provider again.
 */
public final class VertxDBExitEndInterceptor_Factory implements Factory<VertxDBExitEndInterceptor> {
  private final MembersInjector<VertxDBExitEndInterceptor> vertxDBExitEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public VertxDBExitEndInterceptor_Factory(
      MembersInjector<VertxDBExitEndInterceptor> vertxDBExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These checks run only when the JVM has assertions enabled; otherwise a null provider
    // surfaces as a NullPointerException inside get().
    assert vertxDBExitEndInterceptorMembersInjector != null;
    this.vertxDBExitEndInterceptorMembersInjector = vertxDBExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public VertxDBExitEndInterceptor get() {
    // The members injector runs only after the constructor returns, so members it sets are not yet
    // available while the constructor runs.
    return MembersInjectors.injectMembers(
        vertxDBExitEndInterceptorMembersInjector,
        new VertxDBExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point with the same parameters as the constructor, returning the new factory
   * typed as Factory.
   */
  public static Factory<VertxDBExitEndInterceptor> create(
      MembersInjector<VertxDBExitEndInterceptor> vertxDBExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new VertxDBExitEndInterceptor_Factory(
        vertxDBExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        sensitiveDataScrubberProvider);
  }
}
