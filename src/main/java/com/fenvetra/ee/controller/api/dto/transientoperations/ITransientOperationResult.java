package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * One result of a transient operation that an agent sends back to the controller.
 */
public interface ITransientOperationResult extends SingularitySerializable {
}
