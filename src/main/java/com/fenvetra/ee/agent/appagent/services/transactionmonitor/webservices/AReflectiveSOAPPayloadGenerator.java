package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Reads an incoming SOAP call from the first argument through getter chains; each subclass gives
 * its chains for the service, operation, port, transport URL and SOAP action.
 */
public abstract class AReflectiveSOAPPayloadGenerator implements ISOAPPayloadGenerator {

    private final String[] serviceChains;
    private final String[] operationChains;
    private final String[] portChains;
    private final String[] urlChains;
    private final String[] actionChains;

    protected AReflectiveSOAPPayloadGenerator(String[] serviceChains, String[] operationChains, String[] portChains,
                                              String[] urlChains, String[] actionChains) {
        this.serviceChains = serviceChains;
        this.operationChains = operationChains;
        this.portChains = portChains;
        this.urlChains = urlChains;
        this.actionChains = actionChains;
    }

    @Override
    public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Only the first argument is read. With null or empty arguments, or a null first argument,
        // no reflector is returned.
        Object root = paramValues == null || paramValues.length == 0 ? null : paramValues[0];
        return root == null ? null : new Reflector(root);
    }

    /**
     * Reads each value through the first getter chain that gives one; names given as qualified
     * names are reduced to their local part.
     */
    class Reflector implements IEndPointReflector {
        private final Object root;

        Reflector(Object root) {
            this.root = root;
        }

        private String read(String[] chains) {
            for (String chain : chains) {
                // The chains are tried in order and the first non-null value wins, so put the most
                // specific chain first.
                Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(root, chain);
                if (value != null) {
                    return QNameUtil.getName(value);
                }
            }
            return null;
        }

        public String getWebServiceName() {
            return read(serviceChains);
        }

        public String getOperationName() {
            return read(operationChains);
        }

        public String getWSDLPort() {
            return read(portChains);
        }

        public String getTransportURL() {
            for (String chain : urlChains) {
                Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(root, chain);
                if (value != null) {
                    // A URL is used as its toString and is not reduced to a local name.
                    return value.toString();
                }
            }
            return null;
        }

        public String getWSDLFile() {
            String url = getTransportURL();
            // For example, a transport URL u gives u + "?wsdl"; with no URL the result is null.
            return url == null ? null : url + "?wsdl";
        }

        public String getSoapAction() {
            return read(actionChains);
        }

        @Override
        public String toString() {
            // The root is never null here, since getReflector only builds a Reflector for a
            // non-null first argument.
            return AReflectiveSOAPPayloadGenerator.this.getClass().getSimpleName() + ".Reflector[" + root.getClass().getName() + "]";
        }
    }
}
