package com.fenvetra.ee.agent.resolver;

/**
 * Finds how to reach the controller; it may find only a part, kept in a memento to be merged.
 */
public interface IControllerInfoResolver extends IResolver {

    ControllerInfo getControllerHostInfo();

    ControllerInfo.ControllerInfoMemento getControllerInfoMemento();

    /**
     * True when only some controller details were found, kept in the memento.
     */
    boolean resolutionPartiallyCompleted();
}
