package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an incoming TIBCO BusinessWorks SOAP call from the SOAP event context, the first argument: service, operation, port and SOAP action from its WSDL binding information.
 */
@Singleton
public class TibcoPayloadGenerator implements ISOAPPayloadGenerator {

    static final String[] SERVICE_CHAINS = new String[]{"getServiceName", "getService"};
    static final String[] OPERATION_CHAINS = new String[]{"getOperationName", "getOperation"};
    static final String[] PORT_CHAINS = new String[]{"getPortName", "getPort"};
    static final String[] URL_CHAINS = new String[]{"getEndpointURL", "getURL"};
    static final String[] ACTION_CHAINS = new String[]{"getSoapAction"};

    @Inject
    public TibcoPayloadGenerator() {
    }

    @Override
    public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object root = paramValues == null || paramValues.length == 0 ? null : paramValues[0];
        return root == null ? null : new Reflector(root);
    }

    /**
     * Reads each value through the first getter chain that gives one; names given as qualified
     * names are reduced to their local part.
     */
    static class Reflector implements IEndPointReflector {
        private final Object root;

        Reflector(Object root) {
            this.root = root;
        }

        private String read(String[] chains) {
            for (String chain : chains) {
                Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(root, chain);
                if (value != null) {
                    return QNameUtil.getName(value);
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
            return read(PORT_CHAINS);
        }

        public String getTransportURL() {
            for (String chain : URL_CHAINS) {
                Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(root, chain);
                if (value != null) {
                    return value.toString();
                }
            }
            return null;
        }

        public String getWSDLFile() {
            String url = getTransportURL();
            return url == null ? null : url + "?wsdl";
        }

        public String getSoapAction() {
            return read(ACTION_CHAINS);
        }

        @Override
        public String toString() {
            return "TibcoPayloadGenerator.Reflector[" + root.getClass().getName() + "]";
        }
    }
}
