/*
 * Dagger factory that builds Java11AsyncClientExitInterceptor from five providers plus a members
 * injector. Each get() call pulls one value from every provider, passes them to the constructor in
 * its parameter order (correlator, registrar, registration info registry, reflector utilities,
 * scrubber) and then runs the members injector on the new instance before returning it. Nothing is
 * cached here, so each get() yields a separate object. create is a static shortcut to the
 * constructor with the same arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Java11AsyncClientExitInterceptor_Factory implements Factory<Java11AsyncClientExitInterceptor> {
  /**
   * Applied after construction to fill the interceptor's injected members, including those
   * declared by its superclasses.
   */
  private final MembersInjector<Java11AsyncClientExitInterceptor> java11AsyncClientExitInterceptorMembersInjector;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public Java11AsyncClientExitInterceptor_Factory(
      MembersInjector<Java11AsyncClientExitInterceptor> java11AsyncClientExitInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Java assert statements run only when assertions are enabled, so without that a null argument
    // is accepted here and surfaces only later, when get() dereferences it.
    assert java11AsyncClientExitInterceptorMembersInjector != null;
    this.java11AsyncClientExitInterceptorMembersInjector = java11AsyncClientExitInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert java11ClientReflectorUtilsProvider != null;
    this.java11ClientReflectorUtilsProvider = java11ClientReflectorUtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public Java11AsyncClientExitInterceptor get() {
    // injectMembers runs the injector on the freshly constructed interceptor and returns that same
    // instance.
    return MembersInjectors.injectMembers(
        java11AsyncClientExitInterceptorMembersInjector,
        new Java11AsyncClientExitInterceptor(
            txCorrelatorProvider.get(),
            exitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            java11ClientReflectorUtilsProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Equivalent to calling the constructor directly; it returns the factory typed as the Factory
   * interface.
   */
  public static Factory<Java11AsyncClientExitInterceptor> create(
      MembersInjector<Java11AsyncClientExitInterceptor> java11AsyncClientExitInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new Java11AsyncClientExitInterceptor_Factory(java11AsyncClientExitInterceptorMembersInjector, txCorrelatorProvider, exitADDRegistrarProvider, asyncExitADDRegInfoRegistryProvider, java11ClientReflectorUtilsProvider, sensitiveDataScrubberProvider);
  }
}
