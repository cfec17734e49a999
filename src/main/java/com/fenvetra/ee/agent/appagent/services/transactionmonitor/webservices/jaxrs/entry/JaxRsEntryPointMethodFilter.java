/*
 * Accepts every instance method for instrumentation, rejecting static methods and constructors,
 * which are named <init> in bytecode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * Includes any method except the Static and constructor of the type Jax-rs.
 */
public class JaxRsEntryPointMethodFilter extends AMethodFilter {

    /*
         : non-static, non name init (constructor)
      */

    @Override
    public boolean matchMethod(MethodInfo methodInfo) {

        if (methodInfo.isStatic()) {
            return false;
        }
        if (methodInfo.getName().equals("<init>")) {
            return false;
        }

        return true;

    }

    @Override
    public int hashCode() {
        // All instances compare equal and share a hash taken from the class name, so collections
        // treat any two of them as one filter.
        return JaxRsEntryPointMethodFilter.class.getName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JaxRsEntryPointMethodFilter;
    }
}
