/*
 * Dagger factory that builds QuarkusAsyncEntryEndInterceptor. It holds one provider per
 * constructor dependency plus a members injector. get() pulls a value from each provider, calls
 * the constructor, then passes the new object to MembersInjectors.injectMembers. create is a
 * static shortcut to the constructor with the same argument order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class QuarkusAsyncEntryEndInterceptor_Factory implements Factory<QuarkusAsyncEntryEndInterceptor> {
  /**
   * Applied after construction, so anything it injects is not yet set while the constructor runs.
   */
  private final MembersInjector<QuarkusAsyncEntryEndInterceptor> quarkusAsyncEntryEndInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<QuarkusResponseReflector> quarkusResponseReflectorProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public QuarkusAsyncEntryEndInterceptor_Factory(
      MembersInjector<QuarkusAsyncEntryEndInterceptor> quarkusAsyncEntryEndInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<QuarkusResponseReflector> quarkusResponseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These null checks are Java assertions and run only when assertions are enabled; otherwise a
    // null provider fails later, on the first get().
    assert quarkusAsyncEntryEndInterceptorMembersInjector != null;
    this.quarkusAsyncEntryEndInterceptorMembersInjector = quarkusAsyncEntryEndInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert quarkusResponseReflectorProvider != null;
    this.quarkusResponseReflectorProvider = quarkusResponseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public QuarkusAsyncEntryEndInterceptor get() {
    // Provider values are fetched in constructor parameter order: payload context map, transaction
    // util, response reflector, thread-local manager.
    return MembersInjectors.injectMembers(
        quarkusAsyncEntryEndInterceptorMembersInjector,
        new QuarkusAsyncEntryEndInterceptor(
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            quarkusResponseReflectorProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * Takes the same five arguments in the same order as the constructor and adds no checks of its
   * own.
   */
  public static Factory<QuarkusAsyncEntryEndInterceptor> create(
      MembersInjector<QuarkusAsyncEntryEndInterceptor> quarkusAsyncEntryEndInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<QuarkusResponseReflector> quarkusResponseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new QuarkusAsyncEntryEndInterceptor_Factory(quarkusAsyncEntryEndInterceptorMembersInjector, asyncPayloadContextMapProvider, transactionUtilProvider, quarkusResponseReflectorProvider, threadLocalManagerProvider);
  }
}
