package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveWebServiceClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of a Spring Web Services client call (WebServiceTemplate.marshalSendAndReceive(uri, request, callback)): the URI is the endpoint, the request object's class names the operation, the template's default URI stands in when none is passed.
 */
@Singleton
public class SpringWebServiceClientInterceptor extends AReflectiveWebServiceClientInterceptor {

    private static final String NAME = "com.fenvetra.SpringWebServiceClientInterceptor";
    private static final String DESCRIPTION = "exit.webservice.SpringWebServiceClientInterceptor";
    /**
     * The ID is the enum ordinal, so reordering or inserting constants in the registry's Id enum
     * changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringWebServiceClientInterceptor.ordinal();

    static final String[] SERVICE_CHAINS = new String[]{"getDefaultUri"};
    static final String[] URL_CHAINS = new String[]{"getDefaultUri"};
    /**
     * This chain runs on the template, so it would give the template's class name. The nested
     * InvokeInfo returns the request's class name instead.
     */
    static final String[] OPERATION_CHAINS = new String[]{"getClass.getSimpleName"};
    static final String[] ACTION_CHAINS = new String[]{"getDefaultUri"};

    @Inject
    public SpringWebServiceClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver) {
        super(args, backendResolver, SERVICE_CHAINS, URL_CHAINS, OPERATION_CHAINS, ACTION_CHAINS);
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return new InvokeInfo(invokedObject, className, methodName, paramValues);
    }

    /**
     * Reads the URI and the request from the arguments, the rest through the getter chains.
     */
    static class InvokeInfo extends AReflectiveWebServiceClientInterceptor.InvokeInfo {

        InvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
            // The template is passed as the target of the getter chains. So service, URL and
            // action all come from its getDefaultUri.
            super(invokedObject, className, methodName, paramValues, invokedObject,
                    SERVICE_CHAINS, URL_CHAINS, OPERATION_CHAINS, ACTION_CHAINS);
        }

        /**
         * The URI argument, else the template's default URI.
         */
        @Override
        public String getServiceURL() {
            // Only a String first argument counts as the URI. A null URI falls back to the default
            // URI, and so does an overload whose first argument is the request object.
            if (paramValues != null && paramValues.length > 0 && paramValues[0] instanceof String) {
                return (String) paramValues[0];
            }
            return super.getServiceURL();
        }

        /**
         * The simple class name of the request object.
         */
        @Override
        public String getOperationName() {
            // This returns null when there is no second argument or it is null. The class name is
            // taken as is, so a JAXBElement request is named "JAXBElement".
            if (paramValues != null && paramValues.length > 1 && paramValues[1] != null) {
                return paramValues[1].getClass().getSimpleName();
            }
            return null;
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
