package com.fenvetra.ee.agent.commonservices.transientoperations;

/**
 * Handles one kind of transient session the controller opens on the agent (live mode, BT
 * discovery...); the transient event channel keeps one per session type.
 */
public interface ITransientSessionOperationsHandler {
}
