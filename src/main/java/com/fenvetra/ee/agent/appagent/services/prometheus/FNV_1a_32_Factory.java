/*
 * Dagger factory held as a single enum constant: create always returns INSTANCE, while each get
 * builds a new FNV_1a_32.
 */
package com.fenvetra.ee.agent.appagent.services.prometheus;

import dagger.internal.Factory;

public enum FNV_1a_32_Factory implements Factory<FNV_1a_32> {

    INSTANCE;

    @Override
    public FNV_1a_32 get() {
        return new FNV_1a_32();
    }

    public static Factory<FNV_1a_32> create() {
        return INSTANCE;
    }


}
