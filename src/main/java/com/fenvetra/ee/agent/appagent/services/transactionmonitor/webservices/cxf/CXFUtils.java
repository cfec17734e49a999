package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tells a CXF REST message apart from other message types by its exact runtime class name.
 * CXFServiceInterceptor calls it to skip REST requests.
 */
@Singleton
public class CXFUtils {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.cxf.CXFUtils");
	private static final String restMessageClassName = "org.apache.cxf.message.MessageImpl";

    @Inject
	public CXFUtils() {
	}

	/**
	 * Check if the given Message object is a REST input
	 */
	public boolean isRestRequest(Object message) {
		if (logger.isDebugEnabled()) {
			logger.debugParams("checking request message class {}", message.getClass().getName());
		}

		// Exact string equality, so a subclass of MessageImpl is not counted as REST. A null
		// message throws NullPointerException here.
		return message.getClass().getName().equals(restMessageClassName);
	}


}
