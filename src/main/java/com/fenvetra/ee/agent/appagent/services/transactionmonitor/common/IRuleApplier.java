package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A set of instrumentation rules: bindInterceptors binds the interceptor instances the rules name
 * (before the rules can match), apply hands the rules to the engine, unapply withdraws them.
 */
public interface IRuleApplier
{
    /**
     * Runs before apply, so that the interceptors exist once the rules can match.
     */
    void bindInterceptors();

    void apply();

    void unapply();
}
