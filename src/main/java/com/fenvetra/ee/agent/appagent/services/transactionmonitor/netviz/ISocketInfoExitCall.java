package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

/**
 * An exit call that knows the host and port it goes to without a socket being seen (a messaging
 * client talking to its broker).
 */
public interface ISocketInfoExitCall
{
    String getHost();

    /**
     * The port is given as a string. NetVizExitNotificationHandler parses it and uses 0 when it is
     * not a number.
     */
    String getPort();
}
