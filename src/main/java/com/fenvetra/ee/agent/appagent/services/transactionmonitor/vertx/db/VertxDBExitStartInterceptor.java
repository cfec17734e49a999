/*
 * Marks the start of an asynchronous database exit on the Vert.x SQL client and reports it as a
 * JDBC-type exit whose payload is the first intercepted argument. It overrides the hooks of its
 * abstract start-interceptor parent. At method end it hands control to the parent, except for
 * handshake commands. Those are returned early so the exit stays open. Its identity comes from a
 * registry ordinal plus fixed name and description strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxDBExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String    INTERCEPTOR = "VertxDBExitStartInterceptor";
    private static final String    DESC   = "exit.vertx.db." + INTERCEPTOR;
    private static final String    NAME   = "com.fenvetra." + INTERCEPTOR;

    /**
     * Position of this interceptor in the fast registry's Id enum; getInterceptorId returns it, so
     * reordering that enum changes the ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxDBExitStartInterceptor.ordinal();

    @Inject
    public VertxDBExitStartInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Database calls made through this client are typed as JDBC exits rather than a separate
        // exit kind.
        return TransactionExitPointType.JDBC;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // Yields paramValues[0] when at least one argument exists and null for a null or empty
        // array.
        return VertxDBReflector.getPayloadForQuery(paramValues);
    }


    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        //This is to handle only the cases under the check.
        // The {@link VertxDBExitEndInterceptor} will end this exit call.
        if (paramValues != null &&
                paramValues[0] != null &&
                paramValues[0].getClass().getName().contains("InitialHandshakeCommand")) {
            // Returning without calling super leaves the exit open; the match is a substring test
            // on the fully qualified class name, so any class whose name contains that text is
            // skipped too.
            return;
        }
        // Every other call ends through the parent's normal handling with unchanged arguments.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }


    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Asks for argument values to reach method begin, where getPayload reads them.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
