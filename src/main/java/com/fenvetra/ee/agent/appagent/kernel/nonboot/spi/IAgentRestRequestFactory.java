package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.commonservices.IResponsePiggyBackObjectHandler;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.AppAgentConfigurationBinaryRequest;
import com.fenvetra.ee.rest.controller.request.AppAgentNodeNameRequest;
import com.fenvetra.ee.rest.controller.request.BTRegistrationBinaryRequest;
import com.fenvetra.ee.rest.controller.request.EventDataRequest;
import com.fenvetra.ee.rest.controller.request.FileUploadRequest;
import com.fenvetra.ee.rest.controller.request.GetCurrentTimeRequest;
import com.fenvetra.ee.rest.controller.request.MarkNodeHistoricalRequest;
import com.fenvetra.ee.rest.controller.request.MetricDataBinaryRequest;
import com.fenvetra.ee.rest.controller.request.MetricRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.SnapshotDataBinaryRequest;
import com.fenvetra.ee.rest.controller.request.SystemAgentRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.SystemAgentReregistrationRequest;
import com.fenvetra.ee.rest.controller.request.TopSummaryStatsBinaryRequest;
import com.fenvetra.ee.rest.controller.request.TransientEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAgentRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentNodeNameRequest;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IFileUploadRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMultiAppAppWideConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISnapshotDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentReregistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ITransientEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.FindEntryPointEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IFindEntryPointEventControllerDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.ITopSummaryStatsControllerRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Builds the requests the agent sends to the controller and reads the controller's answers.
 */
public interface IAgentRestRequestFactory {

    /**
     * Each get...Request builds a request addressed to controllerHost and port. The matching
     * get...Response reads the controller's answer into the same request type, so callers take
     * results from the returned object.
     */
    IAppAgentNodeNameRequest getAppAgentNodeNameRequest( String controllerHost, int port, String applicationName, ILogger logger);

    /**
     * Unlike most readers here, this one declares no ResponseReadException, and neither does
     * getMultiAppAppWideConfigurationResponse.
     */
    IAppAgentNodeNameRequest getAppAgentNodeNameResponse( IHttpExecutionResponse response, ILogger iLogger );

    IAppAgentConfigurationRequest getAppAgentConfigurationRequest( String controllerHost, int port, String applicationName, ILogger logger);

    IMetricRegistrationRequest getMetricRegistrationRequest(String controllerHost, int port, String applicationName, ILogger logger);

    IMetricDataRequest getMetricDataRequest(String controllerHost, int port, String applicationName, ILogger logger);

    IBTRegistrationRequest getBTRegistrationRequest(String controllerHost, int port, String applicationName, ILogger logger);

    ISnapshotDataRequest getSnapshotDataRequest(String controllerHost, int port, String applicationName, ILogger logger);

    /**
     * The third argument is whatever string the caller passes as applicationName.
     */
    IEventDataRequest getEventDataRequest(String controllerHost, int port, String applicationName, ILogger logger);

    ITransientEventDataRequest getTransientEventDataRequest(String controllerHost, int port, String applicationName, ILogger logger);

    IFindEntryPointEventControllerDataRequest getFindEntryPointEventControllerDataRequest(String controllerHost, int port, String applicationName, ILogger logger);

    /**
     * Takes no application name, unlike the other builders.
     */
    ISystemAgentRegistrationRequest getSystemAgentRegistrationRequest(String controllerHost, int port, ILogger aLogger);

    ISystemAgentReregistrationRequest getSystemAgentReregistrationRequest(String controllerHost, int port, String applicationName, ILogger aLogger);

    /**
     * Overload that carries the id of an agent that is already registered.
     */
    ISystemAgentReregistrationRequest getSystemAgentReregistrationRequest(String controllerHost, int port, String applicationName, String existingAgentId, ILogger aLogger);

    IAppAgentConfigurationRequest getAppAgentConfigurationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    /**
     * Reads from a response body string, not from an IHttpExecutionResponse like the other
     * readers.
     */
    IMetricRegistrationRequest getMetricRegistrationResponse(String responseBody, ILogger logger) throws ResponseReadException;

    IMetricDataRequest getMetricDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    IBTRegistrationRequest getBTRegistrationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ISnapshotDataRequest getSnapshotDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    IEventDataRequest getEventDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ITransientEventDataRequest getTransientEventDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    IFindEntryPointEventControllerDataRequest getFindEntryPointEventControllerDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ISystemAgentRegistrationRequest getSystemAgentRegistrationResponse(IHttpExecutionResponse response, ILogger aLogger) throws ResponseReadException;

    ISystemAgentReregistrationRequest getSystemAgentReregistrationResponse(IHttpExecutionResponse response, ILogger aLogger) throws ResponseReadException;

    /**
     * paramsList supplies the name-value pairs sent with the upload.
     */
    IFileUploadRequest getFileUploadRequest(String controllerHost, int port, String applicationName, ILogger logger, List<NameValuePair> paramsList);

    /**
     * Argument order differs from the other builders: the logger comes first, then host, port and
     * application name.
     */
    ITopSummaryStatsControllerRequest getTopSummaryStatsControllerRequest(ILogger logger, String controllerHost, int port, String applicationName);

    ITopSummaryStatsControllerRequest getTopSummaryStatsControllerResponse(IHttpExecutionResponse response, ILogger aLogger) throws ResponseReadException;

    /**
     * Registers a handler for the piggy-back objects carried on controller responses.
     */
    void registerResponsePiggyBackObjectHandler(IResponsePiggyBackObjectHandler piggyBackObjectHandler);

    IMultiAppAppWideConfigurationRequest getMultiAppAppWideConfigurationRequest(String controllerHost, int controllerPort, String applicationName, ILogger logger);

    IMultiAppAppWideConfigurationRequest getMultiAppAppWideConfigurationResponse( IHttpExecutionResponse response, ILogger logger);

    /**
     * Returns a concrete request class rather than an spi interface, and takes the node id as a
     * string.
     */
    MarkNodeHistoricalRequest getMarkNodeHistoricalRequest(String controllerHost, int controllerPort, String applicationName, String nodeIdString, ILogger logger);
}
