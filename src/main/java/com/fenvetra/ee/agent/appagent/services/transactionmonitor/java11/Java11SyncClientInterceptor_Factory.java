/*
 * Dagger Factory that builds a new Java11SyncClientInterceptor on each get call. It takes a
 * TxCorrelator, a SensitiveDataScrubber and a Java11ClientReflectorUtils from their providers and
 * passes them to the constructor in that order. It then runs the members injector on the new
 * instance and returns it. The static create method is only a shorthand for the constructor.
 * Nothing is cached here, so every get returns a fresh object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Java11SyncClientInterceptor_Factory implements Factory<Java11SyncClientInterceptor> {
  private final MembersInjector<Java11SyncClientInterceptor>
      java11SyncClientInterceptorMembersInjector;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  private final Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider;

  public Java11SyncClientInterceptor_Factory(
      MembersInjector<Java11SyncClientInterceptor> java11SyncClientInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider) {
    // These asserts reject null arguments only when the JVM runs with assertions enabled (-ea).
    // Otherwise a null is stored and fails later, inside get.
    assert java11SyncClientInterceptorMembersInjector != null;
    this.java11SyncClientInterceptorMembersInjector = java11SyncClientInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert java11ClientReflectorUtilsProvider != null;
    this.java11ClientReflectorUtilsProvider = java11ClientReflectorUtilsProvider;
  }

  @Override
  public Java11SyncClientInterceptor get() {
    // Constructor injection runs first and member injection second, so fields set by the members
    // injector are not yet available while the constructor runs.
    return MembersInjectors.injectMembers(
        java11SyncClientInterceptorMembersInjector,
        new Java11SyncClientInterceptor(
            txCorrelatorProvider.get(),
            sensitiveDataScrubberProvider.get(),
            java11ClientReflectorUtilsProvider.get()));
  }

  public static Factory<Java11SyncClientInterceptor> create(
      MembersInjector<Java11SyncClientInterceptor> java11SyncClientInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider) {
    return new Java11SyncClientInterceptor_Factory(
        java11SyncClientInterceptorMembersInjector,
        txCorrelatorProvider,
        sensitiveDataScrubberProvider,
        java11ClientReflectorUtilsProvider);
  }
}
