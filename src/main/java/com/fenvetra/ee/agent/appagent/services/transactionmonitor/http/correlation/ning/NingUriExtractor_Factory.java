package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import dagger.internal.Factory;

/**
 * Dagger generates this class during compilation and is used to supply dependencies to the constructor of
 * {@link NingUriExtractor}
 */
public enum NingUriExtractor_Factory
implements Factory<NingUriExtractor> {
    /**
     * Singleton factory instance
     */
    INSTANCE;

    /**
     *
     * @return an instance of {@code NingUriExtractor}
     */
    @Override
    public NingUriExtractor get() {
        // Each call builds a new instance. The singleton scope is enforced by the component using
        // this factory, not by get().
        return new NingUriExtractor();
    }

    /**
     *
     * @return singleton instance of NingUriExtractor_Factory
     */
    public static Factory<NingUriExtractor> create() {
        // Returns the single enum constant, so there is only ever one factory.
        return INSTANCE;
    }
}
