/*
 * Dagger factory for UndertowAsyncEntryMarkerInterceptor, holding a members injector and four
 * providers. get() reads each provider once, in constructor order, builds a new interceptor and
 * runs members injection on it. Nothing is cached, so each get() returns a distinct instance.
 * create() forwards its arguments unchanged to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class UndertowAsyncEntryMarkerInterceptor_Factory implements Factory<UndertowAsyncEntryMarkerInterceptor> {
  /**
   * Applied to every interceptor that get() constructs, after construction.
   */
  private final MembersInjector<UndertowAsyncEntryMarkerInterceptor> undertowAsyncEntryMarkerInterceptorMembersInjector;

  /**
   * Unlike the completion factories, this one supplies AsyncConfiguration and has no response
   * reflector provider.
   */
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public UndertowAsyncEntryMarkerInterceptor_Factory(
      MembersInjector<UndertowAsyncEntryMarkerInterceptor> undertowAsyncEntryMarkerInterceptorMembersInjector, 
      Provider<AsyncConfiguration> asyncConfigurationProvider, 
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, 
      Provider<AsyncTransactionUtil> transactionUtilProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These checks run only when assertions are enabled, so without them null providers are
    // accepted and fail later in get().
    assert undertowAsyncEntryMarkerInterceptorMembersInjector != null;
    this.undertowAsyncEntryMarkerInterceptorMembersInjector = undertowAsyncEntryMarkerInterceptorMembersInjector;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  /**
   * The provider call order mirrors the constructor: configuration, payload map, transaction util,
   * thread-local manager.
   */
  @Override
  public UndertowAsyncEntryMarkerInterceptor get() {
    return (UndertowAsyncEntryMarkerInterceptor) MembersInjectors.injectMembers(
        undertowAsyncEntryMarkerInterceptorMembersInjector, 
        new UndertowAsyncEntryMarkerInterceptor(
            asyncConfigurationProvider.get(), 
            asyncPayloadContextMapProvider.get(), 
            transactionUtilProvider.get(), 
            threadLocalManagerProvider.get()));
  }

  /**
   * A static wrapper over the constructor that takes the same arguments in the same order.
   */
  public static Factory<UndertowAsyncEntryMarkerInterceptor> create(
      MembersInjector<UndertowAsyncEntryMarkerInterceptor> undertowAsyncEntryMarkerInterceptorMembersInjector, 
      Provider<AsyncConfiguration> asyncConfigurationProvider, 
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, 
      Provider<AsyncTransactionUtil> transactionUtilProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new UndertowAsyncEntryMarkerInterceptor_Factory(
        undertowAsyncEntryMarkerInterceptorMembersInjector, 
        asyncConfigurationProvider, 
        asyncPayloadContextMapProvider, 
        transactionUtilProvider, 
        threadLocalManagerProvider);
  }
}
