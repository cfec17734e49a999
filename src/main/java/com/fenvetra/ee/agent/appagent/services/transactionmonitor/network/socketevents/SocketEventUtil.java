/*
 * Builds SocketEvent records from sockets or socket addresses, and pulls the underlying
 * java.net.Socket out of arbitrary stream or channel objects by reflection. getSocket first tries
 * a socket() method, then a fixed list of candidate field names. It caches, per class, which field
 * worked, and blacklists a class when nothing worked or when a cached field read later fails. Both
 * caches are static concurrent structures shared by all threads and never emptied here, so later
 * lookups either read the cached field directly or skip the class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketWrapper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketEventUtil
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.SocketEventUtil");
    /**
     * Maps a stream class name to the field that held its socket. Only the field-probing path
     * fills it, so classes answered by socket() never appear here.
     */
    private static final ADConcurrentHashMap<String, String> oracleSocketHolders = new ADConcurrentHashMap<String, String>();
    /**
     * Class names that tryGetSocket skips outright; entries are added when probing finds no
     * readable field or a cached read fails, and none is removed.
     */
    private static final ADConcurrentSet<String> socketChannelClassesToAvoid = new ADConcurrentSet<String>();

    /**
     * Candidate field names, tried in this order; the first one reflection can read wins, even if
     * its value is null or not a Socket.
     */
    private static final String[] socketFields = {"f_socket", "socket", "parent"};

    private SocketEventUtil()
    {
    }

    public static SocketEvent createFromSocket(String socketType, SocketWrapper socketWrapper, String socketLibraryClassName)
    {
        final Socket socket = socketWrapper.getSocket();
        return createFromSocket(socketType, socket, socketLibraryClassName);
    }

    public static SocketEvent createFromSocket(String socketType, Socket socket, String socketLibraryClassName)
    {
        String from = "<unknown-host>";

        //1. Get the local InetAddress and Port
        //2. Get the remote InetAddress and Port
        //3. Store that data in SocketEvent
        final InetAddress socketLocalAddress = socket.getLocalAddress();
        if (socketLocalAddress != null)
        {
            from = socketLocalAddress.toString();
        }

        int fromPort = socket.getLocalPort();

        String to = "<unknown-host>";
        final InetAddress socketInetAddress = socket.getInetAddress();
        if (socketInetAddress != null)
        {
            to = socketInetAddress.toString();
        }

        int port = socket.getPort();

        return new SocketEvent(socketType, from, fromPort, to, port, socketLibraryClassName);
    }

    /**
     * Returns null instead of an event when either endpoint is missing. An unresolved
     * InetSocketAddress has a null address, which becomes <unknown-host>, while its port is still
     * recorded.
     */
    public static SocketEvent createFromInetAddress(String socketType, final InetSocketAddress local, final InetSocketAddress remote, final String socketLibraryClassName)
    {
        if (local == null || remote == null)
        {
            return null;
        }

        final String host = local.getAddress() == null ? "<unknown-host>" : local.getAddress().toString();
        final String remoteHost = remote.getAddress() == null ? "<unknown-host>" : remote.getAddress().toString();

        return new SocketEvent(socketType, host, local.getPort(), remoteHost, remote.getPort(), socketLibraryClassName);
    }

    /**
     * Returns null for a null stream, a blacklisted class, a failed reflective read, a null value
     * or a non-Socket value; only a real Socket gets wrapped.
     */
    public static SocketWrapper getSocket(Object socketSourceStream)
    {
        if (socketSourceStream == null)
        {
            logger.debug("stream == null");
            return null;
        }

        Object socketObject = null;
        try
        {
            socketObject = tryGetSocket(socketSourceStream);
        }
        catch (ReflectionException e)
        {
            // Only the cached-field read in tryGetSocket can throw here; blacklisting the class
            // stops later calls from retrying a field that failed.
            socketChannelClassesToAvoid.add(socketSourceStream.getClass().getName());
            logger.error("Failure to get socket for class " + socketSourceStream.getClass().getName());
        }

        if (socketObject == null)
        {
            logger.debug("socketObject == null");
            return null;
        }

        // A probed field such as parent may hold something other than a Socket. That yields null,
        // but the field stays cached, so it is read again on the next call.
        if (!(socketObject instanceof Socket))
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("socketObject instanceof " + socketObject.getClass().getName());
            }
            return null;
        }

        final Socket socket = (Socket) socketObject;
        final SocketWrapper socketWrapper = new SocketWrapper(socket);
        return socketWrapper;
    }

    private static Object tryGetSocket(Object socketSourceStream) throws ReflectionException
    {
        final String socketSourceStreamName = socketSourceStream.getClass().getName();
        if (socketChannelClassesToAvoid.contains(socketSourceStreamName))
        {
            if(logger.isTraceEnabled())
            {
                logger.trace("Class " + socketSourceStream.getClass().getName() + " had been blacklisted");
            }
            return null;
        }

        // A cached field name means an earlier probe found this field readable, so it is read
        // directly without searching.
        final String fieldToUse = oracleSocketHolders.get(socketSourceStreamName);
        if (fieldToUse != null)
        {
            return ReflectionUtility.getField(socketSourceStream, fieldToUse, true);
        }
        else
        {
            return tryGetSocketAndLearn(socketSourceStream);
        }
    }

    private static Object tryGetSocketAndLearn(Object input)
    {
        try
        {
            // Tried first and never cached, so a class with a socket() method costs one reflective
            // call every time.
            Object socketObject = ReflectionUtility.invokeMethod(input, "socket");
            return socketObject;
        }
        catch (ReflectionException e)
        {
            // Fall thru
        }

        for (String fieldName : socketFields)
        {
            try
            {
                Object socketObject = ReflectionUtility.getField(input, fieldName, true);
                // Caches the field that worked by class name; concurrent probes of the same class
                // try the same fields in the same order, so they write the same value.
                oracleSocketHolders.put(input.getClass().getName(), fieldName);
                logger.debug("Found field " + fieldName + " in class " + input.getClass().getName());
                return socketObject;
            }
            catch (ReflectionException e)
            {
                // try the next candidate field
            }
        }
        // Reached only when socket() and all three fields fail; blacklisting makes later lookups
        // for this class return null at once.
        socketChannelClassesToAvoid.add(input.getClass().getName());
        logger.warn("No suitable socket field found in " + input.getClass().getName() + ", blacklisting");

        return null;
    }

}
