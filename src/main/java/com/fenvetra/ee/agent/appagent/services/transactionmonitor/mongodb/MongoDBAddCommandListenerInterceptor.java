package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when the application builds its MongoDB client settings (the builder's build()): adds a
 * command listener of the agent to the builder. The listener is a proxy of the driver's
 * com.mongodb.event.CommandListener, loaded from the builder's class loader, so the agent needs no
 * driver classes; its commandStarted, commandSucceeded and commandFailed events are handed to the
 * start, succeeded and failed listener interceptors.
 */
@Singleton
public class MongoDBAddCommandListenerInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBAddCommandListenerInterceptor");

    static final String COMMAND_LISTENER = "com.mongodb.event.CommandListener";
    static final String LISTENER_CLASS_NAME = "com.fenvetra.MongoDBCommandListener";

    @Inject
    public MongoDBAddCommandListenerInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object builder, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Without a builder there is nothing to add a listener to.
        if (builder == null) {
            return null;
        }
        try {
            // The driver's listener type is resolved through the builder's own class loader, and
            // the proxy is defined in that same loader, so the proxy implements the interface the
            // builder expects.
            ClassLoader loader = builder.getClass().getClassLoader();
            // false: the interface is loaded without being initialized.
            Class<?> listenerType = Class.forName(COMMAND_LISTENER, false, loader);
            Object listener = Proxy.newProxyInstance(loader, new Class<?>[]{listenerType}, new ListenerHandler());
            ReflectionUtility.invokeMethod(builder, "addCommandListener", new Class<?>[]{listenerType}, new Object[]{listener});
        } catch (Throwable t) {
            logger.debug("Unable to add the MongoDB command listener to " + className, t);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Nothing happens after build(), so the end callback is skipped.
        return false;
    }

    /**
     * Hands the listener's events to the bound listener interceptors, as the engine would for a
     * rewritten listener method: begin, then end.
     */
    static final class ListenerHandler implements InvocationHandler {
        // The driver hands one event object to every registered listener in turn on the same thread,
        // so an event already seen here came through another agent listener on the same settings.
        private static final ThreadLocal<WeakReference<Object>> LAST_EVENT = new ThreadLocal<WeakReference<Object>>();

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("equals".equals(name)) {
                // Identity equality and an identity hash, so each proxy is equal only to itself.
                return proxy == args[0];
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("toString".equals(name)) {
                return LISTENER_CLASS_NAME;
            }
            // Events arriving before the injector exists are dropped.
            ServiceComponent injector = LifeCycleManager.getInjector();
            if (injector == null) {
                return null;
            }
            AMethodInterceptor interceptor;
            if ("commandStarted".equals(name)) {
                interceptor = injector.mongoDBCommandStartListenerInterceptor();
            } else if ("commandSucceeded".equals(name)) {
                interceptor = injector.mongoDBCommandSucceededListenerInterceptor();
            } else if ("commandFailed".equals(name)) {
                interceptor = injector.mongoDBCommandFailedListenerInterceptor();
            } else {
                // Any other listener method is ignored and returns null.
                return null;
            }
            Object event = args != null && args.length > 0 ? args[0] : null;
            if (event != null) {
                // Only the most recent event on each thread is remembered, held weakly so it is
                // not kept alive; the same event object seen twice in a row is handled once.
                WeakReference<Object> last = LAST_EVENT.get();
                if (last != null && last.get() == event) {
                    return null;
                }
                LAST_EVENT.set(new WeakReference<Object>(event));
            }
            try {
                // -1 stands in for the transformation id, because the listener is a proxy and not
                // a rewritten method. End is called only when the interceptor asks for it, with no
                // exception and no return value.
                Object state = interceptor.onMethodBegin(proxy, LISTENER_CLASS_NAME, name, args, -1);
                if (interceptor.shouldCallOnMethodEnd()) {
                    interceptor.onMethodEnd(state, proxy, LISTENER_CLASS_NAME, name, args, null, null, -1);
                }
            } catch (Throwable t) {
                logger.debug("MongoDB listener interceptor failed on " + name, t);
            }
            return null;
        }
    }
}
