/*
 * Marks Play async entry points so the async base class can link later work to a request. Begin
 * passes the call to handleMarkAndProcess and returns no state. End is disabled and empty. The
 * async payload is the Play request header, picked from the intercepted arguments by position
 * according to how many arguments there are.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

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
public class PlayAsyncEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.play.PlayAsyncEntryMarkerInterceptor");
    private static final String NAME = "com.fenvetra.PlayAsyncEntryMarkerInterceptor";
    private static final String DESCRIPTION = "play.PlayAsyncEntryMarkerInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.PlayAsyncEntryMarkerInterceptor.ordinal();

    @Inject
    public PlayAsyncEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager) {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Returns null because end is never called, so there is no state to carry.
        handleMarkAndProcess(invokedObject, methodName, paramValues, transformationId);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    /**
     * Argument values must be passed in, because getAsyncPayload picks the request header from
     * them.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // With end disabled, the empty onMethodEndTracked body is not reached through this flag.
        return false;
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        Object requestHeader = null;
        // Null or empty arguments return null without logging.
        if(paramValues != null && paramValues.length > 0){
            // The index is chosen from the argument count. Nine gives index 2 for PekkoHttpServer
            // and index 8 otherwise; four or five give index 1; seven gives index 2; eleven gives
            // index 10. Any other count logs a warning and returns null.
            switch (paramValues.length){
                case 9:
                    // The class name must match exactly, so a subclass of PekkoHttpServer falls
                    // through to index 8.
                    if ("play.core.server.PekkoHttpServer".equals(invokedObject.getClass().getName())) {
                        requestHeader = paramValues[2];
                    }else {
                        requestHeader = paramValues[8];
                    }
                    break;
                case 5:
                case 4:
                    requestHeader = paramValues[1];
                    break;
                case 7:
                    requestHeader = paramValues[2];
                    break;
                case 11:
                    requestHeader = paramValues[10];
                    break;
                default:
                    logger.warn("Unhandled parameter length, check if the play version is supported");
            }
            logger.debugParams("Play Framework async payload requestHeader is {}", new Object[]{requestHeader});
        }
        return requestHeader;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public int getInterceptorId() {
        return ID;
    }
}
