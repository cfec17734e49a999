/*
 * Reports outgoing ORMI remote calls as RMI exit calls and derives their labels from the
 * intercepted call. getInvokedBeanAndMethod builds a "Class.method" label from the
 * java.lang.reflect.Method in the fourth call argument. resolveServer reaches the connection's
 * socket by reflection and turns its host and port into an RMIServerInfo tagged "ormi". This
 * interceptor does no transaction correlation, so it supplies no header carrier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.oc4j;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;
import java.net.Socket;

/**
 * This is an exit point interceptor for Oracle ORMI
 */

public class ORMIInterceptor extends ARMIExitPointInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ORMIInterceptor");

    private static final String M_TRANSPORT = "m_transport";
    /**
     * Getter names applied in this order by invokeSimpleGetterRecursive, so the call chain is
     * transport.getAddressContainer().getSocket().
     */
    private static final String[] ADDRESS_CONTAINER_DOT_SOCKET = { "getAddressContainer", "getSocket" };

    private static final String ORMI = "ormi";

    private static final String NAME = "com.fenvetra.ORMIInterceptor";
    private static final String DESC = "exit.oracle.ORMI";

    public ORMIInterceptor()
    {
        super();
    }

    public ORMIInterceptor(AFTEPConstructorArgs constructorArgs)
    {
        super(constructorArgs);
    }

    @Override
    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env)
    {
        Object[] params = env.getParamValues();
        // The fourth argument is cast to Method without any check; a Method bar declared in
        // com.x.Foo yields the label "Foo.bar".
        Method m = (Method) params[3];
        StringBuilder sb = new StringBuilder(32);
        sb.append(m.getDeclaringClass().getSimpleName()).append('.').append(m.getName()).toString();
        return sb.toString();
    }

    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env)
    {
        Object rmiClientConn = env.getInvokedObject();
        try
        {
            // The private m_transport field is read off the invoked connection object by name, so
            // a renamed field surfaces as a ReflectionException below.
            Object transport = ReflectionUtility.getField(rmiClientConn, M_TRANSPORT);
            Socket socket = (Socket) ReflectionUtility.invokeSimpleGetterRecursive(transport, ADDRESS_CONTAINER_DOT_SOCKET);
            // InetAddress.getHostName may do a reverse lookup; the port is kept as text, so port
            // 23791 becomes "23791".
            return new RMIServerInfo(socket.getInetAddress().getHostName(), Integer.toString(socket.getPort()), ORMI);
        }
        catch(ReflectionException e)
        {
            // Logs only exceptions not flagged as cached; on any reflection failure the method
            // falls through and returns null instead of server info.
            if(!e.isCached()) logger.error("Reflection error in trying to access ormi RMIClientConnection.transport.getAddressContainer().getSocket()", e);
        }
        return null;
    }

    @Override
    protected boolean isTransactionCorrelator()
    {
        // Correlation is off, which fits getHeaderCarrier returning null.
        return false;
    }

    protected Object getHeaderCarrier(MethodExecutionEnvironment env)
    {
        return null;
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }
}
