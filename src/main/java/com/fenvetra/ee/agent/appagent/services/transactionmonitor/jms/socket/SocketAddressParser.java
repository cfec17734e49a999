package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.socket;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;

/**
 * Turns a provider's remote address ("tcp://host:port", "/ip:port", "host:port") into a read
 * socket event to that host and port.
 */
final class SocketAddressParser {

    private SocketAddressParser() {
    }

    static SocketEvent toSocketEvent(Object remoteAddress, String libraryClassName) {
        if (remoteAddress == null) {
            return null;
        }
        String address = remoteAddress.toString().trim();
        int scheme = address.indexOf("://");
        if (scheme >= 0) {
            address = address.substring(scheme + 3);
        }
        int query = address.indexOf('?');
        if (query >= 0) {
            address = address.substring(0, query);
        }
        if (address.startsWith("/")) {
            address = address.substring(1);
        }
        // Only the text after the last colon is taken as the port.
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        String host = address.substring(0, colon);
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = slash == 0 ? host.substring(1) : host.substring(0, slash);
        }
        int port;
        try {
            // Everything from the first non-digit is cut, so "61616/" gives 61616. An empty or
            // out-of-int-range result throws and gives null.
            port = Integer.parseInt(address.substring(colon + 1).replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return null;
        }
        return new SocketEvent("read", null, -1, host, port, libraryClassName);
    }
}
