package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Resolves a JRMP call to its backend: the RMI server's host and port, displayed as
 * "rmi://host:port".
 */
@Singleton
public class JRMPBackendResolver extends AFastBackendResolver {

    @Inject
    public JRMPBackendResolver() {
    }

    @Override
    public TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        return exitCall instanceof JRMPExitCall ? ((JRMPExitCall) exitCall).getCachedServerUrl(null) : null;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        // Without a host, no backend is identified for the call.
        if (!(exitCall instanceof JRMPExitCall) || ((JRMPExitCall) exitCall).getHost() == null) {
            return null;
        }
        JRMPExitCall call = (JRMPExitCall) exitCall;
        // LinkedHashMap keeps HOST ahead of PORT. The port is set together with the host, so it is
        // never null here.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("HOST", call.getHost());
        properties.put("PORT", call.getPort());
        return properties;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        if (!(exitCall instanceof JRMPExitCall)) {
            return null;
        }
        JRMPExitCall call = (JRMPExitCall) exitCall;
        // Any property name other than HOST or PORT has no runtime value.
        return "HOST".equals(bio.getName()) ? call.getHost() : "PORT".equals(bio.getName()) ? call.getPort() : null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        return "rmi://" + identifyingProperties.get("HOST") + ":" + identifyingProperties.get("PORT");
    }
}
