/*
 * Dagger factory that builds QuarkusAsyncEntryStartInterceptor from eight providers and a members
 * injector. The constructor stores each argument after an assertion. get() fetches one value from
 * every provider, constructs the interceptor and runs member injection on it. The static create
 * method only forwards to the constructor, and nothing is cached between calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class QuarkusAsyncEntryStartInterceptor_Factory implements Factory<QuarkusAsyncEntryStartInterceptor> {
  /**
   * Runs after the constructor inside get(), so members it injects are unavailable during
   * construction.
   */
  private final MembersInjector<QuarkusAsyncEntryStartInterceptor> quarkusAsyncEntryStartInterceptorMembersInjector;

  /**
   * Supplies the shared constructor arguments, from which the interceptor also takes its
   * transaction monitor.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  /**
   * The request reflector is used only by the subclass, while the response reflector below goes
   * both to the superclass and to ServletRequest.init.
   */
  private final Provider<QuarkusRequestReflector> quarkusRequestReflectorProvider;

  /**
   * Named responseReflectorProvider here but supplies the interceptor's last constructor argument,
   * the QuarkusResponseReflector.
   */
  private final Provider<QuarkusResponseReflector> responseReflectorProvider;

  public QuarkusAsyncEntryStartInterceptor_Factory(
      MembersInjector<QuarkusAsyncEntryStartInterceptor> quarkusAsyncEntryStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<QuarkusRequestReflector> quarkusRequestReflectorProvider,
      Provider<QuarkusResponseReflector> responseReflectorProvider) {
    // Assertions are active only with -ea; without them a null provider goes unnoticed until get()
    // dereferences it.
    assert quarkusAsyncEntryStartInterceptorMembersInjector != null;
    this.quarkusAsyncEntryStartInterceptorMembersInjector = quarkusAsyncEntryStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert quarkusRequestReflectorProvider != null;
    this.quarkusRequestReflectorProvider = quarkusRequestReflectorProvider;
    assert responseReflectorProvider != null;
    this.responseReflectorProvider = responseReflectorProvider;
  }

  @Override
  public QuarkusAsyncEntryStartInterceptor get() {
    // Each provider's get() is called once per build, in constructor parameter order: args, config
    // manager, async configuration, payload context map, transaction util, thread-local manager,
    // request reflector, response reflector.
    return MembersInjectors.injectMembers(
        quarkusAsyncEntryStartInterceptorMembersInjector,
        new QuarkusAsyncEntryStartInterceptor(
            argsProvider.get(),
            configManagerProvider.get(),
            asyncConfigurationProvider.get(),
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            threadLocalManagerProvider.get(),
            quarkusRequestReflectorProvider.get(),
            responseReflectorProvider.get()));
  }

  /**
   * Takes the same nine arguments as the constructor, in the same order, and does nothing beyond
   * creating the factory.
   */
  public static Factory<QuarkusAsyncEntryStartInterceptor> create(
      MembersInjector<QuarkusAsyncEntryStartInterceptor> quarkusAsyncEntryStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<QuarkusRequestReflector> quarkusRequestReflectorProvider,
      Provider<QuarkusResponseReflector> responseReflectorProvider) {
    return new QuarkusAsyncEntryStartInterceptor_Factory(quarkusAsyncEntryStartInterceptorMembersInjector, argsProvider, configManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, transactionUtilProvider, threadLocalManagerProvider, quarkusRequestReflectorProvider, responseReflectorProvider);
  }
}
