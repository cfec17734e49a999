package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Names a Spring bean call "SimpleClassName.method", e.g. "OrderController.checkout"; a
 * "class-name" property of "full" uses the fully qualified class name.
 */
@Singleton
public class BeanAndMethodNameNamingScheme implements INamingScheme {

    public static final String TYPE = "bean-and-method";
    static final String CLASS_NAME = "class-name";
    static final String FULL = "full";

    @Inject
    public BeanAndMethodNameNamingScheme() {
    }

    public String getName(IMatchPointPayload payload, Map<String, String> properties) {
        if (!(payload instanceof BasicMatchPointPayload)) {
            return null;
        }
        MethodExecutionEnvironment env = ((BasicMatchPointPayload) payload).getMethodEnv();
        if (env == null || env.getMethodName() == null) {
            return null;
        }
        String className = env.getInvokedObject() != null ? env.getInvokedObject().getClass().getName() : env.getClassName();
        if (className == null) {
            return null;
        }
        // Compared ignoring case. No properties, no "class-name" entry, or any other value gives
        // the simple name.
        boolean full = properties != null && FULL.equalsIgnoreCase(properties.get(CLASS_NAME));
        // lastIndexOf gives -1 for a name without a dot, so +1 keeps the whole name. Example:
        // "com.shop.OrderController" with method "checkout" gives "OrderController.checkout". A
        // nested class keeps its "$" part.
        String beanName = full ? className : className.substring(className.lastIndexOf('.') + 1);
        return beanName + "." + env.getMethodName();
    }
}
