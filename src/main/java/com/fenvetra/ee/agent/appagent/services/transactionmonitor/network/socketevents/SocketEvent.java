package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

/**
 * Something a socket did (connected, accepted, read, wrote, closed) with its two ends, and the
 * library class it was seen in; network visibility matches these with the transaction's calls.
 */
public class SocketEvent
{
    private final String socketType;
    private final String from;
    private final int fromPort;
    private final String to;
    private final int toPort;
    private final String socketLibraryClassName;
    private final long timestamp;

    public SocketEvent(String socketType, String from, int fromPort, String to, int toPort, String socketLibraryClassName)
    {
        this.socketType = socketType;
        this.from = from;
        this.fromPort = fromPort;
        this.to = to;
        this.toPort = toPort;
        this.socketLibraryClassName = socketLibraryClassName;
        // The timestamp is set on construction and plays no part in equals or hashCode.
        this.timestamp = System.currentTimeMillis();
    }

    public String getSocketType()
    {
        return socketType;
    }

    public String getFrom()
    {
        return from;
    }

    public int getFromPort()
    {
        return fromPort;
    }

    public String getTo()
    {
        return to;
    }

    public int getToPort()
    {
        return toPort;
    }

    public String getSocketLibraryClassName()
    {
        return socketLibraryClassName;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof SocketEvent))
        {
            return false;
        }
        SocketEvent other = (SocketEvent) o;
        // The timestamp and library class name are ignored. Two events with the same type and both
        // ends equal count as one. eq treats two nulls as equal.
        return fromPort == other.fromPort && toPort == other.toPort && eq(socketType, other.socketType)
                && eq(from, other.from) && eq(to, other.to);
    }

    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        // The hash uses only fields that equals compares, so equal events hash alike. E.g. from
        // "a" 1, to "b" 2, type "WRITE" hashes the string "a1->b2WRITE".
        return (String.valueOf(from) + fromPort + "->" + to + toPort + socketType).hashCode();
    }

    @Override
    public String toString()
    {
        // E.g. "EXIT[<local>:0 -> db:5432, com.x.Client]".
        return socketType + "[" + from + ":" + fromPort + " -> " + to + ":" + toPort + ", " + socketLibraryClassName + "]";
    }
}
