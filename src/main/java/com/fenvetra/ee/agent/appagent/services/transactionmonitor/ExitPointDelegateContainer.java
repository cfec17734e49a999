package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.GenericExitPointTypes;
import com.fenvetra.ee.util.javaspecific.annotations.GenericExitPointType;

import java.lang.reflect.Field;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageAsyncExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageExitPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Java agent's exit point delegates: the typed ones indexed by TransactionExitPointType
 * ordinal (the layout ExitCallMonitoringConfiguration reads), the generic ones by generic type name.
 */
@Singleton
public class ExitPointDelegateContainer
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ExitPointDelegateContainer");

    private final IExitPointDelegate[] exitPointDelegates;
    private final ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates = new ADConcurrentHashMap<String, IExitPointDelegate>();

    @Inject
    public ExitPointDelegateContainer()
    {
        // Sized by the number of exit types. Types without a delegate stay null, so readers must
        // skip null slots.
        this.exitPointDelegates = new IExitPointDelegate[TransactionExitPointType.values().length];
        exitPointDelegates[TransactionExitPointType.HTTP.ordinal()] = new HTTPExitPointDelegate();
        exitPointDelegates[TransactionExitPointType.JDBC.ordinal()] = new JDBCExitPointDelegate();
        // The explicitly built generic delegates go in first, so the declared scan below skips
        // their type names.
        addGeneric(new KafkaExitPointDelegate());
        addGeneric(new VertxMessageExitPointDelegate());
        addGeneric(new VertxMessageAsyncExitPointDelegate());
        addDeclaredGenericDelegates();
    }

    /**
     * Registers the delegates the generic exit types declare (GenericExitPointType on the
     * constants of GenericExitPointTypes) that are not registered yet; a declared delegate class
     * that is not part of this agent is skipped.
     */
    private void addDeclaredGenericDelegates()
    {
        // getFields returns public fields only, including inherited ones.
        for (Field field : GenericExitPointTypes.class.getFields())
        {
            GenericExitPointType declaration = field.getAnnotation(GenericExitPointType.class);
            if (declaration == null)
            {
                continue;
            }
            try
            {
                // Reads the static value of the constant, which is the generic type name.
                Object typeName = field.get(null);
                // Names already registered keep their delegate. A null name falls through to
                // loading the declared class.
                if (typeName != null && genericExitPointDelegates.get(String.valueOf(typeName)) != null)
                {
                    continue;
                }
                // Loading with initialisation runs the class's static initialisers, using this
                // container's class loader.
                Class<?> delegateClass = Class.forName(declaration.delegateClassName(), true, ExitPointDelegateContainer.class.getClassLoader());
                // A declared class that is not an AGenericExitPointDelegate is ignored without a
                // log line.
                if (AGenericExitPointDelegate.class.isAssignableFrom(delegateClass))
                {
                    // Requires an accessible no-argument constructor. Otherwise the reflection
                    // exception lands in the catch below.
                    addGeneric((AGenericExitPointDelegate) delegateClass.getDeclaredConstructor().newInstance());
                }
            }
            catch (Throwable t)
            {
                // Catching Throwable also covers missing classes and linkage errors from classes
                // absent in this agent. These are reported only at debug level.
                logger.debug("Generic exit type " + field.getName() + " has no usable delegate: " + t);
            }
        }
    }

    private void addGeneric(AGenericExitPointDelegate delegate)
    {
        // A second delegate of the same generic type replaces the first.
        genericExitPointDelegates.put(delegate.getGenericExitPointType(), delegate);
    }

    public IExitPointDelegate[] getExitPointDelegates()
    {
        return exitPointDelegates;
    }

    public ADConcurrentHashMap<String, IExitPointDelegate> getGenericExitPointDelegates()
    {
        return genericExitPointDelegates;
    }
}
