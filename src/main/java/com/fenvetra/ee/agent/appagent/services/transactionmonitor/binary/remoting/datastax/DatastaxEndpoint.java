package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

/**
 * Where a Cassandra driver session sends its statements (a contact node's host and port) and
 * the statement's CQL text, read reflectively from the driver's objects, for the 1.x-3.x
 * driver (com.datastax.driver.core) and the 4.x driver (com.datastax.oss.driver). Values that
 * cannot be read stay null.
 */
public final class DatastaxEndpoint
{
    /**
     * Host used when no address can be read; the port is then null, so toString gives
     * "unknown:null".
     */
    public static final String UNKNOWN_HOST = "unknown";

    private final String host;
    private final String port;
    private final String query;

    public DatastaxEndpoint(String host, String port, String query)
    {
        this.host = host;
        this.port = port;
        this.query = query;
    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }

    public String getQuery()
    {
        return query;
    }

    /**
     * From a 1.x-3.x session (Session / SessionManager): the first host of the cluster metadata.
     */
    public static DatastaxEndpoint fromLegacySession(Object session, Object statement)
    {
        // Each link of the chain returns null when its target is null or the method fails, so any
        // missing step leaves hosts null and the host unknown.
        Object hosts = call(call(call(session, "getCluster"), "getMetadata"), "getAllHosts");
        InetSocketAddress address = null;
        if (hosts instanceof Collection && !((Collection<?>) hosts).isEmpty())
        {
            // Only the first host in the collection's iteration order is used; other nodes of the
            // cluster are not reported.
            Object host = ((Collection<?>) hosts).iterator().next();
            Object socket = call(host, "getSocketAddress");
            if (socket instanceof InetSocketAddress)
            {
                address = (InetSocketAddress) socket;
            }
        }
        return of(address, legacyQuery(statement));
    }

    /**
     * From a 4.x session (CqlSession / DefaultSession): the first node of the session metadata.
     */
    public static DatastaxEndpoint fromSession4(Object session, Object statement)
    {
        // Nodes come as a map; as above, a null at any link leaves the host unknown.
        Object nodes = call(call(session, "getMetadata"), "getNodes");
        InetSocketAddress address = null;
        if (nodes instanceof Map && !((Map<?, ?>) nodes).isEmpty())
        {
            // Only the first value in the map's iteration order is used.
            Object node = ((Map<?, ?>) nodes).values().iterator().next();
            // The node's endpoint is resolved to a socket address; any other address type leaves
            // the host unknown.
            Object resolved = call(call(node, "getEndPoint"), "resolve");
            if (resolved instanceof InetSocketAddress)
            {
                address = (InetSocketAddress) resolved;
            }
        }
        return of(address, query4(statement));
    }

    private static DatastaxEndpoint of(InetSocketAddress address, String query)
    {
        if (address == null)
        {
            return new DatastaxEndpoint(UNKNOWN_HOST, null, query);
        }
        // getHostString gives the host name or the literal address without a reverse lookup.
        String host = address.getHostString();
        // Example: an address with port 9042 gives the port text "9042".
        return new DatastaxEndpoint(host == null ? UNKNOWN_HOST : host, String.valueOf(address.getPort()), query);
    }

    static String legacyQuery(Object statement)
    {
        // Text passed straight to an execute(String) overload is the query itself.
        if (statement instanceof String)
        {
            return (String) statement;
        }
        Object text = call(statement, "getQueryString");
        // A statement without its own text, or without the getter, falls back to the text of its
        // prepared statement.
        if (text == null)
        {
            text = call(call(statement, "preparedStatement"), "getQueryString");
        }
        // Null when neither path yields text; non-string values are kept as their toString.
        return text == null ? null : text.toString();
    }

    static String query4(Object statement)
    {
        if (statement instanceof String)
        {
            // Text passed straight to an execute(String) overload is the query itself.
            return (String) statement;
        }
        Object text = call(statement, "getQuery");
        // A statement without its own query, or without the getter, falls back to the query of its
        // prepared statement.
        if (text == null)
        {
            text = call(call(statement, "getPreparedStatement"), "getQuery");
        }
        return text == null ? null : text.toString();
    }

    /**
     * Calls a public no-argument method; null when the target is null or the call fails.
     */
    static Object call(Object target, String methodName)
    {
        if (target == null)
        {
            return null;
        }
        try
        {
            // getMethod finds public methods only, inherited ones included; a missing method ends
            // in the catch and yields null.
            Method m = target.getClass().getMethod(methodName);
            // Lets public methods declared on non-public driver classes be invoked, which would
            // otherwise fail with an access error.
            m.setAccessible(true);
            return m.invoke(target);
        }
        catch (Throwable t)
        {
            // Any Throwable, errors included, reads as "no value"; nothing from the reflective
            // call reaches the caller.
            return null;
        }
    }

    @Override
    public String toString()
    {
        return host + ":" + port;
    }
}
