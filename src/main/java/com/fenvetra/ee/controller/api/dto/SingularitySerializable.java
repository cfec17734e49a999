package com.fenvetra.ee.controller.api.dto;

import java.io.Serializable;

/**
 * Marker for the objects that travel between the agent and the controller; they are written with
 * Java serialization in the keyed payloads of the binary requests.
 */
public interface SingularitySerializable extends Serializable {
}
