/*
 * Async entry-marker interceptor for Undertow, built on the shared entry-marker base class. It
 * supplies the interceptor id, name and description. Its one piece of behaviour is
 * getAsyncPayload, which returns the intercepted object as the payload and ignores the method
 * name, arguments and transformation id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UndertowAsyncEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor {

    /**
     * Static and shared by every instance. It is used only by getAsyncPayload.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.undertow.UndertowAsyncEntryMarkerInterceptor");
    
    private static final int ID = FastInterceptorClassRegistry.Id.UndertowAsyncEntryMarkerInterceptor.ordinal();

    /**
     * Unlike the completion interceptors, this name and the description below are plain literals
     * rather than being built from a shared INTERCEPTOR constant.
     */
    private static final String NAME = "com.fenvetra.UndertowAsyncEntryMarkerInterceptor";
    
    private static final String DESCRIPTION = "undertow.UndertowAsyncEntryMarkerInterceptor";

    @Inject
    public UndertowAsyncEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager) {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues,
            int transformationId) {
        // The guard avoids allocating the parameter array when debug logging is off.
        if(logger.isDebugEnabled()){
            logger.debugParams("returning async payload {}", new Object[]{invokedObject});
        }
        // A null invokedObject, as from a static method, is returned unchanged as a null payload.
        return invokedObject;
    }

}
