package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ISnapshotDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IAgentControllerRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends snapshots to "/controller/instance/id/snapshotdata".
 */
public class SnapshotDataBinaryRequest extends ABinaryControllerRequest implements ISnapshotDataRequest, IAgentControllerRequest {

    public static final String SNAPSHOT_DATA_SUFFIX = "snapshotdata";

    static final String SNAPSHOTS = "snapshots";

    public SnapshotDataBinaryRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(controllerHost, port, machineId, logger);
        // Appends "/snapshotdata" to the URL the superclass set.
        this.url = this.url + "/" + SNAPSHOT_DATA_SUFFIX;
    }

    public SnapshotDataBinaryRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    public SnapshotDataBinaryRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
    }

    public SnapshotDataBinaryRequest(ILogger logger) {
        super(logger);
    }

    @Override
    protected String getName() {
        return "Snapshot Data";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addSnapshots(List<? extends SingularitySerializable> snapshots) {
        List<SingularitySerializable> list = (List<SingularitySerializable>) payload.get(SNAPSHOTS);
        // The list is created on the first call; later calls append, so snapshots from several
        // calls accumulate in order.
        if (list == null) {
            list = new ArrayList<SingularitySerializable>();
            payload.put(SNAPSHOTS, list);
        }
        // A null argument throws NullPointerException.
        list.addAll(snapshots);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SingularitySerializable> getSnapshots() {
        List<SingularitySerializable> list = (List<SingularitySerializable>) payload.get(SNAPSHOTS);
        // Returns the stored list itself, so changes to it change the payload; with no snapshots
        // it is an immutable empty list that rejects adds.
        return list == null ? Collections.<SingularitySerializable>emptyList() : list;
    }
}
