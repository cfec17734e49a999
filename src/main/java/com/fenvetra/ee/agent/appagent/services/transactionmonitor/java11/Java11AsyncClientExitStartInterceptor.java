/*
 * Marks the start of an asynchronous Java 11 HTTP client exit call, reporting it as an HTTP exit
 * point. The payload is the object in the invoked object's "request" field, read by reflection; a
 * failed read logs at debug and yields null. At method end the superclass handling runs only when
 * that request is the first exit call in its chain, matching the check made in the exit
 * interceptor's begin step. Parameters are requested for the begin callback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Java11AsyncClientExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String INTERCEPTOR = "Java11AsyncClientExitStartInterceptor";
    private static final String NAME = "com.fenvetra.java11." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.Java11AsyncClientExitStartInterceptor.ordinal();
    private static final String DESC = "exit.http." + INTERCEPTOR;

    /**
     * Unlike the exit interceptor, the logger name uses INTERCEPTOR rather than NAME, giving
     * "com.fenvetra.tm.async.java11.client.Java11AsyncClientExitStartInterceptor".
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.java11.client." + INTERCEPTOR);

    private final Java11ClientReflectorUtils java11ClientReflectorUtils;

    @Inject
    public Java11AsyncClientExitStartInterceptor(ATEPConstructorArgs args, Java11ClientReflectorUtils java11ClientReflectorUtils) {
        super(args);
        this.java11ClientReflectorUtils = java11ClientReflectorUtils;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Object getPayload(Object object, Object exitCallResult, Object[] paramValues) {
        Object request = null;
        try {
            request = ReflectionUtility.getField(object, "request");
        } catch (ReflectionException e) {
            // Only exceptions whose isCached() is false are logged; either way the method falls
            // through and returns null.
            if (!e.isCached()) {
                logger.debug("Error getting request: ", e);
            }
        }
        return request;
    }

    @Override
    public void onMethodEndTracked(Object methodBeginStash, Object object, String type, String method, Object[] paramValues, Throwable exitThrewThis, Object exitCallResult, int identityHash) {
        // The payload is read again here with the end callback's arguments, and a call that is not
        // first in the chain skips the superclass end handling.
        if (!java11ClientReflectorUtils.isFirstExitCallInChain(getPayload(object, exitCallResult, paramValues), txMonitor)) {
            logger.debug("Returning as this transaction is not the first call in chain");
            return;
        }
        super.onMethodEndTracked(methodBeginStash, object, type, method, paramValues, exitThrewThis, exitCallResult, identityHash);
    }

    /**
     * Returns true so that parameter values are handed to the begin callback.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
