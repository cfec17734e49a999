/*
 * Dagger factory that builds CXFJaxRsServiceInterceptor. Each get() pulls the constructor args,
 * the JAX-RS transaction acceptor and CXFUtils from their providers, calls the constructor, then
 * runs the members injector on the new instance and returns it. The factory itself caches nothing,
 * so every get() creates a new interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CXFJaxRsServiceInterceptor_Factory implements Factory<CXFJaxRsServiceInterceptor> {
  private final MembersInjector<CXFJaxRsServiceInterceptor> cXFJaxRsServiceInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider;
  private final Provider<CXFUtils> cxfUtilsProvider;

  public CXFJaxRsServiceInterceptor_Factory(
      MembersInjector<CXFJaxRsServiceInterceptor> cXFJaxRsServiceInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider,
      Provider<CXFUtils> cxfUtilsProvider) {
    // These asserts only run when JVM assertions are enabled; otherwise a null provider is stored
    // and fails later in get().
    assert cXFJaxRsServiceInterceptorMembersInjector != null;
    this.cXFJaxRsServiceInterceptorMembersInjector = cXFJaxRsServiceInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert jaxRsTransactionAcceptorProvider != null;
    this.jaxRsTransactionAcceptorProvider = jaxRsTransactionAcceptorProvider;
    assert cxfUtilsProvider != null;
    this.cxfUtilsProvider = cxfUtilsProvider;
  }

  @Override
  public CXFJaxRsServiceInterceptor get() {
    // Constructor injection happens first, member injection second, and injectMembers returns the
    // same instance it was given.
    return MembersInjectors.injectMembers(
        cXFJaxRsServiceInterceptorMembersInjector,
        new CXFJaxRsServiceInterceptor(
            argsProvider.get(), jaxRsTransactionAcceptorProvider.get(), cxfUtilsProvider.get()));
  }

  /**
   * Static entry point that only wraps the constructor, taking the same four arguments in the same
   * order.
   */
  public static Factory<CXFJaxRsServiceInterceptor> create(
      MembersInjector<CXFJaxRsServiceInterceptor> cXFJaxRsServiceInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider,
      Provider<CXFUtils> cxfUtilsProvider) {
    return new CXFJaxRsServiceInterceptor_Factory(
        cXFJaxRsServiceInterceptorMembersInjector,
        argsProvider,
        jaxRsTransactionAcceptorProvider,
        cxfUtilsProvider);
  }
}
