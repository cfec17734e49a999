/*
 * Hands out a new CXFMessageReflector for each intercepted call, built from the first call
 * argument and the current path-segment limit. The limit is one static volatile value that every
 * instance shares, and CXFRuleApplier changes it when the node property changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CXFPayLoadGenerator implements ISOAPPayloadGenerator {
	/**
	 * number of path segments to use in forming a BT name for REST interceptor
	 */
	private static volatile int nSegments = 3;
	
	@Inject
	public CXFPayLoadGenerator() {
	}

	public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
		// Assumes paramValues holds at least one element and that the first one is the CXF
		// message.
		return new CXFMessageReflector(paramValues[0], nSegments);
	}
	
	static void setMaxPathSegments(int newMaxSegmentsValue) {
		nSegments = newMaxSegmentsValue;
	}

}
