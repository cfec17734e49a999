/*
 * Dagger factory held as a single enum constant; each get() builds a new OtelBridge, repeating its
 * reflective setup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import dagger.internal.Factory;

public enum OtelBridge_Factory implements Factory<OtelBridge>
{
    INSTANCE;

    @Override
    public OtelBridge get()
    {
        return new OtelBridge();
    }

    public static Factory<OtelBridge> create()
    {
        return INSTANCE;
    }
}
