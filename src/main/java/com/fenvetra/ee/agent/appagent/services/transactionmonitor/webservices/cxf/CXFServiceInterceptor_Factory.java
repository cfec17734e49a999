/*
 * Builds CXFServiceInterceptor instances for the dependency injector. get() asks each of the three
 * providers for a fresh dependency, calls the constructor, and then runs the members injector on
 * the new object before returning it. The create method only wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CXFServiceInterceptor_Factory implements Factory<CXFServiceInterceptor> {
  private final MembersInjector<CXFServiceInterceptor> cXFServiceInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<CXFPayLoadGenerator> payLoadGeneratorProvider;
  private final Provider<CXFUtils> cxfUtilsProvider;

  public CXFServiceInterceptor_Factory(
      MembersInjector<CXFServiceInterceptor> cXFServiceInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<CXFPayLoadGenerator> payLoadGeneratorProvider,
      Provider<CXFUtils> cxfUtilsProvider) {
    // These null checks run only when Java assertions are enabled; otherwise a null provider fails
    // only when get() is called.
    assert cXFServiceInterceptorMembersInjector != null;
    this.cXFServiceInterceptorMembersInjector = cXFServiceInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert payLoadGeneratorProvider != null;
    this.payLoadGeneratorProvider = payLoadGeneratorProvider;
    assert cxfUtilsProvider != null;
    this.cxfUtilsProvider = cxfUtilsProvider;
  }

  /** {@inheritDoc} */
  @Override
  public CXFServiceInterceptor get() {
    // Each get() builds a new interceptor; the providers decide whether their dependencies are
    // shared.
    return MembersInjectors.injectMembers(
        cXFServiceInterceptorMembersInjector,
        new CXFServiceInterceptor(
            argsProvider.get(), payLoadGeneratorProvider.get(), cxfUtilsProvider.get()));
  }

  public static Factory<CXFServiceInterceptor> create(
      MembersInjector<CXFServiceInterceptor> cXFServiceInterceptorMembersInjector,
          Provider<ATEPConstructorArgs> argsProvider,
          Provider<CXFPayLoadGenerator> payLoadGeneratorProvider,
          Provider<CXFUtils> cxfUtilsProvider) {
    return new CXFServiceInterceptor_Factory(
        cXFServiceInterceptorMembersInjector, argsProvider, payLoadGeneratorProvider, cxfUtilsProvider);
  }
}
