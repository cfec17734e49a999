package com.fenvetra.ee.agent.util.container;

/**
 * What a container metadata service told about the agent's container; fields stay null when not
 * told.
 */
public class ContainerMetadataResponse {
    /**
     * Plain public fields with no checks; any of them may be null.
     */
    public String containerID;
    public String kind;
    public String uid;
    public String podUID;
    public String namespace;
}
