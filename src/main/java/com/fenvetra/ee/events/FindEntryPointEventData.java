/*
 * Carries an agent event's discovery counters and the node id they belong to; the counter array is
 * stored and returned as the same reference.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transientoperations.UninstrumentedTrafficDiscoveryCounter;

import java.util.Arrays;

public class FindEntryPointEventData extends AgentEventData implements SingularitySerializable {
    private static final long serialVersionUID = 1L;

  private UninstrumentedTrafficDiscoveryCounter[] counterData;
  private long nodeId;

  public UninstrumentedTrafficDiscoveryCounter[] getData() {
    return counterData;
  }

  public void setData(UninstrumentedTrafficDiscoveryCounter[] counterData) {
    this.counterData = counterData;
  }

  public long getNodeId() {
    return nodeId;
  }

  public void setNodeId(long nodeId) {
    this.nodeId = nodeId;
  }

  @Override
  public String toString() {
    // Arrays.toString prints "null" for a missing array; the counter class defines no toString, so
    // each element prints as its class name plus the hex of its call-graph-based hashCode.
    return "FindEntryPointEventData{" +
      "counterData=" + Arrays.toString(counterData) +
      ", nodeId=" + nodeId +
      '}';
  }
}
