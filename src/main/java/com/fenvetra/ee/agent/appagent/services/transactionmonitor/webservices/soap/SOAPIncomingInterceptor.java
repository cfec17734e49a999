/*
 * Intercepts entry into SOAP handling methods, locating the SOAP message through an extract config
 * chosen by transformation id. When trace context propagation is enabled, it reads traceparent and
 * tracestate from the message. It then reads the correlation headers. Only if a non-empty
 * singularity header is present does it set up correlation and hand off to POJO entry-point
 * processing, merging whether this call owns the correlation into the returned state. Every other
 * path, including any thrown error, returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SOAPIncomingInterceptor extends APOJOEntryPointInterceptor implements IBasicRequestReflector {
    private final static int ID = FastInterceptorClassRegistry.Id.SOAPIncomingInterceptor.ordinal();
    private final static String NAME = "com.fenvetra.SOAPIncomingInterceptor";
    private final static String DESC = "entry.webservice.SOAPIncoming";

    private final ITransactionMonitor txMonitor;

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SOAPIncomingInterceptor(ATEPConstructorArgs args, TraceContextConfiguration traceContextConfiguration) {
        super(args);
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public String getHeader(Object soapMessage, String headerName) {
        try {
            return SOAPCorrelationUtil.readHeader(soapMessage, headerName);
        } catch (Exception e) {
            logger.warn("Error reading correlation info from SOAP message", e);
            return null;
        }
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        MethodInvocationDataGathererConfig soapMessageExtractConfig = SOAPMessageTransformationContext.getSOAPMessageExtractConfig(transformationId);
        logger.debug("SOAP Outgoing Interceptor on method begin");
        logger.debugParams("SOAP message extract config {}", soapMessageExtractConfig);
        // Transformations without a SOAP extract config are not handled; null means no entry
        // state.
        if (soapMessageExtractConfig == null) {
            return null;
        }
        // Return value is passed as null because this runs at method begin, before any result
        // exists.
        Object soapMessage = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, null, soapMessageExtractConfig);
        logger.debugParams("SOAP message extracted {}", soapMessage);
        if (soapMessage == null) {
            return null;
        }

        try {
            // Trace context is set up independently of correlation, so it can be applied even when
            // this method later returns null for lack of a singularity header.
            if (traceContextConfiguration.isPropagationEnabled()) {
                // trace context propagation
                String traceparentHeader = SOAPCorrelationUtil.readHeader(soapMessage, "traceparent");
                // A null or empty traceparent skips trace context entirely; tracestate is read
                // only once traceparent is present.
                if (!StringOperations.isEmpty(traceparentHeader)) {
                    String tracestateHeader = SOAPCorrelationUtil.readHeader(soapMessage, "tracestate");
                    txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }

            // entry correlation
            CorrelationHeaders headers = getHttpCorrelation(soapMessage);
            logger.debugParams("Read transaction header [{}]", headers);

            // No singularity header means no correlation and no POJO handoff.
            if (StringOperations.isEmpty(headers.getSingularityHeader())) {
                return null;
            }

            // Whether this call owns the correlation setup, carried in the returned state by
            // mergeStatus together with the POJO state.
            boolean ownsCrc = txMonitor.setUpCorrelation(headers);

            logger.debug("Handing off to POJO....");
            return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
        } catch (Throwable t) {
            logger.warn("Error reading correlation info from SOAP message", t);
        }

        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.correlation.SoapCorrelation.SOAPIncomingInterceptor";
    }
}
