package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where, for each instrumented method (by transformation id), the SOAP message is found among
 * the call's objects: the rules that correlate SOAP over custom transports register it, and the
 * SOAP incoming and outgoing interceptors look it up.
 */
public class SOAPMessageTransformationContext {

    /**
     * Registration and lookups may happen on different threads.
     */
    private static final Map<Integer, MethodInvocationDataGathererConfig> EXTRACT_CONFIGS =
            new ConcurrentHashMap<Integer, MethodInvocationDataGathererConfig>();

    private SOAPMessageTransformationContext() {
    }

    public static void register(int transformationId, MethodInvocationDataGathererConfig extractConfig) {
        // ConcurrentHashMap holds no null values, so a null config unregisters the method instead.
        if (extractConfig == null) {
            EXTRACT_CONFIGS.remove(transformationId);
        } else {
            EXTRACT_CONFIGS.put(transformationId, extractConfig);
        }
    }

    /**
     * The extract config of the method, or null when it has none.
     */
    public static MethodInvocationDataGathererConfig getSOAPMessageExtractConfig(int transformationId) {
        return EXTRACT_CONFIGS.get(transformationId);
    }
}
