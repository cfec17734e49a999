/*
 * Dagger factory that builds the JAX-RS async marker interceptor. It holds a Provider for each of
 * the four constructor dependencies, plus a members injector. Each get() obtains all four values,
 * constructs the interceptor, then runs members injection on it. The static create() wires a new
 * factory from the given providers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JaxRsAsyncMarkerInterceptor_Factory implements Factory<JaxRsAsyncMarkerInterceptor> {
  /**
   * Used after construction to perform any field or method injection on the interceptor.
   */
  private final MembersInjector<JaxRsAsyncMarkerInterceptor> jaxRsAsyncMarkerInterceptorMembersInjector;
  /**
   * Supplies the async settings that are passed to the base marker interceptor.
   */
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  /**
   * Named transactionUtilProvider after the constructor's transactionUtil parameter.
   */
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  /**
   * Arguments follow the order of the interceptor's constructor parameters.
   */
  public JaxRsAsyncMarkerInterceptor_Factory(MembersInjector<JaxRsAsyncMarkerInterceptor> jaxRsAsyncMarkerInterceptorMembersInjector, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider) {  
    // These checks take effect only with Java assertions enabled; otherwise nulls are stored
    // without complaint.
    assert jaxRsAsyncMarkerInterceptorMembersInjector != null;
    this.jaxRsAsyncMarkerInterceptorMembersInjector = jaxRsAsyncMarkerInterceptorMembersInjector;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override public JaxRsAsyncMarkerInterceptor get() {  
    // Each call constructs a new interceptor from fresh provider values; any singleton reuse must
    // come from whoever holds this factory.
    return MembersInjectors.injectMembers(jaxRsAsyncMarkerInterceptorMembersInjector, new JaxRsAsyncMarkerInterceptor(asyncConfigurationProvider.get(), asyncPayloadContextMapProvider.get(), transactionUtilProvider.get(), threadLocalManagerProvider.get()));
  }

  /**
   * Static entry point that forwards all providers unchanged to the constructor.
   */
  public static Factory<JaxRsAsyncMarkerInterceptor> create(MembersInjector<JaxRsAsyncMarkerInterceptor> jaxRsAsyncMarkerInterceptorMembersInjector, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider) {  
    return new JaxRsAsyncMarkerInterceptor_Factory(jaxRsAsyncMarkerInterceptorMembersInjector, asyncConfigurationProvider, asyncPayloadContextMapProvider, transactionUtilProvider, threadLocalManagerProvider);
  }
}
