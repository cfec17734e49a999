/*
 * Builds GrpcSyncExitEndInterceptor instances as a Dagger Factory. get() takes a fresh value from
 * each of the three providers, calls the interceptor's constructor, and then passes the new object
 * through the members injector before returning it. create() is a static shortcut for the
 * constructor. Null arguments are checked only by assert statements, which run only when JVM
 * assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GrpcSyncExitEndInterceptor_Factory implements Factory<GrpcSyncExitEndInterceptor> {
  private final MembersInjector<GrpcSyncExitEndInterceptor>
      grpcSyncExitEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<GrpcBackendResolver> backendResolverProvider;

  private final Provider<GrpcUtils> grpcUtilsProvider;

  public GrpcSyncExitEndInterceptor_Factory(
      MembersInjector<GrpcSyncExitEndInterceptor> grpcSyncExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<GrpcBackendResolver> backendResolverProvider,
      Provider<GrpcUtils> grpcUtilsProvider) {
    // With assertions disabled, a null argument is stored silently and fails later, inside get().
    assert grpcSyncExitEndInterceptorMembersInjector != null;
    this.grpcSyncExitEndInterceptorMembersInjector = grpcSyncExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert backendResolverProvider != null;
    this.backendResolverProvider = backendResolverProvider;
    assert grpcUtilsProvider != null;
    this.grpcUtilsProvider = grpcUtilsProvider;
  }

  @Override
  public GrpcSyncExitEndInterceptor get() {
    // Each call constructs a new interceptor; any singleton scoping has to be applied by whoever
    // wraps this factory. injectMembers returns the same instance after member injection has run
    // on it.
    return MembersInjectors.injectMembers(
        grpcSyncExitEndInterceptorMembersInjector,
        new GrpcSyncExitEndInterceptor(
            argsProvider.get(), backendResolverProvider.get(), grpcUtilsProvider.get()));
  }

  /**
   * Takes the same four arguments as the constructor and checks them the same way.
   */
  public static Factory<GrpcSyncExitEndInterceptor> create(
      MembersInjector<GrpcSyncExitEndInterceptor> grpcSyncExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<GrpcBackendResolver> backendResolverProvider,
      Provider<GrpcUtils> grpcUtilsProvider) {
    return new GrpcSyncExitEndInterceptor_Factory(
        grpcSyncExitEndInterceptorMembersInjector,
        argsProvider,
        backendResolverProvider,
        grpcUtilsProvider);
  }
}
