/*
 * Dagger factory that builds GrpcClientExitInterceptor from a MembersInjector and seven Providers,
 * one for each constructor parameter in constructor order. get calls get on every provider,
 * constructs the interceptor with the results, then applies member injection to the new instance
 * before returning it. Nothing in this class caches the instance, so each get call constructs a
 * new interceptor. create is a static entry point that simply forwards its arguments to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GrpcClientExitInterceptor_Factory implements Factory<GrpcClientExitInterceptor> {
  /**
   * Applied after construction, so anything injected into members rather than through the
   * constructor is set before the interceptor is handed out.
   */
  private final MembersInjector<GrpcClientExitInterceptor>
      grpcClientExitInterceptorMembersInjector;

  /**
   * Each provider field matches one constructor parameter of the interceptor, kept in the same
   * order as the constructor.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<GrpcBackendResolver> grpcBackendResolverProvider;

  private final Provider<GrpcUtils> grpcUtilsProvider;

  private final Provider<GrpcConfiguration> grpcConfigurationProvider;

  public GrpcClientExitInterceptor_Factory(
      MembersInjector<GrpcClientExitInterceptor> grpcClientExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<GrpcBackendResolver> grpcBackendResolverProvider,
      Provider<GrpcUtils> grpcUtilsProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider) {
    // These null checks run only when JVM assertions are enabled; otherwise a null provider is
    // accepted here and fails later when get is called.
    assert grpcClientExitInterceptorMembersInjector != null;
    this.grpcClientExitInterceptorMembersInjector = grpcClientExitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert grpcBackendResolverProvider != null;
    this.grpcBackendResolverProvider = grpcBackendResolverProvider;
    assert grpcUtilsProvider != null;
    this.grpcUtilsProvider = grpcUtilsProvider;
    assert grpcConfigurationProvider != null;
    this.grpcConfigurationProvider = grpcConfigurationProvider;
  }

  @Override
  public GrpcClientExitInterceptor get() {
    // Construction comes first and member injection second; injectMembers returns the same
    // instance it injected, which becomes the result.
    return MembersInjectors.injectMembers(
        grpcClientExitInterceptorMembersInjector,
        new GrpcClientExitInterceptor(
            argsProvider.get(),
            asyncExitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            txCorrelatorProvider.get(),
            grpcBackendResolverProvider.get(),
            grpcUtilsProvider.get(),
            grpcConfigurationProvider.get()));
  }

  /**
   * Takes the same eight arguments as the constructor and returns a new factory typed as the
   * Factory interface.
   */
  public static Factory<GrpcClientExitInterceptor> create(
      MembersInjector<GrpcClientExitInterceptor> grpcClientExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<GrpcBackendResolver> grpcBackendResolverProvider,
      Provider<GrpcUtils> grpcUtilsProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider) {
    return new GrpcClientExitInterceptor_Factory(
        grpcClientExitInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegistrarProvider,
        asyncExitADDRegInfoRegistryProvider,
        txCorrelatorProvider,
        grpcBackendResolverProvider,
        grpcUtilsProvider,
        grpcConfigurationProvider);
  }
}
