package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.List;

/**
 * Sends transaction and process snapshots to the controller.
 */
public interface ISnapshotDataRequest extends IAgentRequest, IAppAgentRequest {

    /**
     * Accepts a list of any serializable subtype. The getter returns the snapshots as the common
     * type.
     */
    void addSnapshots(List<? extends SingularitySerializable> snapshots);

    List<SingularitySerializable> getSnapshots();
}
