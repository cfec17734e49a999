package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an incoming Oracle Service Bus proxy service call from the inbound transport context (the
 * second argument): the proxy service's name is the web service, the SOAP action (or the
 * operation) the operation, and the endpoint URI the transport URL.
 */
@Singleton
public class OSBPayloadGenerator implements ISOAPPayloadGenerator {

    /**
     * Each array lists getter chains tried in order; the first non-null value wins, e.g. the
     * service's local name before its full name.
     */
    static final String[] SERVICE_CHAINS = {"getEndPoint.getService.getLocalName", "getEndPoint.getService.getFullName",
            "getEndPoint.getServiceRef.getLocalName"};
    static final String[] OPERATION_CHAINS = {"getRequestMetaData.getHeaders.getSOAPAction", "getOperation"};
    static final String[] URL_CHAINS = {"getURI", "getEndPoint.getURI"};

    @Inject
    public OSBPayloadGenerator() {
    }

    @Override
    public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // The inbound transport context is the second argument; with fewer than two arguments no
        // reflector is made.
        Object inboundContext = paramValues == null || paramValues.length < 2 ? null : paramValues[1];
        return inboundContext == null ? null : new Reflector(inboundContext);
    }

    static final class Reflector implements IEndPointReflector {
        private final Object root;

        Reflector(Object root) {
            this.root = root;
        }

        private String read(String[] chains) {
            for (String chain : chains) {
                // This lookup neither throws nor logs, so a missing getter only moves on to the
                // next chain.
                Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(root, chain);
                if (value != null) {
                    return value.toString();
                }
            }
            return null;
        }

        public String getWebServiceName() {
            return read(SERVICE_CHAINS);
        }

        public String getOperationName() {
            return read(OPERATION_CHAINS);
        }

        public String getWSDLPort() {
            return null;
        }

        public String getTransportURL() {
            return read(URL_CHAINS);
        }

        public String getWSDLFile() {
            return null;
        }

        public String getSoapAction() {
            // Only the SOAPAction header chain, without falling back to the operation as
            // getOperationName does.
            return read(new String[]{OPERATION_CHAINS[0]});
        }
    }
}
