/*
 * Builds JettyV12HttpExitInterceptor instances for Dagger. Six providers are stored at
 * construction: constructor args, the async exit registry and registrar, the transaction
 * correlator, the Jetty reflector and the data scrubber. Each get() resolves all six and calls the
 * interceptor's constructor in that order. It then passes the new object through the members
 * injector. The interceptor class is marked singleton, but this factory itself creates a fresh
 * instance on every get() call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JettyV12HttpExitInterceptor_Factory implements Factory<JettyV12HttpExitInterceptor> {
    /**
     * Applied after the constructor runs, to fill members the constructor does not set.
     */
    private final MembersInjector<JettyV12HttpExitInterceptor>
            jettyV12HttpExitInterceptorMembersInjector;
    private final Provider<ATEPConstructorArgs> argsProvider;
    private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
    private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;
    private final Provider<TxCorrelator> txCorrelatorProvider;
    private final Provider<JettyReflector> jettyReflectorProvider;
    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
    /**
     * Nothing is resolved here; the providers are only stored, and they are first read in get().
     */
    public JettyV12HttpExitInterceptor_Factory(MembersInjector<JettyV12HttpExitInterceptor>
                                                       jettyV12HttpExitInterceptorMembersInjector,
                                               Provider<ATEPConstructorArgs> argsProvider,
                                               Provider<AsyncExitADDRegInfoRegistry>
                                                       asyncExitADDRegInfoRegistryProvider,
                                               Provider<AsyncExitADDRegistrar>
                                                       asyncExitADDRegistrarProvider,
                                               Provider<TxCorrelator> txCorrelatorProvider, Provider<JettyReflector>
                                                       jettyReflectorProvider,Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        // Null checks are asserts, so they only fire with assertions enabled; without them a null
        // provider surfaces as a NullPointerException in get().
        assert jettyV12HttpExitInterceptorMembersInjector != null;
        this.jettyV12HttpExitInterceptorMembersInjector =
                jettyV12HttpExitInterceptorMembersInjector;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
        assert asyncExitADDRegInfoRegistryProvider != null;
        this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
        assert asyncExitADDRegistrarProvider != null;
        this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
        assert txCorrelatorProvider != null;
        this.txCorrelatorProvider = txCorrelatorProvider;
        assert jettyReflectorProvider != null;
        this.jettyReflectorProvider=jettyReflectorProvider;
        assert sensitiveDataScrubberProvider != null;
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    }

    @Override
    public JettyV12HttpExitInterceptor get() {
        // Each call resolves every provider anew and builds a new interceptor. injectMembers then
        // returns that same instance after member injection.
        return MembersInjectors.injectMembers(jettyV12HttpExitInterceptorMembersInjector, new JettyV12HttpExitInterceptor(
                        argsProvider.get(), asyncExitADDRegInfoRegistryProvider
                                .get(), asyncExitADDRegistrarProvider
                                .get(),
                        txCorrelatorProvider.get(), jettyReflectorProvider.get(),sensitiveDataScrubberProvider.get()));
    }

    /**
     * Static factory method equivalent to the constructor. It takes the members injector and the
     * six providers in the same order.
     */
    public static Factory<JettyV12HttpExitInterceptor> create(
            MembersInjector<JettyV12HttpExitInterceptor>
                    jettyV12HttpExitInterceptorMembersInjector,
            Provider<ATEPConstructorArgs> argsProvider,
            Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
            Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
            Provider<TxCorrelator> txCorrelatorProvider, Provider<JettyReflector> jettyReflectorProvider,
            Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        // Arguments are forwarded unchanged, so the constructor's null rules apply here as well.
        return new JettyV12HttpExitInterceptor_Factory
                (
                jettyV12HttpExitInterceptorMembersInjector,
                        argsProvider,
                        asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider,
                        txCorrelatorProvider,jettyReflectorProvider,sensitiveDataScrubberProvider);
    }
}
