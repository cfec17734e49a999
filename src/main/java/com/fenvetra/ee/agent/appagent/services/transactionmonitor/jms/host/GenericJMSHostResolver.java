package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSCurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;

/**
 * Resolves a message receive to its backend, named like a send
 * ({@link JMSHostResolver#identifyingProperties}), from the destination and vendor the receive
 * interceptor put on the exit call.
 */
public class GenericJMSHostResolver implements IBackendResolver {

    private final MethodExecutionEnvironment methodEnv;
    private final JMSCurrentExitCall exitCall;

    public GenericJMSHostResolver(MethodExecutionEnvironment methodEnv, JMSCurrentExitCall exitCall) {
        this.methodEnv = methodEnv;
        this.exitCall = exitCall;
    }

    @Override
    public boolean isInitialized() {
        // Initialised only when an exit call was given at construction.
        return exitCall != null;
    }

    @Override
    public HostInfo identifyBackendHost(CurrentExitCall currentExitCall) {
        // A JMS exit call passed in takes precedence; otherwise the one given at construction is
        // used.
        JMSCurrentExitCall call = currentExitCall instanceof JMSCurrentExitCall ? (JMSCurrentExitCall) currentExitCall : exitCall;
        if (call == null) {
            return null;
        }
        Map<String, String> properties = JMSHostResolver.identifyingProperties(call);
        // A call with no destination name resolves to no backend.
        if (properties == null) {
            return null;
        }
        // No metadata is attached. The display name is built as in JMSHostResolver, so a receive
        // and a send on the same destination get the same name.
        ExitCallInfo info = new ExitCallInfo(TransactionExitPointType.JMS, call.getExitSubtype(), properties,
                Collections.<String, String>emptyMap());
        info.setDisplayName(JMSHostResolver.displayName(properties));
        return new HostInfo(info);
    }

    public MethodExecutionEnvironment getMethodEnv() {
        return methodEnv;
    }
}
