/*
 * Static registry that ties an object to the correlation headers set on it.
 * AsyncCustomCallInterceptor writes headers here against a call argument, and
 * CustomReceiverInterceptor reads them back from an argument of the receiving method. Keys are
 * compared by identity, so only the same instance finds its headers. The map's size is bounded by
 * a limit read from the named property of the TransactionMonitoringService.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Map for correlation between an object and its correlation headers
 * 
 */
public class CustomCorrelationMap {
	private static AdaptableConcurrentHashMap<Object, Map<String, String>> correlationObjectVsHeader = new BoundedConcurrentReferenceHashMapBuilder()
			.withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS)).withServiceName("TransactionMonitoringService")
			.withPropertyName("CustomCorrelationMap-correlationObjectVsHeader-limit").build();

    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.custom." + CustomCorrelationMap.class.getSimpleName());


	public static Map<String, String> getCorrelationHeaderForObject(Object correlationObject) {
		if (logger.isDebugEnabled()) {
			logger.trace("get [header for object :" + correlationObject.getClass() + "." + System.identityHashCode(correlationObject) + "] from map :"
					+ correlationObjectVsHeader);
		}

		// Returns null when no header was ever set for this instance.
		return correlationObjectVsHeader.get(correlationObject);
	}

	public static void setCorrelationHeaderForObject(Object correlationObject, String name, String value) {
		if (logger.isDebugEnabled()) {
			logger.trace("set  [object :" + correlationObject.getClass() + "." + System.identityHashCode(correlationObject) + ", header :" + value
					+ "] from map :" + correlationObjectVsHeader);
		}

		// The inner map is created on the first set and reused after that, so new names add
		// entries and a repeated name overwrites its value.
		Map<String, String> header = correlationObjectVsHeader.get(correlationObject);
		if (header == null) {
			header = new HashMap<>();
			correlationObjectVsHeader.put(correlationObject, header);
		}
		// Each object's inner map is a plain HashMap, so puts to it are synchronized on that map
		// itself.
		synchronized (header) {
			header.put(name, value);
		}
	}
}
