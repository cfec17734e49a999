/*
 * Marks an intercepted servlet call as the start of an async transaction, using the call's second
 * argument as the async payload. All the work happens in the begin hook through the inherited
 * handleMarkAndProcess, which pulls the payload back through getAsyncPayload. The end hook does
 * nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OSBServletEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor
{

    private static final String INTERCEPTOR = "OSBServletEntryMarkerInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.OSBServletEntryMarkerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.OSBServletEntryMarkerInterceptor";
    /**
     * Plain concatenation with no separator, so the value is
     * "entry.esb.osbOSBServletEntryMarkerInterceptor".
     */
    private static final String DESCRIPTION = "entry.esb.osb" + INTERCEPTOR;

    @Inject
    public OSBServletEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
                                            AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager)
    {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId)
    {
        // The base class drives the marking and calls back into getAsyncPayload with the same
        // arguments.
        handleMarkAndProcess(invokedObject, methodName, paramValues, transformationId);
        // Returns null, so no state reaches onMethodEndTracked, which ignores it anyway.
        return null;
    }

    /**
     * Left empty on purpose, because marking is complete once the method begins.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {

    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }


    /**
     * Precondition: paramValues holds at least two elements, or indexing [1] throws.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        // the second parameter is used as the async payload
        return paramValues[1];
    }

    /**
     * Answers true, asking for the parameter values to be supplied to onMethodBeginTracked;
     * getAsyncPayload indexes into that array.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }
}
