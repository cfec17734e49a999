/*
 * Records outgoing JBoss Remoting 3 EJB calls as RMI exit points, naming the called bean method
 * and the remote peer's host and port, without adding a correlation header. The bean and method
 * come from getInvokedMethod on the first argument. The peer is reached by a chain of reflective
 * steps. The second argument's getEjbReceiverContext feeds requireChannelAssociation on the
 * intercepted object, followed by getChannel, the connection field, getChannel again and finally
 * getPeerAddress. A ReflectionException or ClassCastException anywhere in that chain leaves the
 * server info at RMIServerInfo.DEFAULT.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

public class JBossRemoting3ExitPointInterceptor extends ARMIExitPointInterceptor {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemoting3ExitPointInterceptor");


    private static final String NAME = "com.fenvetra.JBossRemoting3ExitPointInterceptor";
    private static final String DESCRIPTION = "exit.jboss.Remoting3";

    /**
     * These constants are the method and field names looked up reflectively by the chain below,
     * and each is named after the member it names.
     */
    private static final String requireChannelAssociation = "requireChannelAssociation";
    private static final String getEjbReceiverContext = "getEjbReceiverContext";
    private static final String getChannel = "getChannel";
    private static final String getConnection = "getConnection";
    private static final String getInvokedMethod = "getInvokedMethod";

    private static final String connection = "connection";

    private static final String getPeerAddress = "getPeerAddress";
    private static final String Unresolved = "Unresolved";

    public JBossRemoting3ExitPointInterceptor() {
    }


    public JBossRemoting3ExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
        super(constructorArgs);
    }


    @Override
    protected boolean isTransactionCorrelator() {
        // This interceptor does no correlation, so no header is produced for Remoting 3 calls
        // here.
        return false;
    }


    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        // There is no carrier, consistent with this interceptor writing no header.
        return null;
    }



    @Override
    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
        try {
            // This gives the same "SimpleClassName.method" format as the JRMP interceptor, taken
            // from the first argument's getInvokedMethod.
            Method m = (Method) ReflectionUtility.invokeSimpleGetter(env.getParamValues()[0], getInvokedMethod);
            return m.getDeclaringClass().getSimpleName() + "." + m.getName();
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error in getting bean and method name info for JBoss server", e);
            }
            return Unresolved;
        }
    }


    /** {@inheritDoc} */
    @Override
    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env) {
        logger.debug("resolving server");
        // DEFAULT stays the result whenever the socket address is null or a reflective or cast
        // step fails.
        RMIServerInfo result = RMIServerInfo.DEFAULT;
        try {
            InetSocketAddress sockAddr = getSocket(env);

            if (sockAddr != null) {
                // InetSocketAddress.getHostName may do a reverse name lookup. The port is reported
                // as text, for example "4447" for port 4447.
                result = new RMIServerInfo(sockAddr.getHostName(), String.valueOf(sockAddr.getPort()), "jboss-remoting3");
                logger.debug("Successfully identified host and port for remote call.");
            }
            else {
                logger.debug("Failed to get host and port info: socket address is null.");
            }

        }
        catch (ReflectionException re) {
            if (!re.isCached()) {
                // The error is logged with an empty message, and only when the exception is not
                // cached.
                logger.error("", re);
            }
        } catch (ClassCastException cce) {
            // Raised when getPeerAddress returns something other than an InetSocketAddress.
            logger.error(cce);
        }
        return result;
    }

    private InetSocketAddress getSocket(MethodExecutionEnvironment env) throws ReflectionException {
        // The debug flag is read once so that every hop below uses the same setting.
        boolean debug = logger.isDebugEnabled();

        Object channelAssn = getChannelAssociation(env);
        if (debug) logger.debug("channelAssn is a " + channelAssn.getClass().getName());

        // Each hop needs the object from the hop before it, so the steps can only run in this
        // order.
        Object remoteChannel = getChannel(channelAssn);
        if (debug) logger.debug("remoteChannel is a " + remoteChannel.getClass().getName());

        Object conn = getConnection(remoteChannel);
        if (debug) logger.debug("conn is a " + conn.getClass().getName());

        // getChannel is applied a second time, now to the connection, to reach the underlying
        // channel that knows the peer address.
        Object underlyingChannel = getChannel(conn);
        if (debug) logger.debug("underlyingChannel is a " + underlyingChannel.getClass().getName());
        return  (InetSocketAddress) ReflectionUtility.invokeSimpleGetter(underlyingChannel,getPeerAddress);
    }

    private Object getChannel(Object targetObject) throws ReflectionException {
        // The no-argument method is looked up on the target's own runtime class instead of on a
        // fixed declared type.
        return ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(targetObject.getClass(), targetObject, getChannel, Types.EMPTY_CLASS_ARRAY, Types.EMPTY_OBJECT_ARRAY);
    }

    private Object getConnection(Object targetObject) throws ReflectionException {
        // The connection is read directly from the field named "connection", not through a getter.
        return ReflectionUtility.getField(targetObject, connection);
    }

        private Object getChannelAssociation(MethodExecutionEnvironment env) throws ReflectionException {
        Object rcvrContext = getEjbReceiverContext(env);
        // requireChannelAssociation is invoked on the intercepted object, with the receiver
        // context's runtime class given as its single parameter type.
        return ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(env.getInvokedObject().getClass(), env.getInvokedObject(), requireChannelAssociation, new Class[] { rcvrContext.getClass() }, new Object[] { rcvrContext });
    }

    private Object getEjbReceiverContext(MethodExecutionEnvironment env) throws ReflectionException {
        // The receiver context comes from the second argument, so the intercepted method needs at
        // least two arguments.
        return ReflectionUtility.invokeSimpleGetter(env.getParamValues()[1], getEjbReceiverContext);
    }


    public String getName() {
        return NAME;
    }


    public String getDescription() {
        return DESCRIPTION;
    }
}
