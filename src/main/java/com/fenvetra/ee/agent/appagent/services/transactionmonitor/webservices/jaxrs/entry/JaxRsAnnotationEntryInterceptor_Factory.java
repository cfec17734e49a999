/*
 * Dagger factory that builds the annotation entry interceptor. It keeps one Provider for each
 * constructor argument, plus a members injector. Each get() pulls a value from every provider in
 * constructor order, constructs the interceptor, and then runs members injection on it before
 * returning it. The static create() is the entry point that wires these providers together.
 * Singleton scoping is not handled here; get() itself constructs a new interceptor on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JaxRsAnnotationEntryInterceptor_Factory implements Factory<JaxRsAnnotationEntryInterceptor> {
  /**
   * Applied after construction to perform any field or method injection on the new interceptor.
   */
  private final MembersInjector<JaxRsAnnotationEntryInterceptor> jaxRsAnnotationEntryInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;
  private final Provider<JaxRsAnnotationConfiguration> jaxRsAnnotationConfigurationProvider;
  private final Provider<BCIEngineService> bciEngineServiceProvider;

  /**
   * Takes the same dependencies, in the same order, as the interceptor's injected constructor.
   */
  public JaxRsAnnotationEntryInterceptor_Factory(MembersInjector<JaxRsAnnotationEntryInterceptor> jaxRsAnnotationEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<TraceContextConfiguration> traceContextConfigurationProvider, Provider<JaxRsAnnotationConfiguration> jaxRsAnnotationConfigurationProvider, Provider<BCIEngineService> bciEngineServiceProvider) {  
    // These null checks run only when Java assertions are enabled; otherwise a null provider is
    // stored and fails later, in get().
    assert jaxRsAnnotationEntryInterceptorMembersInjector != null;
    this.jaxRsAnnotationEntryInterceptorMembersInjector = jaxRsAnnotationEntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert jaxRsTransactionAcceptorProvider != null;
    this.jaxRsTransactionAcceptorProvider = jaxRsTransactionAcceptorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
    assert jaxRsAnnotationConfigurationProvider != null;
    this.jaxRsAnnotationConfigurationProvider = jaxRsAnnotationConfigurationProvider;
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;
  }

  @Override public JaxRsAnnotationEntryInterceptor get() {  
    // Calls every provider on each invocation, so whether dependencies are shared depends on each
    // provider's own scoping. The result of injectMembers is what gets returned.
    return MembersInjectors.injectMembers(jaxRsAnnotationEntryInterceptorMembersInjector, new JaxRsAnnotationEntryInterceptor(argsProvider.get(), jaxRsTransactionAcceptorProvider.get(), threadLocalManagerProvider.get(), traceContextConfigurationProvider.get(), jaxRsAnnotationConfigurationProvider.get(), bciEngineServiceProvider.get()));
  }

  /**
   * Static entry point that simply forwards to the constructor with the providers unchanged.
   */
  public static Factory<JaxRsAnnotationEntryInterceptor> create(MembersInjector<JaxRsAnnotationEntryInterceptor> jaxRsAnnotationEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<TraceContextConfiguration> traceContextConfigurationProvider, Provider<JaxRsAnnotationConfiguration> jaxRsAnnotationConfigurationProvider, Provider<BCIEngineService> bciEngineServiceProvider) {  
    return new JaxRsAnnotationEntryInterceptor_Factory(jaxRsAnnotationEntryInterceptorMembersInjector, argsProvider, jaxRsTransactionAcceptorProvider, threadLocalManagerProvider, traceContextConfigurationProvider, jaxRsAnnotationConfigurationProvider, bciEngineServiceProvider);
  }
}
