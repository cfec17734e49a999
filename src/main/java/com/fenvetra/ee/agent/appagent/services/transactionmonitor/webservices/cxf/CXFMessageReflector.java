/*
 * Reads endpoint names for a monitored CXF call from the message, which the constructor casts to a
 * Map and queries by fixed property keys. getWebServiceName uses the WSDL service entry if it is
 * present, and otherwise builds a name from the request path, cut to a set number of segments.
 * Port and operation names go through safeGetKey, which turns each value to text and drops the
 * namespace prefix. Every message name, header name and header method constant here is also shared
 * with the service interceptor, which uses them to find SOAP headers by reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

public class CXFMessageReflector implements IEndPointReflector {
	
	private static final IADLogger logger =ADLoggerFactory.getLogger("com.fenvetra.tm.cxf.CXFMessage");
	public static final String NAME_SPACE_DELIMITER_END = "}";
	public static final String GET_LOCAL_PART = "getLocalPart";
	public static final String QNAME_CLASS = "javax.xml.namespace.QName";
	public static final String SOAP_MESSAGE_GET_HEADERS_METHOD = "getHeaders";
	public static final String SOAP_MESSAGE_GET_HEADER_METHOD = "getHeader";
	public static final String HEADER_GET_NAME_METHOD = "getName";
	public static final String CXF_HEADER_NAME = "org.apache.cxf.headers.Header.list";
	public static final String HEADER_CLASS_NAME = "org.apache.cxf.headers.Header";
	public static final String HEADER_SET_OBJECT_METHOD = "setObject";
	public static final String HEADER_GET_OBJECT_METHOD = "getObject";
	
	
	public static final String PORT_NAME_KEY = "javax.xml.ws.wsdl.port";
	public static final String WEB_SERVICE_NAME_KEY = "javax.xml.ws.wsdl.service";
	public static final String OPERATION_NAME_KEY = "javax.xml.ws.wsdl.operation";
	public static final String PATH_INFO_KEY = "org.apache.cxf.message.Message.PATH_INFO";
	public static final String REST_MESSAGE_KEY = "org.apache.cxf.rest.message";
	
		
	/**
	 * Cast from the constructor argument, so a message that is not a Map fails with
	 * ClassCastException when the reflector is built, not on a later lookup.
	 */
	private Map soapMessage;
	
	/**
	 * Copied from the generator's shared setting when this reflector is created, so a later change
	 * to that setting does not reach a reflector that already exists.
	 */
	private int maxPathSegments;
	
	public CXFMessageReflector(Object soapMessage, int maxPathSegments) {
		this.soapMessage = (Map) soapMessage;
		this.maxPathSegments = maxPathSegments;
	}

	public String getWebServiceName() {
		String result = "";
		Object qName  = soapMessage.get(WEB_SERVICE_NAME_KEY);
		// No WSDL service entry means the name has to come from the path info instead.
		if (qName == null) {
			// likely a REST service, get info from path info
			final String pathInfo = safeGetKey(PATH_INFO_KEY);
			if (StringOperations.isNotEmpty(pathInfo)) {
				result = StringOperations.getFirstNSegmentName(pathInfo, maxPathSegments);
				// Query text is cut off after segment selection; for example "orders/42?x=1" has
				// '?' at index 9, so it becomes "orders/42". A '?' at index 0 is kept, because
				// only a positive index is cut.
				final int paramDelimiter = result.indexOf('?');
				if ( paramDelimiter > 0 ) {
					result = result.substring(0, paramDelimiter);
				}
			}
			logger.debugParams("read pathinfo: {}", result);
		} else {
			// SOAP service
			result = QNameUtil.getName(qName);
			logger.debugParams("read qName: {}", result);
		}
		return result;
	}
	
	public String getWSDLPort() {
	    String result = safeGetKey(PORT_NAME_KEY);
		logger.debugParams("read WSDL Port {}", result);
		return result;
	}
	
	public String getOperationName() {
	    String result = safeGetKey(OPERATION_NAME_KEY);
		logger.debugParams("read operation name {}", result);
		return result;
	}
	/**
	 * This method gets the value corresponding to key parameter. 
	 * And strips the NameSpace from it.
	 */
	private String safeGetKey(String key){
		// A missing key gives an empty string, never null, so callers can log or compare the
		// result without a null check.
		String result;
		Object value = soapMessage.get(key);
		if (value != null) {
			result = stripNameSpace(value.toString());
		} else {
			result = "";
		}
		return result;
	}
	
	  private String stripNameSpace(String name)
	    {
	      // Keeps the text after the first "}"; for example "{ns}Port" gives "Port". A "}" at
	      // index 0 is not treated as a prefix, and the name is returned whole.
	      if (name.indexOf(NAME_SPACE_DELIMITER_END) > 0)
	        return name.substring(name.indexOf(NAME_SPACE_DELIMITER_END) + 1, name.length());
	      return name;
	    }

	/**
	 * This and the two methods below throw UnsupportedOperationException on every call, so no
	 * caller may rely on them for CXF.
	 */
	public String getTransportURL() {
		throw new UnsupportedOperationException();
	}

	public String getWSDLFile() {
		throw new UnsupportedOperationException();
	}

	public String getSoapAction() {
		throw new UnsupportedOperationException();
	}

}
