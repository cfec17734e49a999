package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

/**
 * An entry payload that knows the socket its request arrived on (a JMS message from a broker...).
 */
public interface ISocketEventRequest
{
    /**
     * @return the socket the request came over, or null when not known
     */
    SocketEvent getSocketEvent();
}
