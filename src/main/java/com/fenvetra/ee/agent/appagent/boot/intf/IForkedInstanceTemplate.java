package com.fenvetra.ee.agent.appagent.boot.intf;

/**
 * An object (a request of an outgoing call, for example) that carries the transaction context of
 * the thread that created it, so that the thread that runs it later can continue the transaction.
 * The engine adds this interface to the matched classes.
 */
public interface IForkedInstanceTemplate {

    /**
     * Held as a plain Object, so this interface names no context type.
     */
    Object getTic();

    void setTic(Object tic);
}
