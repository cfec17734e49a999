/*
 * Marks a web-service entry as async once the intercepted method ends, provided the web-service
 * entry configuration is enabled. The async payload is the underlying response object, reached
 * through the inbound context (the second argument), its opaque data map and the response wrapper
 * stored in that map. Any missing link in that chain yields a null payload, and reflection errors
 * are logged only when they are not cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OSBWebServiceEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor
{

    private static final String INTERCEPTOR = "OSBWebServiceEntryMarkerInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSB." + INTERCEPTOR);

    private static final int ID = FastInterceptorClassRegistry.Id.OSBWebServiceEntryMarkerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.OSBWebServiceEntryMarkerInterceptor";
    private static final String DESCRIPTION = "entry.webservice.OSBWebServiceEntryMarkerInterceptor";
    /**
     * Shared with OSBWebServiceEntryInterceptor through the same configuration type, so both are
     * switched on and off by the same flag.
     */
    private final OSBWebServiceEntryConfiguration osbWebServiceEntryConfiguration;

    @Inject
    public OSBWebServiceEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration,
        AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
        ThreadLocalManager threadLocalManager, OSBWebServiceEntryConfiguration osbWebServiceEntryConfiguration)
    {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
        this.osbWebServiceEntryConfiguration = osbWebServiceEntryConfiguration;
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
     * Marking happens in the end hook rather than the begin hook, and only when the configuration
     * is enabled; otherwise the call is left unmarked.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
        Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        if (this.osbWebServiceEntryConfiguration.isEnabled()) {
            handleMarkAndProcess(invokedObject, methodName, paramValues, transformationId);
        }
    }

    /**
     * Returns null when paramValues[1] is null or reflection fails. Exceptions flagged as cached
     * are not logged again.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        try {
            if (paramValues[1] != null) {
                return getPayload(paramValues[1]);
            } else {
                logger.debug("inboundContext is null, unable to get payload");
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get payload", e);
            }
        }
        return null;
    }

    private Object getPayload(Object inboundContext) throws ReflectionException {

        // the payload is the response wrapped in the opaque data of the inbound context
        Object opaqueMapObject = ReflectionUtility.invokeMethod(inboundContext, "getOpaqueData"); // might throw ReflectionException

            if (opaqueMapObject instanceof Map == false) {
                return null;
            }

            Map opaqueMap = (Map) opaqueMapObject;

            // Looks up the response wrapper under a fixed key, then reads its "response" property
            // by name through a simple getter.
            Object responseWrapper = opaqueMap.get("javax.servlet.http.response");
            if (responseWrapper != null) {
                return ReflectionUtility.invokeSimpleGetterRecursiveWithString(responseWrapper, "response");
            } else {
                logger.trace("responseWrapper is null, will not mark entry as async");
                return null;
            }
    }

    /**
     * Answers true, asking for the parameter values to be supplied to the interceptor hooks,
     * because getAsyncPayload reads paramValues[1].
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }
}
