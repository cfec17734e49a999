/*
 * Creates GrpcEntryInterceptor instances for the Dagger injection graph. The constructor keeps a
 * members injector and one provider per interceptor constructor argument. Each get() call pulls a
 * value from every provider, builds a new interceptor and runs members injection on it before
 * returning it. A second get() therefore gives a separate instance. create is a static entry point
 * that just calls the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GrpcEntryInterceptor_Factory implements Factory<GrpcEntryInterceptor> {
  /**
   * This is applied to each interceptor after construction, to fill any members not set by the
   * constructor.
   */
  private final MembersInjector<GrpcEntryInterceptor> grpcEntryInterceptorMembersInjector;
  private final Provider<GrpcPayloadGenerator> grpcPayloadGeneratorProvider;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<GrpcConfiguration> grpcConfigurationProvider;
  private final Provider<GrpcTransactionAcceptor> transactionAcceptorProvider;
  private final Provider<GrpcUtils> reflectorUtilsProvider;

  public GrpcEntryInterceptor_Factory(
      MembersInjector<GrpcEntryInterceptor> grpcEntryInterceptorMembersInjector,
      Provider<GrpcPayloadGenerator> grpcPayloadGeneratorProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider,
      Provider<GrpcTransactionAcceptor> transactionAcceptorProvider,
      Provider<GrpcUtils> reflectorUtilsProvider) {
    // These null checks run only when Java assertions are enabled; otherwise a null provider fails
    // later, inside get().
    assert grpcEntryInterceptorMembersInjector != null;
    this.grpcEntryInterceptorMembersInjector = grpcEntryInterceptorMembersInjector;
    assert grpcPayloadGeneratorProvider != null;
    this.grpcPayloadGeneratorProvider = grpcPayloadGeneratorProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert grpcConfigurationProvider != null;
    this.grpcConfigurationProvider = grpcConfigurationProvider;
    assert transactionAcceptorProvider != null;
    this.transactionAcceptorProvider = transactionAcceptorProvider;
    assert reflectorUtilsProvider != null;
    this.reflectorUtilsProvider = reflectorUtilsProvider;
  }

  @Override
  public GrpcEntryInterceptor get() {
    // The providers are read in the order of the interceptor's constructor parameters: payload
    // generator, shared args, configuration, transaction acceptor, then GrpcUtils.
    return MembersInjectors.injectMembers(
        grpcEntryInterceptorMembersInjector,
        new GrpcEntryInterceptor(
            grpcPayloadGeneratorProvider.get(),
            argsProvider.get(),
            grpcConfigurationProvider.get(),
            transactionAcceptorProvider.get(),
            reflectorUtilsProvider.get()));
  }

  /**
   * Takes the same arguments as the constructor, in the same order, and returns the factory typed
   * as Factory.
   */
  public static Factory<GrpcEntryInterceptor> create(
      MembersInjector<GrpcEntryInterceptor> grpcEntryInterceptorMembersInjector,
      Provider<GrpcPayloadGenerator> grpcPayloadGeneratorProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider,
      Provider<GrpcTransactionAcceptor> transactionAcceptorProvider,
      Provider<GrpcUtils> reflectorUtilsProvider) {
    return new GrpcEntryInterceptor_Factory(
        grpcEntryInterceptorMembersInjector,
        grpcPayloadGeneratorProvider,
        argsProvider,
        grpcConfigurationProvider,
        transactionAcceptorProvider,
        reflectorUtilsProvider);
  }
}
