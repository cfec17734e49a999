/*
 * Builds AsyncJerseyClientExitEndInterceptor instances for dependency injection, using Dagger's
 * Factory and MembersInjector types. It holds one Provider for each constructor argument plus a
 * members injector, and create wraps them in a new factory. Each get() call pulls a fresh value
 * from every provider, constructs a new interceptor and then runs member injection on it. Nothing
 * is cached here, so any single-instance scoping has to come from outside this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncJerseyClientExitEndInterceptor_Factory implements
    Factory<AsyncJerseyClientExitEndInterceptor> {
  private final MembersInjector<AsyncJerseyClientExitEndInterceptor> asyncJerseyClientExitEndInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
  private final Provider<JerseyClientReflector> jerseyClientReflectorProvider;

  public AsyncJerseyClientExitEndInterceptor_Factory(
      MembersInjector<AsyncJerseyClientExitEndInterceptor>
          asyncJerseyClientExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<JerseyClientReflector> jerseyClientReflectorProvider) {
    // These null checks run only when the JVM has assertions enabled. Otherwise a null argument is
    // stored as is, and the members injector or provider fails later with a NullPointerException
    // inside get().
    assert asyncJerseyClientExitEndInterceptorMembersInjector != null;
    this.asyncJerseyClientExitEndInterceptorMembersInjector =
        asyncJerseyClientExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert jerseyClientReflectorProvider != null;
    this.jerseyClientReflectorProvider = jerseyClientReflectorProvider;
  }

  @Override
  public AsyncJerseyClientExitEndInterceptor get() {
    // The order matters: the constructor runs first with the five provider values in its own
    // parameter order, and member injection is applied to the finished object, which is then
    // returned.
    return MembersInjectors.injectMembers(
        asyncJerseyClientExitEndInterceptorMembersInjector,
        new AsyncJerseyClientExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get(),
            jerseyClientReflectorProvider.get()));
  }

  /**
   * A static entry point that only forwards its arguments to the constructor; it adds no checks of
   * its own beyond the constructor's assertions.
   */
  public static Factory<AsyncJerseyClientExitEndInterceptor> create(
      MembersInjector<AsyncJerseyClientExitEndInterceptor>
          asyncJerseyClientExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<JerseyClientReflector> jerseyClientReflectorProvider) {
    return new AsyncJerseyClientExitEndInterceptor_Factory(
        asyncJerseyClientExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        sensitiveDataScrubberProvider,
        jerseyClientReflectorProvider);
  }
}
