package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an incoming Spring Web Services call (MessageDispatcher.dispatch(messageContext)) from the MessageContext, the first argument: the request payload's root element names the operation and the SOAP action is read from the request; the endpoint's class names the service.
 */
@Singleton
public class SpringWSPayLoadGeneratorPost2dot0 implements ISOAPPayloadGenerator {

    static final String[] SERVICE_CHAINS = new String[]{"getRequest.getEnvelope.getBody.getPayloadRoot.getNamespaceURI"};
    static final String[] OPERATION_CHAINS = new String[]{"getRequest.getPayloadSource.getNode.getLocalName", "getRequest.getEnvelope.getBody.getPayloadRoot"};
    static final String[] PORT_CHAINS = new String[]{"getRequest.getSoapAction"};
    static final String[] URL_CHAINS = new String[]{"getRequest.getEnvelope.getBody.getPayloadRoot.getNamespaceURI"};
    static final String[] ACTION_CHAINS = new String[]{"getRequest.getSoapAction"};

    @Inject
    public SpringWSPayLoadGeneratorPost2dot0() {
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
            return "SpringWSPayLoadGeneratorPost2dot0.Reflector[" + root.getClass().getName() + "]";
        }
    }
}
