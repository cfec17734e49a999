/*
 * Detects a web-service entry point and starts a business transaction for it when the web-service
 * entry configuration is enabled. Before the transaction begins, it reads two kinds of inbound
 * context: the correlation header and the W3C traceparent/tracestate headers. Both are read from
 * the second call argument, but only when no transaction is active yet. Headers are found through
 * the inbound context's opaque data map, which holds the servlet request under a fixed key, and
 * RequestReflector then reads the named header. SOAP payload details come from the injected
 * OSBPayloadGenerator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OSBWebServiceEntryInterceptor extends AWebserviceEntryPointInterceptor implements IBasicRequestReflector
{
    private static final String INTERCEPTOR = "OSBWebServiceEntryInterceptor";

    private static final int ID = FastInterceptorClassRegistry.Id.OSBWebServiceEntryInterceptor.ordinal();
    private static final String LOGGER_NAME = "com.fenvetra.OSB." + INTERCEPTOR;
    private final OSBPayloadGenerator payloadGenerator;
    private static final String NAME  = "com.fenvetra.OSBWebServiceEntryInterceptor";
    private static final String DESCRIPTION = "entry.webservice." + NAME;
    /**
     * Taken from the constructor args and used to seed correlation and trace context for the new
     * transaction.
     */
    private final ITransactionMonitor txMonitor;
    private final OSBWebServiceEntryConfiguration osbWebServiceEntryConfiguration;

    @Inject
    public OSBWebServiceEntryInterceptor(OSBPayloadGenerator osbPayloadGenerator, ATEPConstructorArgs args, OSBWebServiceEntryConfiguration osbWebServiceEntryConfiguration)
    {
        super(args);
        this.payloadGenerator = osbPayloadGenerator;
        this.txMonitor = args.getTransactionMonitor();
        this.osbWebServiceEntryConfiguration = osbWebServiceEntryConfiguration;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    protected ISOAPPayloadGenerator getSOAPPayloadReflector()
    {
        return payloadGenerator;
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
     * The enable flag is checked on every call, so a configuration change takes effect on the next
     * intercepted call. When disabled, null is returned and no entry is detected.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        if (this.osbWebServiceEntryConfiguration.isEnabled()) {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        } else {
            logger.trace("OSB WebService config is disabled, not detecting entry");
            return null;
        }
    }

    /**
     * Does nothing when a transaction already exists. Otherwise it reads headers from
     * paramValues[1] and sets up correlation only if the singularity header is non-empty; a null
     * inbound context leaves the headers EMPTY.
     */
    @Override
    protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        if (btContext.getCurrentTransaction() == null) {
            CorrelationHeaders headers = CorrelationHeaders.EMPTY;
            if (paramValues[1] != null) {
                headers = getHttpCorrelation(paramValues[1]);
            } else {
                logger.debug("inboundContext is null, unable to get correlation header");
            }

            if (StringOperations.isNotEmpty(headers.getSingularityHeader())) {
                logger.traceParams("Correlation header found: {}", headers);
                txMonitor.setUpCorrelationSelfCleanup(headers);
            } else {
                logger.trace("Correlation header not found");
            }
        }
    }

    @Override
    protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        if (btContext.getCurrentTransaction() != null) {
            // no need to read trace context because transaction already exists
            return;
        }
        // the inbound context is the second parameter
        final Object inboundContext = paramValues[1];
        if (inboundContext == null) {
            // Without an inbound context there are no headers to read, so trace context is
            // skipped.
            return;
        }
        try {
            String traceparentHeader = getTraceparentHeader(inboundContext);
            // tracestate is only looked at when traceparent is present; a tracestate on its own is
            // ignored.
            if (StringOperations.isEmpty(traceparentHeader)) {
                return;
            }
            String tracestateHeader = getTracestateHeader(inboundContext);
            txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
        } catch (ReflectionException e) {
            // Exceptions flagged as cached are not logged again, which keeps repeated failures
            // from flooding the debug log.
            if (!e.isCached()) {
                logger.debug("Unable to get trace context headers", e);
            }
        }
    }

    protected String getTraceparentHeader(Object inboundContext) throws ReflectionException {
        return getHeader(inboundContext, "traceparent");
    }

    protected String getTracestateHeader(Object inboundContext) throws ReflectionException {
        return getHeader(inboundContext, "tracestate");
    }

    /**
     * Resolves getOpaqueData(), requires a Map, looks up "javax.servlet.http.request" and reads
     * the header from that request. It returns null at any missing step or on a
     * ReflectionException, so the callers above never actually see the declared exception.
     */
    @Override
    public String getHeader(Object inboundContext, String headerName) {
        try {

            Object opaqueMapObject = ReflectionUtility.invokeMethod(inboundContext, "getOpaqueData"); // might throw ReflectionException

            if (opaqueMapObject instanceof Map == false) {
                return null;
            }
            Map opaqueMap = (Map) opaqueMapObject;

            Object request = opaqueMap.get("javax.servlet.http.request");
            if (request == null) {
                return null;
            }
            return RequestReflector.getInstance().getHeader(request, headerName);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get correlation header", e);
            }
            return null;
        }
    }

    @Override
    public String getLoggerName()
    {
        return LOGGER_NAME;
    }

}
