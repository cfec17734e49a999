/*
 * Hands out local TCP ports from a configured range. init must run first: it parses the system
 * property into the static from and to bounds and validates them. getAvailablePort then scans that
 * range upward, probes each port by briefly binding it, and records every port it returns in a
 * static set. A recorded port is skipped until release removes it.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;

public class TCPPortUtil
{
    
    /**
     * Holds the range as "from-to" and defaults to 10001-10100 when unset.
     */
    private static final String PORT_RANGE = "appdynamics.proxy.commportrange";
    private static int from;
    private static int to;
    /**
     * Ports already handed out count as busy without being probed, until release removes them.
     */
    private static HashSet<Integer> lock = new HashSet<Integer>();

    public static void init() throws ConfigException
    {
        // With limit 0, trailing empty strings are dropped, so "2000-" yields one part and "1-2-3"
        // yields three; both are rejected below.
        String[] ports = System.getProperty(PORT_RANGE, "10001-10100").split("-", 0);
        if (ports.length != 2) {
            throw new ConfigException("-Dcommportrange must be specified as a port range eg. 1024-1098");
        }
        try{
            from = getPortNumber(ports[0]);
            to = getPortNumber(ports[1]);
        } catch (Exception ex) {
            throw new ConfigException("The specified ports in -Dcommportrange are not valid. Please provide a range with valid ports. eg. 1024-1098");
        }
        // to must exceed from: 2000-2001 passes, while 2000-2000 and 2001-2000 fail.
        if(to - from < 1) {
            throw new ConfigException("-Dcommportrange must be a valid range with minimum two ports in between.");
        }
    }
    
    private static boolean isLocalPortFree(int port) {
        if(lock.contains(port)) {
            return false;
        }
        // A successful bind shows the port was free at that moment only. The port is locked before
        // the socket closes.
        try {
            ServerSocket s = new ServerSocket(port);
            lock.add(port);
            s.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int getPortNumber(String portStr) throws ConfigException
    {
        int port;
        try
        {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException ex)
        {
            throw new ConfigException("Invalid value for port: " + portStr);
        }
        // check bounds - only ports 1024-65535 are accepted
        if (port < 1024 || port > 65535)
        {
            throw new ConfigException("Invalid value for port: " + port + ". Port no must be in range 1024-65535");
        }
        return port;
    }
    
    /**
     * Returns the first unlocked, bindable port from from to to inclusive and locks it. With
     * 10001-10100 and 10001 locked, it returns 10002 if that port binds.
     */
    public static int getAvailablePort() throws ConfigException {
        for(int port = from; port <= to; port++) {
            if(isLocalPortFree(port)) {
                return port;
            }
        }
        throw new ConfigException("Couldn't find free ports for TCP communication in " + getFrom() + "-" + getTo() + ": Either increase the port scanning range or provide specific request and reporting ports.");
    }
    
    // Method which releases the port from the lock.
    public static void release(Integer port) {
        // Removing a port that is not in the set changes nothing.
        lock.remove(port);
    }
    
    public static int getTo()
    {
        return to;
    }
    
    public static int getFrom()
    {
        return from;
    }
    
}
