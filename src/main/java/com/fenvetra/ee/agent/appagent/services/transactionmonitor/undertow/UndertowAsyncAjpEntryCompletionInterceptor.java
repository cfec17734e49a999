/*
 * Completion interceptor for AJP responses, built on the shared async HTTP completion base class.
 * Both payload and response lookups ignore the call's parameters. They read the exchange out of
 * the intercepted object through undertowReflectorUtils, so the base class gets the same object
 * for both roles. The constructor passes the four shared async services to the superclass and
 * keeps only the reflector helper for itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Completion interceptor for AJP responses; the payload is the exchange taken from the AJP response object.
 */
@Singleton
public class UndertowAsyncAjpEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {

    /**
     * The ordinal of the matching FastInterceptorClassRegistry.Id constant, so reordering that
     * enum changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.UndertowAsyncAjpEntryCompletionInterceptor.ordinal();

    private static final String INTERCEPTOR = "UndertowAsyncAjpEntryCompletionInterceptor";

    /**
     * Comes to "com.fenvetra.undertow.UndertowAsyncAjpEntryCompletionInterceptor" and also
     * builds the logger category.
     */
    private static final String NAME = "com.fenvetra.undertow." + INTERCEPTOR;

    private static final String DESCRIPTION = "entry." + INTERCEPTOR;

    /**
     * The category repeats the package prefix, giving
     * "com.fenvetra.tm.undertow.com.singularity.undertow.UndertowAsyncAjpEntryCompletionInterceptor".
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.undertow." + NAME); 
    
    /**
     * The only state this class holds; both lookup methods go through it.
     */
    private final UndertowReflectorUtils undertowReflectorUtils;
    
    @Inject
    public UndertowAsyncAjpEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil transactionUtil, UndertowHttpResponseReflector undertowHttpResponseReflector, ThreadLocalManager threadLocalManager, UndertowReflectorUtils undertowReflectorUtils) {
        super(asyncPayloadContextMap, transactionUtil, undertowHttpResponseReflector, threadLocalManager);
        this.undertowReflectorUtils=undertowReflectorUtils;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // The exchange is resolved from the invoked object. The logger is passed along so the
        // helper logs under this class's category.
        return undertowReflectorUtils.getHttpExchangeFromAjpResponse(logger, invokedObject);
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
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        // Same lookup as getPayload, so payload and response object refer to one exchange.
        return undertowReflectorUtils.getHttpExchangeFromAjpResponse(logger, invokedObject);
    }

}
