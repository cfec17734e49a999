package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.tibco;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves a TIBCO Rendezvous send to its backend: the message's send subject (read by reflection
 * from the message, the first argument), as a JMS-type destination of vendor "TIBCO RV".
 */
public class TibcoBackendResolver implements IBackendResolver {

    /**
     * Used both as the vendor and as the prefix of the display name.
     */
    static final String VENDOR = "TIBCO RV";

    private final MethodExecutionEnvironment env;

    public TibcoBackendResolver(MethodExecutionEnvironment env) {
        this.env = env;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public HostInfo identifyBackendHost(CurrentExitCall currentExitCall) {
        String subject = getSendSubject(env);
        if (subject == null) {
            return null;
        }
        // A linked map keeps VENDOR before DESTINATION in the identifying properties.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("VENDOR", VENDOR);
        properties.put("DESTINATION", subject);
        ExitCallInfo info = new ExitCallInfo(TransactionExitPointType.JMS, VENDOR, properties, null);
        info.setDisplayName(VENDOR + "-" + subject);
        if (currentExitCall != null) {
            currentExitCall.setDetailString(subject);
        }
        return new HostInfo(info);
    }

    /**
     * The send subject of the message being sent, or null.
     */
    static String getSendSubject(MethodExecutionEnvironment env) {
        if (env == null || env.getParamValues() == null || env.getParamValues().length == 0 || env.getParamValues()[0] == null) {
            return null;
        }
        try {
            Object subject = ReflectionUtility.invokeMethod(env.getParamValues()[0], "getSendSubject");
            return subject == null ? null : subject.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
