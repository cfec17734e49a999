package com.fenvetra.ee.agent.util.resource;

/**
 * Gives the single {@link ThreadManagementBeanProvider}.
 */
public final class ThreadManagementBeanProviderFactory {

    /**
     * Built when this class initialises, so every caller shares one provider and its bean.
     */
    private static final ThreadManagementBeanProvider PROVIDER = new ThreadManagementBeanProvider();

    private ThreadManagementBeanProviderFactory() {
    }

    public static ThreadManagementBeanProvider getThreadManagementBeanProvider() {
        return PROVIDER;
    }
}
