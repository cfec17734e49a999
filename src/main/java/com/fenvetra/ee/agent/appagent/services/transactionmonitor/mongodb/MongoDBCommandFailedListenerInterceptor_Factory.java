/*
 * Dagger factory for the failed-command interceptor. get builds a new instance from the
 * error-monitor and command-util providers, then runs the members injector on it before returning
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBCommandFailedListenerInterceptor_Factory implements Factory<MongoDBCommandFailedListenerInterceptor> {
  private final MembersInjector<MongoDBCommandFailedListenerInterceptor> mongoDBCommandFailedListenerInterceptorMembersInjector;
  private final Provider<ErrorMonitor> errorMonitorProvider;
  private final Provider<CommandEventUtil> commandEventUtilProvider;

  public MongoDBCommandFailedListenerInterceptor_Factory(
      MembersInjector<MongoDBCommandFailedListenerInterceptor>
          mongoDBCommandFailedListenerInterceptorMembersInjector,
      Provider<ErrorMonitor> errorMonitorProvider,
      Provider<CommandEventUtil> commandEventUtilProvider) {
    // These asserts check only when assertions are enabled; otherwise a null argument is stored as
    // is.
    assert mongoDBCommandFailedListenerInterceptorMembersInjector != null;
    this.mongoDBCommandFailedListenerInterceptorMembersInjector =
        mongoDBCommandFailedListenerInterceptorMembersInjector;
    assert errorMonitorProvider != null;
    this.errorMonitorProvider = errorMonitorProvider;
    assert commandEventUtilProvider != null;
    this.commandEventUtilProvider = commandEventUtilProvider;
  }

  @Override
  public MongoDBCommandFailedListenerInterceptor get() {
    // Each call asks both providers for a value and constructs a fresh interceptor; constructor
    // injection comes first, member injection second.
    return MembersInjectors.injectMembers(
        mongoDBCommandFailedListenerInterceptorMembersInjector,
        new MongoDBCommandFailedListenerInterceptor(
            errorMonitorProvider.get(), commandEventUtilProvider.get()));
  }

  /**
   * Static entry point that wraps the three arguments in a new factory.
   */
  public static Factory<MongoDBCommandFailedListenerInterceptor> create(
      MembersInjector<MongoDBCommandFailedListenerInterceptor>
          mongoDBCommandFailedListenerInterceptorMembersInjector,
      Provider<ErrorMonitor> errorMonitorProvider,
      Provider<CommandEventUtil> commandEventUtilProvider) {
    return new MongoDBCommandFailedListenerInterceptor_Factory(
        mongoDBCommandFailedListenerInterceptorMembersInjector,
        errorMonitorProvider,
        commandEventUtilProvider);
  }
}
