/*
 * Persistent request holding a node id, a capture duration in seconds and a timestamp, all marked
 * to be left out of proto generation. Lombok generates equals and hashCode from these fields
 * together with the parent's, because callSuper is true.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import lombok.EqualsAndHashCode;

@IgnoreProtoGen
@UiCodeGen
@TSCodeGen(exclude = true)
@EqualsAndHashCode(callSuper = true)
public class ProcessSnapshotNodeRequest extends APersistentObject {
	@IgnoreProtoGen
	private static final long serialVersionUID = 1L;

	@IgnoreProtoGen
	private int captureTimeInSeconds;

	/**
	 * Plain value with no check; 0 is what the default request carries.
	 */
	@IgnoreProtoGen
	private long nodeId;

	@IgnoreProtoGen
	private long timestamp;

	/**
	 * Builds a fresh request with capture time 0; node id and timestamp keep Java's default of 0
	 * as well.
	 */
	public static ProcessSnapshotNodeRequest getDefaultValue()
	{
		ProcessSnapshotNodeRequest defaultValue = new ProcessSnapshotNodeRequest();
		defaultValue.setCaptureTimeInSeconds(0);
		return defaultValue;
	}

	/**
	 * Getter for {@link #nodeId}
	 */
	public long getNodeId() {
		return nodeId;
	}

	/**
	 * Setter for {@link #nodeId}
	 * @param nodeId
	 */
	public void setNodeId(final long nodeId) {
	    this.nodeId = nodeId;
	}

	/**
	 * Getter for {@link #captureTimeInSeconds}
	 */
	public int getCaptureTimeInSeconds() {
		return captureTimeInSeconds;
	}

	/**
	 * Setter for {@link #captureTimeInSeconds}
	 * @param captureTimeInSeconds
	 */
	public void setCaptureTimeInSeconds(final int captureTimeInSeconds) {
	    this.captureTimeInSeconds = captureTimeInSeconds;
	}

	/**
	 * Getter for {@link #timestamp}
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Setter for {@link #timestamp}
	 * @param timestamp
	 */
	public void setTimestamp(final long timestamp) {
	    this.timestamp = timestamp;
	}

}
