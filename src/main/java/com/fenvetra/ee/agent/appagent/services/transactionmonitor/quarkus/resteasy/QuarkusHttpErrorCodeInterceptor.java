/*
 * Reports the HTTP status code of an intercepted Quarkus response through the
 * AHttpErrorCodeInterceptor machinery. It reads the code with the response's statusCode() method
 * and the request from its request field, both by reflection. Begin handling is skipped, returning
 * null, once headerWritten reports that the headers are already written. Any ReflectionException
 * along that path is logged and also results in null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code of the intercepted response, together with its
 * request, unless the headers have already been written.
 */

@Singleton
public class QuarkusHttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor{

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.QuarkusHttpErrorCodeInterceptor");

    /**
     * NAME becomes com.fenvetra.QuarkusHttpErrorCodeInterceptor and DESC becomes
     * diag.tx.QuarkusHttpErrorCodeInterceptor.
     */
    private static final String INTERCEPTOR = "QuarkusHttpErrorCodeInterceptor";
    private static final String NAME = "com.fenvetra."+ INTERCEPTOR;
    private static final String DESC = "diag.tx."+ INTERCEPTOR;

    private static final int ID = FastInterceptorClassRegistry.Id.QuarkusHttpErrorCodeInterceptor.ordinal();

    @Inject
    public QuarkusHttpErrorCodeInterceptor(QuarkusURIExtractor quarkusURIExtractor,
                                           HTTPErrorCodeReporter httpErrorCodeReporter){
        super(quarkusURIExtractor, httpErrorCodeReporter);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int transformationId) {
        try{
            // The header check comes first, so the superclass reporting path is never entered once
            // headers have gone out; the catch also covers a ReflectionException thrown from the
            // superclass call.
            if(QuarkusUtils.headerWritten(invokedObject)){
                return null;
            }
            return super.onMethodBeginTracked(
                    invokedObject,
                    className,
                    methodName,
                    paramValues,
                    transformationId);
        }catch (ReflectionException e){
            if(!e.isCached()){
                logger.error("failed to get header written", e);
            }
            return null;
        }
    }

    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        try{
            // The result of statusCode() is cast to int, so it must be an Integer; any other type
            // throws ClassCastException, which is not caught here.
            return (int) ReflectionUtility.invokeMethod(invokedObject, "statusCode");
        }catch (ReflectionException e){
            if(!e.isCached()){
                logger.error("failed to get http error code", e);
            }
            // A reflection failure yields -1 as the status code.
            return -1;
        }
    }

    @Override
    protected Object getRequest(Object invokedObject, Object[] paramValues) {
        try{
            // Reads the field named request directly rather than calling a method, unlike the
            // async entry interceptor; returns null on failure.
            return ReflectionUtility.getField(invokedObject, "request");
        }catch (ReflectionException e){
            if(!e.isCached()){
                logger.error("failed to get request", e);
            }
            return null;
        }
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // The response object itself serves as the payload.
        return invokedObject;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    public int getInterceptorId() {
        return ID;
    }
}
