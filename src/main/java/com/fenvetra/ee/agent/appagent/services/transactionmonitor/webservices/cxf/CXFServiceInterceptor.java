/*
 * Entry-point interceptor for CXF JAX-WS services. It drops REST messages and messages with no
 * usable first argument, then hands the rest to the shared web-service entry logic. That logic
 * calls back here for the payload generator and for reading headers. Correlation and trace-context
 * values come from SOAP headers, which getHeader finds by reflection on the CXF SoapMessage.
 * Header names are matched against each header's QName, and the header object's text content is
 * returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CXFServiceInterceptor extends AWebserviceEntryPointInterceptor implements IBasicRequestReflector { 
	private static final int ID = FastInterceptorClassRegistry.Id.CXFServiceInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.CXFServiceInterceptor";
	private static final String DESCRIPTION = "entry.webservice.cxf.Service";
	
	private static final String APACHE_CXF_SOAP_MESSAGE_CLASS = "org.apache.cxf.binding.soap.SoapMessage";
	
	private final CXFPayLoadGenerator payLoadGenerator;
	private final CXFUtils cxfUtils;
	
    @Inject
	public CXFServiceInterceptor(
		ATEPConstructorArgs args,
		CXFPayLoadGenerator payLoadGenerator,
		CXFUtils cxfUtils
	) {
		super(args);
		this.payLoadGenerator = payLoadGenerator;
		this.cxfUtils = cxfUtils;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {

		// Returning null here means the call is not tracked, and the superclass entry logic is
		// never run.
		if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
			logger.debug("not a CXF JAX-WS request");
			return null;
		}
		
		// A REST message object is not handled by this JAX-WS path.
		if (cxfUtils.isRestRequest(paramValues[0])) {
			logger.debug("not a CXF JAX-WS request");
			return null;
		}
		
		logger.debug("Process CXF JAX-WS request");
		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}

	public int getInterceptorId() {
		return ID;
	}
	
	@Override
	protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
		return payLoadGenerator;
	}
	
	/**
	 * Overriding to read correlation headers 
	 */
	@Override
	protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
		Object soapMessage = paramValues[0];
		if (soapMessage == null) {
			return;
		}
		
		CorrelationHeaders headers = getHttpCorrelation(soapMessage);
    	// The correlation headers are stored only when the singularity header is non-empty, so a
    	// message without it leaves the BT context as it was.
    	if (StringOperations.isNotEmpty(headers.getSingularityHeader())) {
    		TransactionMonitoringService.getTransactionMonitor().getBTContext().setCorrelationHeaders(headers);
    		logger.debugParams("Set correlation headers {}", headers);
    	}
	}
	
	@Override
	protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
		Object soapMessage = paramValues[0];
		if (soapMessage == null) {
			return;
		}
		String traceparentHeader = getHeader(soapMessage, "traceparent");
		// tracestate is read only after traceparent is found, and it may still be null when it is
		// passed on.
		if (StringOperations.isEmpty(traceparentHeader)) {
			return; // only set context if traceparent header is set
		}
		String tracestateHeader = getHeader(soapMessage, "tracestate");
		TransactionMonitoringService.getTransactionMonitor().setUpTraceContext(traceparentHeader, tracestateHeader);
	}


	@Override
	public String getHeader(Object message, String name) {
		try {
			String msgClassName =message.getClass().getName();
			// The message's exact runtime class name is compared, ignoring case, so a subclass of
			// SoapMessage gets null here.
			if (!StringOperations.eqIgnoresCase(
					APACHE_CXF_SOAP_MESSAGE_CLASS ,msgClassName)) {
				logger.debugParams("cannot read header, un-supported soap message class {}", msgClassName);
				return null;
			}
			
			
			Object headers = ReflectionUtility.invokeSimpleGetter(message, CXFMessageReflector.SOAP_MESSAGE_GET_HEADERS_METHOD);
			if (headers == null) {
				return null;
			}
			List headerList = (List) headers;
			logger.debugParams("Found SOAP Headers Size [{}]", headerList.size());
			for (int i=0; i<headerList.size(); i++) {
				Object header = headerList.get(i);
				if (header == null) {
					continue;
				}
				
				final Object qname = ReflectionUtility.invokeSimpleGetter(header, CXFMessageReflector.HEADER_GET_NAME_METHOD);
				final String hName = QNameUtil.getName(qname);
				logger.debugParams("Matching SOAP Header {}", hName);
				
				// Names are compared case-sensitively, and the first matching header wins, even if
				// later headers share the name.
				if (StringOperations.isEmpty(hName) || !name.equals(hName)) {
					continue;
				}
				
				Object headerObj = ReflectionUtility.invokeMethod(header, CXFMessageReflector.HEADER_GET_OBJECT_METHOD);
				logger.debugParams("Header object type [{}]", headerObj.getClass().getName());
				// The header object's getTextContent is called by reflection, and its result is
				// cast to String.
				return (String) ReflectionUtility.invokeMethod(headerObj, "getTextContent");
			}
			return null;
		} catch (ReflectionException e) {
			// Reflection failures are logged only when the exception is not marked as cached, and
			// the method returns null in both cases.
			if (!e.isCached()) {
				logger.error("Error in getting SOAP headers ", e);
			}
			return null;
		}
	}
	
	public String getName() {
		return NAME ;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	public String getLoggerName() {
		return "com.fenvetra.tm.ws.CXFServiceInterceptor";
	}
}
