package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the backend of a custom call after the method that was marked: the class and method
 * identify it, "class.method" is its display name.
 */
public class CustomCallResolver implements IBackendResolver
{
    static final String CLASS_PROPERTY = "CLASS";
    static final String METHOD_PROPERTY = "METHOD";

    private final MethodExecutionEnvironment env;

    public CustomCallResolver(MethodExecutionEnvironment env)
    {
        this.env = env;
    }

    @Override
    public boolean isInitialized()
    {
        // Both names are required because together they form the backend identity and its display
        // name.
        return env != null && env.getClassName() != null && env.getMethodName() != null;
    }

    @Override
    public HostInfo identifyBackendHost(CurrentExitCall currentExitCall)
    {
        if (!isInitialized())
        {
            return null;
        }
        // Insertion order keeps CLASS before METHOD in the identifying properties.
        Map<String, String> identifying = new LinkedHashMap<String, String>();
        identifying.put(CLASS_PROPERTY, env.getClassName());
        identifying.put(METHOD_PROPERTY, env.getMethodName());
        // Uses the exit call's type when it has one, otherwise CUSTOM. With no exit call the
        // subtype is null as well.
        TransactionExitPointType type = currentExitCall != null && currentExitCall.getExitType() != null
                ? currentExitCall.getExitType() : TransactionExitPointType.CUSTOM;
        ExitCallInfo info = new ExitCallInfo(type, currentExitCall != null ? currentExitCall.getExitSubtype() : null, identifying,
                Collections.<String, String>emptyMap());
        // For example, class com.acme.Sender and method send give "com.acme.Sender.send".
        info.setDisplayName(env.getClassName() + "." + env.getMethodName());
        return new HostInfo(info);
    }
}
