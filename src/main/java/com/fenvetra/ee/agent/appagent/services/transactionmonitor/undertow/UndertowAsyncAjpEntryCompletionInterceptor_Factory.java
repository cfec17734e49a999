/*
 * Dagger factory that builds UndertowAsyncAjpEntryCompletionInterceptor from one members injector
 * and one Provider per constructor argument. get() asks each provider for a value in constructor
 * order, constructs a new interceptor, then runs members injection on it. The factory keeps no
 * instance, so every get() call yields a fresh object. The static create method is the usual way
 * to obtain the factory and just forwards to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class UndertowAsyncAjpEntryCompletionInterceptor_Factory implements Factory<UndertowAsyncAjpEntryCompletionInterceptor> {
  /**
   * Applied after construction, so any injected fields or methods see a fully constructed object.
   */
  private final MembersInjector<UndertowAsyncAjpEntryCompletionInterceptor> undertowAsyncAjpEntryCompletionInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  /**
   * The one provider that the shorter UndertowAsyncEntryCompletionInterceptor factory lacks. It
   * feeds the constructor's fifth argument.
   */
  private final Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider;

  public UndertowAsyncAjpEntryCompletionInterceptor_Factory(
      MembersInjector<UndertowAsyncAjpEntryCompletionInterceptor> undertowAsyncAjpEntryCompletionInterceptorMembersInjector, 
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, 
      Provider<AsyncTransactionUtil> transactionUtilProvider, 
      Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider, 
      Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider) {
    // These checks run only when assertions are enabled. Without that, a null dependency is stored
    // silently and fails only when get() calls it.
    assert undertowAsyncAjpEntryCompletionInterceptorMembersInjector != null;
    this.undertowAsyncAjpEntryCompletionInterceptorMembersInjector = undertowAsyncAjpEntryCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert undertowHttpResponseReflectorProvider != null;
    this.undertowHttpResponseReflectorProvider = undertowHttpResponseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert undertowReflectorUtilsProvider != null;
    this.undertowReflectorUtilsProvider = undertowReflectorUtilsProvider;
  }

  @Override
  public UndertowAsyncAjpEntryCompletionInterceptor get() {
    // The argument order must match the constructor signature: map, transaction util, response
    // reflector, thread-local manager, reflector utils. Swapping two providers of different types
    // would not compile, but the order here is what keeps it compiling.
    return (UndertowAsyncAjpEntryCompletionInterceptor) MembersInjectors.injectMembers(
        undertowAsyncAjpEntryCompletionInterceptorMembersInjector, 
        new UndertowAsyncAjpEntryCompletionInterceptor(
            asyncPayloadContextMapProvider.get(), 
            transactionUtilProvider.get(), 
            undertowHttpResponseReflectorProvider.get(), 
            threadLocalManagerProvider.get(), 
            undertowReflectorUtilsProvider.get()));
  }

  /**
   * Static counterpart of the constructor with the same argument order. It adds no checks beyond
   * the constructor's asserts.
   */
  public static Factory<UndertowAsyncAjpEntryCompletionInterceptor> create(
      MembersInjector<UndertowAsyncAjpEntryCompletionInterceptor> undertowAsyncAjpEntryCompletionInterceptorMembersInjector, 
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, 
      Provider<AsyncTransactionUtil> transactionUtilProvider, 
      Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider, 
      Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider) {
    return new UndertowAsyncAjpEntryCompletionInterceptor_Factory(
        undertowAsyncAjpEntryCompletionInterceptorMembersInjector, 
        asyncPayloadContextMapProvider, 
        transactionUtilProvider, 
        undertowHttpResponseReflectorProvider, 
        threadLocalManagerProvider, 
        undertowReflectorUtilsProvider);
  }
}
