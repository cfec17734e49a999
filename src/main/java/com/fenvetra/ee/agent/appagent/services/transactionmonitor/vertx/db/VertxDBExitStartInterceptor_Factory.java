/*
 * Dagger factory for VertxDBExitStartInterceptor. Each get() builds a new interceptor from a
 * freshly provided ATEPConstructorArgs and then runs the members injector over it; create is a
 * static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxDBExitStartInterceptor_Factory implements Factory<VertxDBExitStartInterceptor> {
  private final MembersInjector<VertxDBExitStartInterceptor> vertxDBExitStartInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public VertxDBExitStartInterceptor_Factory(MembersInjector<VertxDBExitStartInterceptor> vertxDBExitStartInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider) {  
    // These assertions only run when the JVM has assertions enabled; otherwise a null dependency
    // is stored as is.
    assert vertxDBExitStartInterceptorMembersInjector != null;
    this.vertxDBExitStartInterceptorMembersInjector = vertxDBExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public VertxDBExitStartInterceptor get() {  
    // No caching happens here: each call constructs a new object and asks the provider for new
    // arguments.
    return MembersInjectors.injectMembers(vertxDBExitStartInterceptorMembersInjector, new VertxDBExitStartInterceptor(argsProvider.get()));
  }

  public static Factory<VertxDBExitStartInterceptor> create(MembersInjector<VertxDBExitStartInterceptor> vertxDBExitStartInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider) {   
    return new VertxDBExitStartInterceptor_Factory(vertxDBExitStartInterceptorMembersInjector, argsProvider);
  }
}
