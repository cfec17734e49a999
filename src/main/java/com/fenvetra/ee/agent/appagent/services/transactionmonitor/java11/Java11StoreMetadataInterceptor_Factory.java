/*
 * Dagger factory for Java11StoreMetadataInterceptor. get() takes one value from each of the three
 * providers, passes them to the injected constructor, and then runs the members injector on the
 * new object before returning it. Each call to get() constructs a new instance. The static create
 * method builds a factory from the same four arguments as the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Java11StoreMetadataInterceptor_Factory implements Factory<Java11StoreMetadataInterceptor> {
  private final MembersInjector<Java11StoreMetadataInterceptor> java11StoreMetadataInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<Java11ClientReflectorUtils> reflectorUtilsProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public Java11StoreMetadataInterceptor_Factory(
      MembersInjector<Java11StoreMetadataInterceptor> java11StoreMetadataInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<Java11ClientReflectorUtils> reflectorUtilsProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These asserts run only when assertions are enabled; otherwise a null argument is stored
    // without any check.
    assert java11StoreMetadataInterceptorMembersInjector != null;
    this.java11StoreMetadataInterceptorMembersInjector = java11StoreMetadataInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert reflectorUtilsProvider != null;
    this.reflectorUtilsProvider = reflectorUtilsProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public Java11StoreMetadataInterceptor get() {
    // Constructor injection happens first and member injection second, so injected members are set
    // only after the constructor has run.
    return MembersInjectors.injectMembers(
        java11StoreMetadataInterceptorMembersInjector,
        new Java11StoreMetadataInterceptor(
            argsProvider.get(), reflectorUtilsProvider.get(), threadLocalManagerProvider.get()));
  }

  public static Factory<Java11StoreMetadataInterceptor> create(
      MembersInjector<Java11StoreMetadataInterceptor> java11StoreMetadataInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<Java11ClientReflectorUtils> reflectorUtilsProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new Java11StoreMetadataInterceptor_Factory(java11StoreMetadataInterceptorMembersInjector, argsProvider, reflectorUtilsProvider, threadLocalManagerProvider);
  }
}
