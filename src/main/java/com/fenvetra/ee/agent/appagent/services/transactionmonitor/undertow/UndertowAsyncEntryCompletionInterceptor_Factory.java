/*
 * Dagger factory for UndertowAsyncEntryCompletionInterceptor. It stores a members injector plus
 * four providers. get() pulls one value from each provider, constructs a new interceptor, and
 * applies members injection before returning it. No instance is cached here, so each get() call
 * creates a new object. create() is the static entry point and only wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class UndertowAsyncEntryCompletionInterceptor_Factory implements Factory<UndertowAsyncEntryCompletionInterceptor> {
  /**
   * Run on each newly constructed instance inside get(), after the constructor has finished.
   */
  private final MembersInjector<UndertowAsyncEntryCompletionInterceptor> undertowAsyncEntryCompletionInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public UndertowAsyncEntryCompletionInterceptor_Factory(
      MembersInjector<UndertowAsyncEntryCompletionInterceptor> undertowAsyncEntryCompletionInterceptorMembersInjector, 
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, 
      Provider<AsyncTransactionUtil> transactionUtilProvider, 
      Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These null checks take effect only with assertions enabled. Otherwise a missing provider
    // surfaces as a NullPointerException at get().
    assert undertowAsyncEntryCompletionInterceptorMembersInjector != null;
    this.undertowAsyncEntryCompletionInterceptorMembersInjector = undertowAsyncEntryCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert undertowHttpResponseReflectorProvider != null;
    this.undertowHttpResponseReflectorProvider = undertowHttpResponseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public UndertowAsyncEntryCompletionInterceptor get() {
    // Provider values are requested in the same order as the constructor parameters. Each provider
    // is called once per get().
    return (UndertowAsyncEntryCompletionInterceptor) MembersInjectors.injectMembers(
        undertowAsyncEntryCompletionInterceptorMembersInjector, 
        new UndertowAsyncEntryCompletionInterceptor(
            asyncPayloadContextMapProvider.get(), 
            transactionUtilProvider.get(), 
            undertowHttpResponseReflectorProvider.get(), 
            threadLocalManagerProvider.get()));
  }

  /**
   * Same arguments and order as the constructor. Callers use this rather than new, and it performs
   * no extra validation.
   */
  public static Factory<UndertowAsyncEntryCompletionInterceptor> create(
      MembersInjector<UndertowAsyncEntryCompletionInterceptor> undertowAsyncEntryCompletionInterceptorMembersInjector, 
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, 
      Provider<AsyncTransactionUtil> transactionUtilProvider, 
      Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new UndertowAsyncEntryCompletionInterceptor_Factory(
        undertowAsyncEntryCompletionInterceptorMembersInjector, 
        asyncPayloadContextMapProvider, 
        transactionUtilProvider, 
        undertowHttpResponseReflectorProvider, 
        threadLocalManagerProvider);
  }
}
