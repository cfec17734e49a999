package com.appdynamics.ee.agent.proxy.spi;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;

/**
 * Agent service that handles the protobuf messages sent from proxied agents.
 */
public interface IAgentProxyService extends IAgentService {

    /**
     * This method is used to fetch config for the client.
     *
     * @param request ConfigRequest object to be handled
     * @return the serialized config
     */
    byte[] getConfig(PHPAgentProtobufs.ConfigRequest request);

    /**
     * This method handles the BTInfoRequest sent from the client
     *
     * @param btInfoRequest the protobuff object representing the request
     * @return a BTInfoResponse
     */
    PHPAgentProtobufs.BTInfoResponse processBTInfoRequest(PHPAgentProtobufs.BTInfoRequest btInfoRequest);

    /**
     * This method handles the connected BTDetails sent from the client
     *
     * @param btDetails the protobuf object representing the business transactions
     */
    void processBTDetails(PHPAgentProtobufs.BTDetails btDetails);

    /**
     * This method handles the backend reResolution from the client
     *
     * @param backendReResolution the protobuf object representing backend re resolutions
     */
    void processSelfBackendReResolution(PHPAgentProtobufs.SelfReResolution backendReResolution);

    /**
     * This method handles the process snapshot sent from the client
     *
     * @param processSnapshot the protobuff object representing the process snapshot
     */
    void processProcSnapshot(PHPAgentProtobufs.ProcessSnapshot processSnapshot);

    /**
     * This method handles the application exception sent from the client
     *
     * @param applicationException the protobuff object representing the application exception
     */
    void processAppException(PHPAgentProtobufs.ExceptionInfo applicationException);

    /**
     * This method handles the instance tracking data sent from the client
     *
     * @param instanceTrackingInfo the protobuff object representing the instance tracking info
     */
    void processInstanceTrackingData(PHPAgentProtobufs.InstanceTrackingInfo instanceTrackingInfo);

    /**
     * This method handles the custom metrics data sent from the client
     *
     * @param customMetrics the protobuff object representing the custom metric
     */
    void processCustomMetric(PHPAgentProtobufs.CustomMetric customMetrics);
}
