/*
 * Builds JaxRsCompletionInterceptor instances for the dagger object graph. The constructor keeps a
 * members injector and providers for the interceptor's two constructor dependencies. get() asks
 * both providers for a value, constructs the interceptor, and then passes it through the members
 * injector, so field or method injection happens after construction. create is a static shorthand
 * for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JaxRsCompletionInterceptor_Factory implements Factory<JaxRsCompletionInterceptor> {
  private final MembersInjector<JaxRsCompletionInterceptor> jaxRsCompletionInterceptorMembersInjector;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  public JaxRsCompletionInterceptor_Factory(
      MembersInjector<JaxRsCompletionInterceptor> jaxRsCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
    // These checks run only when Java assertions are enabled; without them a null provider is
    // stored and fails with a NullPointerException in get().
    assert jaxRsCompletionInterceptorMembersInjector != null;
    this.jaxRsCompletionInterceptorMembersInjector = jaxRsCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
  }

  @Override
  public JaxRsCompletionInterceptor get() {
    // Every call builds a new instance; this method itself never reuses one.
    return (JaxRsCompletionInterceptor) MembersInjectors.injectMembers(
        jaxRsCompletionInterceptorMembersInjector,
        new JaxRsCompletionInterceptor(
            asyncPayloadContextMapProvider.get(), transactionUtilProvider.get()));
  }

  public static Factory<JaxRsCompletionInterceptor> create(
      MembersInjector<JaxRsCompletionInterceptor> jaxRsCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
    return new JaxRsCompletionInterceptor_Factory(
        jaxRsCompletionInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        transactionUtilProvider);
  }
}
