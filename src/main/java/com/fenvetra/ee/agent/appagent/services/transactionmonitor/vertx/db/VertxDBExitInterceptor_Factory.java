/*
 * Builds VertxDBExitInterceptor instances from injection providers. get() calls the registrar, ADD
 * info registry, reflector and JDBC configuration providers in the constructor's parameter order.
 * It then builds the interceptor and passes it through the members injector before returning it.
 * create is a static shortcut to the constructor, with the same five arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Caches nothing, so each get() call builds a new interceptor and calls every provider again.
 */
public final class VertxDBExitInterceptor_Factory implements Factory<VertxDBExitInterceptor> {
  private final MembersInjector<VertxDBExitInterceptor> vertxDBExitInterceptorMembersInjector;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<VertxDBReflector> vertxDBReflectorProvider;

  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;

  public VertxDBExitInterceptor_Factory(
      MembersInjector<VertxDBExitInterceptor> vertxDBExitInterceptorMembersInjector,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<VertxDBReflector> vertxDBReflectorProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    // These checks run only when the JVM has assertions enabled; otherwise a null provider
    // surfaces as a NullPointerException inside get().
    assert vertxDBExitInterceptorMembersInjector != null;
    this.vertxDBExitInterceptorMembersInjector = vertxDBExitInterceptorMembersInjector;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert vertxDBReflectorProvider != null;
    this.vertxDBReflectorProvider = vertxDBReflectorProvider;
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
  }

  @Override
  public VertxDBExitInterceptor get() {
    // The members injector runs only after construction, so anything it injects is unavailable
    // inside the constructor.
    return MembersInjectors.injectMembers(
        vertxDBExitInterceptorMembersInjector,
        new VertxDBExitInterceptor(
            asyncExitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            vertxDBReflectorProvider.get(),
            jdbcConfigurationProvider.get()));
  }

  /**
   * Static entry point with the same parameters as the constructor, returning the new factory
   * typed as Factory.
   */
  public static Factory<VertxDBExitInterceptor> create(
      MembersInjector<VertxDBExitInterceptor> vertxDBExitInterceptorMembersInjector,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<VertxDBReflector> vertxDBReflectorProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    return new VertxDBExitInterceptor_Factory(
        vertxDBExitInterceptorMembersInjector,
        asyncExitADDRegistrarProvider,
        asyncExitADDRegInfoRegistryProvider,
        vertxDBReflectorProvider,
        jdbcConfigurationProvider);
  }
}
