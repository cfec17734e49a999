/*
 * Dagger factory for the succeeded-command interceptor. It builds a new instance from the
 * command-util provider and then applies the members injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBCommandSucceededListenerInterceptor_Factory implements Factory<MongoDBCommandSucceededListenerInterceptor> {
  private final MembersInjector<MongoDBCommandSucceededListenerInterceptor>
      mongoDBCommandSucceededListenerInterceptorMembersInjector;
  private final Provider<CommandEventUtil> commandEventUtilProvider;

  public MongoDBCommandSucceededListenerInterceptor_Factory(
      MembersInjector<MongoDBCommandSucceededListenerInterceptor>
          mongoDBCommandSucceededListenerInterceptorMembersInjector,
      Provider<CommandEventUtil> commandEventUtilProvider) {
    // Checked only when assertions are enabled; otherwise a null argument is stored as is.
    assert mongoDBCommandSucceededListenerInterceptorMembersInjector != null;
    this.mongoDBCommandSucceededListenerInterceptorMembersInjector =
        mongoDBCommandSucceededListenerInterceptorMembersInjector;
    assert commandEventUtilProvider != null;
    this.commandEventUtilProvider = commandEventUtilProvider;
  }

  @Override
  public MongoDBCommandSucceededListenerInterceptor get() {
    // Returns a fresh instance on each get call: the provider's value goes into the constructor,
    // then member injection runs on the result.
    return MembersInjectors.injectMembers(
        mongoDBCommandSucceededListenerInterceptorMembersInjector,
        new MongoDBCommandSucceededListenerInterceptor(commandEventUtilProvider.get()));
  }

  /**
   * Static helper that wraps both arguments in a new factory.
   */
  public static Factory<MongoDBCommandSucceededListenerInterceptor> create(
      MembersInjector<MongoDBCommandSucceededListenerInterceptor>
          mongoDBCommandSucceededListenerInterceptorMembersInjector,
      Provider<CommandEventUtil> commandEventUtilProvider) {
    return new MongoDBCommandSucceededListenerInterceptor_Factory(
        mongoDBCommandSucceededListenerInterceptorMembersInjector,
        commandEventUtilProvider);
  }
}
