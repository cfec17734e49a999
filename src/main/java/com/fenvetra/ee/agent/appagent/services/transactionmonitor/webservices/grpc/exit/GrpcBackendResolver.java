package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceCurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Names gRPC client backends, which are web service backends: the service and the channel
 * target (URL) identify the backend; the operation is kept apart, so all methods of one service
 * on one target report to one backend.
 */
@Singleton
public class GrpcBackendResolver extends AFastBackendResolver {

    /**
     * SERVICE and URL are the identifying properties. OPERATION is only served as a runtime value,
     * so it never splits a backend.
     */
    public static final String SERVICE = "SERVICE";
    public static final String URL = "URL";
    public static final String OPERATION = "OPERATION";

    @Inject
    public GrpcBackendResolver() {
        super();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        IWebServiceInvokeInfo info = getInfo(exitCall);
        // For example "Greeter@localhost:50051". A null service or URL is concatenated as the text
        // "null".
        return info == null ? null : info.getWebServiceName() + "@" + info.getServiceURL();
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) throws Exception {
        IWebServiceInvokeInfo info = getInfo(exitCall);
        if (info == null) {
            // Exit calls without web service info get no identifying properties.
            return null;
        }
        // LinkedHashMap keeps SERVICE ahead of URL in iteration order.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put(SERVICE, info.getWebServiceName());
        properties.put(URL, info.getServiceURL());
        return properties;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        return getRuntimeValueForIdentifyingProperty(bio, exitCall, invokedObject);
    }

    @Override
    public String getRuntimeValueForIdentifyingProperty(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        IWebServiceInvokeInfo info = getInfo(exitCall);
        // An unknown property name, a null option or a missing info all give null.
        if (info == null || bio == null) {
            return null;
        }
        String name = bio.getName();
        if (SERVICE.equals(name)) {
            return info.getWebServiceName();
        } else if (URL.equals(name)) {
            return info.getServiceURL();
        } else if (OPERATION.equals(name)) {
            return info.getOperationName();
        }
        return null;
    }

    /**
     * "service@target", or the target alone when the service is unknown.
     */
    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        if (identifyingProperties == null) {
            return null;
        }
        String service = identifyingProperties.get(SERVICE);
        String url = identifyingProperties.get(URL);
        // An empty or "UnknownService" name falls back to the URL, which may itself be null.
        if (service == null || service.isEmpty() || "UnknownService".equals(service)) {
            return url;
        }
        return url == null ? service : service + getUserFriendlyBackendNameDelimiter() + url;
    }

    @Override
    protected String getUserFriendlyBackendNameDelimiter() {
        return "@";
    }

    @Override
    public String[] getInputArray() {
        return new String[2];
    }

    private static IWebServiceInvokeInfo getInfo(CurrentExitCall exitCall) {
        // Other exit call types carry no service info, and every caller turns that into null.
        if (exitCall instanceof WebServiceCurrentExitCall) {
            return ((WebServiceCurrentExitCall) exitCall).getServiceInfo();
        }
        return null;
    }
}
