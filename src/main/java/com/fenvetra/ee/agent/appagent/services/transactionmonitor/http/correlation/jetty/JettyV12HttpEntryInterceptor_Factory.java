/*
 * Builds JettyV12HttpEntryInterceptor instances for Dagger. Each get() call pulls a config
 * manager, constructor args and a V12 request reflector from their providers and passes them to
 * the interceptor's constructor. It then runs the members injector on the new object. The
 * providers are stored once at construction and read on every get(), so how long each dependency
 * lives is decided by its provider, not here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JettyV12HttpEntryInterceptor_Factory implements Factory<JettyV12HttpEntryInterceptor> {
    /**
     * Runs after construction to fill any injected fields or methods that the constructor does not
     * set.
     */
    private final MembersInjector<JettyV12HttpEntryInterceptor>
            jettyV12HttpEntryInterceptorMembersInjector;
    private final Provider<IConfigManager> configManagerProvider;
    private final Provider<ATEPConstructorArgs> argsProvider;
    private final Provider<JettyV12HttpRequestReflector> requestReflectorProvider;
    public JettyV12HttpEntryInterceptor_Factory(MembersInjector<JettyV12HttpEntryInterceptor>
                                                        jettyV12HttpEntryInterceptorMembersInjector,
                                                Provider<IConfigManager> configManagerProvider, Provider<ATEPConstructorArgs> argsProvider,Provider<JettyV12HttpRequestReflector> requestReflectorProvider) {
        // These null checks are asserts, so they only run when the JVM has assertions enabled;
        // otherwise a null provider is stored and fails later, inside get().
        assert jettyV12HttpEntryInterceptorMembersInjector != null;
        this.jettyV12HttpEntryInterceptorMembersInjector =
                jettyV12HttpEntryInterceptorMembersInjector;
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
        assert requestReflectorProvider != null;
        this.requestReflectorProvider = requestReflectorProvider;
    }

    @Override
    public JettyV12HttpEntryInterceptor get() {
        // A new interceptor is built on every call. The constructor arguments are resolved first,
        // then the members injector completes the object, and that same instance is returned.
        return MembersInjectors.injectMembers(jettyV12HttpEntryInterceptorMembersInjector, new JettyV12HttpEntryInterceptor(
                configManagerProvider.get(), argsProvider.get(), requestReflectorProvider.get()));
    }

    /**
     * Static entry point equivalent to calling the constructor, returning the factory typed as its
     * Factory interface.
     */
    public static Factory<JettyV12HttpEntryInterceptor> create(
            MembersInjector<JettyV12HttpEntryInterceptor>
                    jettyV12HttpEntryInterceptorMembersInjector,
            Provider<IConfigManager> configManagerProvider, Provider<ATEPConstructorArgs> argsProvider,Provider<JettyV12HttpRequestReflector> requestReflectorProvider) {
        return new JettyV12HttpEntryInterceptor_Factory
                (
                jettyV12HttpEntryInterceptorMembersInjector,
                configManagerProvider, argsProvider,requestReflectorProvider);
    }
}
