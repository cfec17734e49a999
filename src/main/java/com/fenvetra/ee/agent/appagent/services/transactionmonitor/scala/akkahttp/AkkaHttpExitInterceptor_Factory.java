/*
 * Dagger Factory that builds AkkaHttpExitInterceptor. It holds one Provider for each constructor
 * dependency plus a members injector. Each get() pulls a value from every provider and constructs
 * the interceptor with them in constructor order. It then runs the members injector on the new
 * instance before returning it. create is a static entry point that does nothing but call the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaHttpExitInterceptor_Factory implements Factory<AkkaHttpExitInterceptor> {
  /**
   * Applied after construction to fill any injectable members; the interceptor declares only
   * constructor injection.
   */
  private final MembersInjector<AkkaHttpExitInterceptor> akkaHttpExitInterceptorMembersInjector;
  private final Provider<TxCorrelator> txCorrelatorProvider;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<AkkaHttpReflectorUtils> akkaHttpReflectorUtilsProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public AkkaHttpExitInterceptor_Factory(
      MembersInjector<AkkaHttpExitInterceptor> akkaHttpExitInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AkkaHttpReflectorUtils> akkaHttpReflectorUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks run only when Java assertions are enabled; otherwise a null argument is
    // stored and fails later inside get().
    assert akkaHttpExitInterceptorMembersInjector != null;
    this.akkaHttpExitInterceptorMembersInjector = akkaHttpExitInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert akkaHttpReflectorUtilsProvider != null;
    this.akkaHttpReflectorUtilsProvider = akkaHttpReflectorUtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public AkkaHttpExitInterceptor get() {
    // Every call creates a new interceptor and calls each provider once. The provider arguments
    // must stay in the same order as the AkkaHttpExitInterceptor constructor parameters, which
    // take a TxCorrelator, ATEPConstructorArgs, registry, registrar, reflector utils and scrubber.
    return MembersInjectors.injectMembers(
        akkaHttpExitInterceptorMembersInjector,
        new AkkaHttpExitInterceptor(
            txCorrelatorProvider.get(),
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            akkaHttpReflectorUtilsProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Takes the same arguments in the same order as the constructor and returns a new factory, typed
   * as the Factory interface.
   */
  public static Factory<AkkaHttpExitInterceptor> create(
      MembersInjector<AkkaHttpExitInterceptor> akkaHttpExitInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AkkaHttpReflectorUtils> akkaHttpReflectorUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new AkkaHttpExitInterceptor_Factory(
        akkaHttpExitInterceptorMembersInjector,
        txCorrelatorProvider,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        akkaHttpReflectorUtilsProvider,
        sensitiveDataScrubberProvider);
  }
}
