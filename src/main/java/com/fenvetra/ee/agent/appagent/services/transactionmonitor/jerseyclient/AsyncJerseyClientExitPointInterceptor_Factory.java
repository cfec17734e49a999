/*
 * Builds AsyncJerseyClientExitPointInterceptor instances for Dagger. get() takes one value from
 * each of the four providers and passes them to the constructor in the order registration-info
 * registry, registrar, scrubber, reflector. It then runs the members injector on the new object,
 * so member injection happens after construction. Each get call constructs a new interceptor;
 * create is only a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncJerseyClientExitPointInterceptor_Factory implements Factory<AsyncJerseyClientExitPointInterceptor> {
  private final MembersInjector<AsyncJerseyClientExitPointInterceptor> asyncJerseyClientExitPointInterceptorMembersInjector;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
  private final Provider<JerseyClientReflector> jerseyClientReflectorProvider;

  public AsyncJerseyClientExitPointInterceptor_Factory(MembersInjector<AsyncJerseyClientExitPointInterceptor> asyncJerseyClientExitPointInterceptorMembersInjector, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider, Provider<JerseyClientReflector> jerseyClientReflectorProvider) {  
    // These asserts run only when the JVM enables assertions; otherwise a null provider is stored
    // and fails later, inside get.
    assert asyncJerseyClientExitPointInterceptorMembersInjector != null;
    this.asyncJerseyClientExitPointInterceptorMembersInjector = asyncJerseyClientExitPointInterceptorMembersInjector;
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
  public AsyncJerseyClientExitPointInterceptor get() {
    // Every get call queries all four providers afresh, so whatever those providers return on that
    // call is what the new interceptor receives.
    return MembersInjectors.injectMembers(
        asyncJerseyClientExitPointInterceptorMembersInjector, new AsyncJerseyClientExitPointInterceptor(
            asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get(), sensitiveDataScrubberProvider.get(), jerseyClientReflectorProvider.get()));
  }

  /**
   * Takes the same five arguments, in the same order, as the constructor it forwards to.
   */
  public static Factory<AsyncJerseyClientExitPointInterceptor> create(MembersInjector<AsyncJerseyClientExitPointInterceptor> asyncJerseyClientExitPointInterceptorMembersInjector, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider, Provider<JerseyClientReflector> jerseyClientReflectorProvider) {  
    return new AsyncJerseyClientExitPointInterceptor_Factory(asyncJerseyClientExitPointInterceptorMembersInjector, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, sensitiveDataScrubberProvider, jerseyClientReflectorProvider);
  }
}
