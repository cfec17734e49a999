package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names Thrift backends after the host and port of the client's socket transport
 * (client.getInputProtocol().getTransport().getSocket()). The properties of the last call resolved
 * on the thread are kept for its snapshot exit call.
 */
public final class ThriftBackendResolver extends AFastBackendResolver
{
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";

    private static final ThriftBackendResolver INSTANCE = new ThriftBackendResolver();

    /**
     * Per thread, so calls on different threads keep their own host and port; it holds only the
     * last call resolved on the thread.
     */
    private final ThreadLocal<NameValuePair[]> propertiesForThisCall = new ThreadLocal<NameValuePair[]>();

    private ThriftBackendResolver()
    {
    }

    public static ThriftBackendResolver getInstance()
    {
        return INSTANCE;
    }

    /**
     * The host and port of the call last resolved on this thread, for the snapshot.
     */
    public NameValuePair[] getPropertiesForThisCall()
    {
        NameValuePair[] properties = propertiesForThisCall.get();
        // An empty array, never null, when this thread has resolved nothing or its last call had
        // no socket.
        return properties == null ? new NameValuePair[0] : properties;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.THRIFT;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                                CurrentExitCall exitCall) throws Exception
    {
        Socket socket = findSocket(invokedObject);
        // Cleared before the socket check, so a call whose socket cannot be found does not report
        // the previous call's host and port.
        propertiesForThisCall.remove();
        if (socket == null || socket.getInetAddress() == null)
        {
            // No identifying properties when the socket or its remote address is missing.
            return null;
        }
        InetAddress address = socket.getInetAddress();
        Map<String, String> properties = new LinkedHashMap<String, String>();
        // getHostName may do a reverse lookup of the remote address.
        properties.put(HOST, address.getHostName());
        properties.put(PORT, String.valueOf(socket.getPort()));
        // The snapshot labels are "Host" and "Port", not the HOST and PORT property keys.
        propertiesForThisCall.set(new NameValuePair[]{new NameValuePair("Host", properties.get(HOST)),
                new NameValuePair("Port", properties.get(PORT))});
        return properties;
    }

    static Socket findSocket(Object client)
    {
        try
        {
            // Any missing link or failing call gives null; only a java.net.Socket is returned, so
            // other transports resolve to no socket.
            Object protocol = ReflectionUtility.invokeMethod(client, "getInputProtocol");
            Object transport = protocol == null ? null : ReflectionUtility.invokeMethod(protocol, "getTransport");
            Object socket = transport == null ? null : ReflectionUtility.invokeMethod(transport, "getSocket");
            return socket instanceof Socket ? (Socket) socket : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject)
    {
        Socket socket = findSocket(invokedObject);
        // "hostName:port", e.g. a socket to port 9090 gives "<hostname>:9090"; null without a
        // socket or while it has no remote address.
        return socket == null || socket.getInetAddress() == null ? null : socket.getInetAddress().getHostName() + ":" + socket.getPort();
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject)
    {
        Socket socket = findSocket(invokedObject);
        // No value without a socket, an option or a remote address.
        if (socket == null || bio == null || socket.getInetAddress() == null)
        {
            return null;
        }
        if (HOST.equals(bio.getName()))
        {
            return socket.getInetAddress().getHostName();
        }
        if (PORT.equals(bio.getName()))
        {
            return String.valueOf(socket.getPort());
        }
        // Options other than HOST and PORT have no runtime value.
        return null;
    }
}
