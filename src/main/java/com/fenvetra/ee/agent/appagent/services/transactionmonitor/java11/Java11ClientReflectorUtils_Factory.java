/*
 * Dagger factory held as a single enum constant; each get() builds a new
 * Java11ClientReflectorUtils, and create() returns that constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import dagger.internal.Factory;

public enum Java11ClientReflectorUtils_Factory implements Factory<Java11ClientReflectorUtils> {
    INSTANCE;

    public Java11ClientReflectorUtils get() {
        return new Java11ClientReflectorUtils();
    }

    public static Factory<Java11ClientReflectorUtils> create() {
        return INSTANCE;
    }
}
