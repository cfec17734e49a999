package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Accepts the webMethods message trigger invocations as POJO transactions (POJO rules match the trigger
 * class and method). A discovered transaction takes the configured naming scheme when there is one, else
 * the name of the trigger (<code>Trigger.getName()</code>, "Trigger: orders.trigger"), else the trigger class.
 */
@Singleton
public class WebMethodsMessageTriggerTxAcceptor extends POJOTransactionAcceptor {

    static final String TRIGGER_PREFIX = "Trigger: ";

    @Inject
    public WebMethodsMessageTriggerTxAcceptor(ATEPConstructorArgs args) {
        super(args.getTransactionMonitor());
    }

    @Override
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, IConfigHolder configHolder) {
        // A configured naming scheme always wins over the trigger name.
        String configured = super.getNameFromConfiguredNamingScheme(matchPointPayload, configHolder);
        if (configured != null) {
            return configured;
        }
        // Only a BasicMatchPointPayload carries the method environment. Any other payload gets no
        // name here.
        if (matchPointPayload instanceof BasicMatchPointPayload) {
            return triggerName(((BasicMatchPointPayload) matchPointPayload).getMethodEnv().getInvokedObject(),
                    ((BasicMatchPointPayload) matchPointPayload).getMethodEnv().getClassName());
        }
        return null;
    }

    static String triggerName(Object trigger, String className) {
        if (trigger != null) {
            Object name = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(trigger, "getName()");
            // A null or empty name falls back to the class name, for example "Trigger:
            // com.wm.app.b2b.server.dispatcher.trigger.Trigger".
            if (name != null && !name.toString().isEmpty()) {
                return TRIGGER_PREFIX + name;
            }
        }
        // With no class name either, null is returned and this method gives no name.
        return className == null ? null : TRIGGER_PREFIX + className;
    }
}
