/*
 * Builds the agent's controller REST requests and turns HTTP responses back into typed wrappers.
 * Each request builder constructs the concrete request and then passes it to
 * JavaAgentReverseProxyUtil, which may add a Host entry to its payload; the two multi-app methods
 * throw instead. Five response methods go through getResponseObj. It builds the wrapper
 * reflectively under this class's loader, passes any piggyback object to every registered handler,
 * and returns null on failure. The other response methods call constructors directly, so their
 * exceptions reach the caller and no piggyback is dispatched here. The handler queue and the
 * bad-response counter are shared by all calls on an instance.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;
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
 * Covers the raw Class and Constructor use in getResponseObj.
 */
@SuppressWarnings("unchecked")
public final class JavaAgentRestRequestFactory implements IAgentRestRequestFactory{

    /**
     * Handlers added by registerResponsePiggyBackObjectHandler. A concurrent queue lets
     * registration happen while another thread is iterating in handlePiggyBackObject. Registering
     * the same handler twice makes it run twice per piggyback.
     */
    private ConcurrentLinkedQueue<IResponsePiggyBackObjectHandler> piggyBackObjectHandlers = new ConcurrentLinkedQueue<IResponsePiggyBackObjectHandler>();

    /**
     * Cap on warning logs for one run of consecutive ResponseReadException failures.
     */
    private static final int BAD_RESPONSE_MAX_WARNINGS  = 5;
    /**
     * Count of consecutive failures. Each successful wrapper construction in getResponseObj sets
     * it back to zero, so a warning streak starts over after any good response.
     */
    private int numBadResponseWarningsIssued=0;

    /**
     * Feature flags sent to the controller with every configuration request; filled once, in the
     * constructor.
     */
    private final Map<String, Boolean> agentSupportedFeatures;

    /**
     * The two flags set to true here are the only features this factory reports.
     */
    public JavaAgentRestRequestFactory() {
        agentSupportedFeatures = new HashMap<String, Boolean>();
        agentSupportedFeatures.put("backend-config-v2", true);
        agentSupportedFeatures.put("transaction-match-point-config-v2", true);
    }

    /**
     * Like every builder here, reverse-proxy handling runs after construction because it reads and
     * changes the finished request's payload.
     */
    public IAppAgentNodeNameRequest getAppAgentNodeNameRequest( String controllerHost, int port, String applicationName, ILogger logger){
        AppAgentNodeNameRequest configRequest = new AppAgentNodeNameRequest(logger, controllerHost, port, applicationName);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    /**
     * Wraps the response directly rather than through getResponseObj, so there is no classloader
     * switch, no piggyback dispatch and no null-on-failure.
     */
    public IAppAgentNodeNameRequest getAppAgentNodeNameResponse( IHttpExecutionResponse response, ILogger iLogger )
    {
        return new AppAgentNodeNameRequest(response, iLogger);
    }

    public IAppAgentConfigurationRequest getAppAgentConfigurationRequest( String controllerHost, int port, String applicationName, ILogger logger)
    {
        AppAgentConfigurationBinaryRequest configRequest = new AppAgentConfigurationBinaryRequest(logger, controllerHost, port, applicationName);
        // The agent type comes from the process-wide AgentProperties singleton.
        configRequest.setAgentType(AgentProperties.getInstance().getAgentType());
        // Which features does this agent support?
        configRequest.addOrUpdateSupportedFeatures(agentSupportedFeatures);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    public IMetricRegistrationRequest getMetricRegistrationRequest(String controllerHost, int port, String applicationName, ILogger logger) {
        MetricRegistrationRequest configRequest = new MetricRegistrationRequest(logger, controllerHost, port, applicationName);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    public IMetricDataRequest getMetricDataRequest(String controllerHost, int port, String applicationName, ILogger logger) {
        // MetricDataBinaryRequest takes host and port before the logger, unlike the registration
        // requests. Argument order differs per request class, so check each constructor when
        // editing.
        MetricDataBinaryRequest configRequest = new MetricDataBinaryRequest(controllerHost, port, applicationName, logger);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    public IBTRegistrationRequest getBTRegistrationRequest(String controllerHost, int port, String applicationName, ILogger logger) {
        BTRegistrationBinaryRequest configRequest = new BTRegistrationBinaryRequest(logger, controllerHost, port, applicationName);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    public ISnapshotDataRequest getSnapshotDataRequest(String controllerHost, int port, String applicationName, ILogger logger) {
        SnapshotDataBinaryRequest configRequest = new SnapshotDataBinaryRequest(logger, controllerHost, port, applicationName);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    public IEventDataRequest getEventDataRequest(String controllerHost, int port, String applicationName, ILogger logger) {
        EventDataRequest configRequest = new EventDataRequest(controllerHost, port, applicationName, logger);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    public ITransientEventDataRequest getTransientEventDataRequest(String controllerHost, int port, String applicationName, ILogger logger) {
        TransientEventDataRequest configRequest = new TransientEventDataRequest(controllerHost, port, applicationName, logger);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    public IFindEntryPointEventControllerDataRequest getFindEntryPointEventControllerDataRequest(String controllerHost, int port, String applicationName, ILogger logger) {
        FindEntryPointEventDataRequest configRequest = new FindEntryPointEventDataRequest(controllerHost, port, applicationName, logger);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    /**
     * System agent registration passes no application name.
     */
    public ISystemAgentRegistrationRequest getSystemAgentRegistrationRequest(String controllerHost, int port, ILogger aLogger){
        SystemAgentRegistrationRequest configRequest = new SystemAgentRegistrationRequest(controllerHost, port, aLogger);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, aLogger);
        return configRequest;
    }

    public ISystemAgentReregistrationRequest getSystemAgentReregistrationRequest(String controllerHost, int port, String applicationName, ILogger aLogger){
        SystemAgentReregistrationRequest configRequest = new SystemAgentReregistrationRequest(controllerHost, port, applicationName, aLogger);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, aLogger);
        return configRequest;
    }

    /**
     * This overload carries an existing agent id through to the re-registration request.
     */
    public ISystemAgentReregistrationRequest getSystemAgentReregistrationRequest(String controllerHost, int port, String applicationName, String existingAgentId, ILogger aLogger){
        SystemAgentReregistrationRequest configRequest = new SystemAgentReregistrationRequest(controllerHost, port, applicationName, existingAgentId, aLogger);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, aLogger);
        return configRequest;
    }

    /**
     * Static, so a time request can be built without a factory instance; it still goes through
     * reverse-proxy handling.
     */
    public static GetCurrentTimeRequest getCurrentTimeRequest(String controllerHost, int port, String applicationName, ILogger logger){
        GetCurrentTimeRequest configRequest = new GetCurrentTimeRequest(controllerHost, port, applicationName, logger);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    /**
     * Parses a raw body string instead of an IHttpExecutionResponse; parse errors propagate as
     * ResponseReadException.
     */
    public static GetCurrentTimeRequest getCurrentTimeResponse(String responseBody, ILogger logger) throws ResponseReadException{
        return new GetCurrentTimeRequest(responseBody, logger);
    }

    /**
     * Goes through getResponseObj, so despite the throws clause a failure is logged and null is
     * returned. Casting null succeeds, so callers must check for null.
     */
    public IAppAgentConfigurationRequest getAppAgentConfigurationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        return (IAppAgentConfigurationRequest)getResponseObj(AppAgentConfigurationBinaryRequest.class, response, logger);
    }

    public IMetricRegistrationRequest getMetricRegistrationResponse(String responseBody, ILogger logger) throws ResponseReadException {
        return new MetricRegistrationRequest(responseBody, logger);
    }

    public IMetricDataRequest getMetricDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        // Same reflective path as the configuration response: null on failure, piggyback
        // dispatched on success.
        return (IMetricDataRequest)getResponseObj(MetricDataBinaryRequest.class, response, logger);
    }

    public IBTRegistrationRequest getBTRegistrationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        // Reflective path: returns null on failure and dispatches any piggyback on success.
        return (IBTRegistrationRequest)getResponseObj(BTRegistrationBinaryRequest.class, response, logger);
    }

    public ISnapshotDataRequest getSnapshotDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        // Reflective path: returns null on failure and dispatches any piggyback on success.
        return (ISnapshotDataRequest)getResponseObj(SnapshotDataBinaryRequest.class, response, logger);
    }

    public IEventDataRequest getEventDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        // Reflective path: returns null on failure and dispatches any piggyback on success.
        return (IEventDataRequest)getResponseObj(EventDataRequest.class, response, logger);
    }

    public ITransientEventDataRequest getTransientEventDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        // Direct construction: failures surface to the caller, and a piggyback object is not
        // passed to the registered handlers here.
        return new TransientEventDataRequest(response, logger);
    }

    public IFindEntryPointEventControllerDataRequest getFindEntryPointEventControllerDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        return new FindEntryPointEventDataRequest(response, logger);
    }

    public ISystemAgentRegistrationRequest getSystemAgentRegistrationResponse(IHttpExecutionResponse response, ILogger aLogger) throws ResponseReadException {
        // Only the response body string reaches the wrapper, not the full response object.
        return new SystemAgentRegistrationRequest(response.getResponseBody(), aLogger);
    }

    public ISystemAgentReregistrationRequest getSystemAgentReregistrationResponse(IHttpExecutionResponse response, ILogger aLogger) throws ResponseReadException {
        return new SystemAgentReregistrationRequest(response.getResponseBody(), aLogger);
    }

    public IFileUploadRequest getFileUploadRequest(String  controllerHost, int port, String applicationName, ILogger logger, List<NameValuePair> paramsList){
        FileUploadRequest configRequest = new FileUploadRequest(controllerHost, port, applicationName, logger, paramsList);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    /**
     * Unlike the other builders, the logger is the first parameter here.
     */
    public ITopSummaryStatsControllerRequest getTopSummaryStatsControllerRequest(ILogger logger, String controllerHost, int port, String applicationName) {
        TopSummaryStatsBinaryRequest configRequest = new TopSummaryStatsBinaryRequest(logger, controllerHost, port, applicationName);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }

    public ITopSummaryStatsControllerRequest getTopSummaryStatsControllerResponse(IHttpExecutionResponse response, ILogger aLogger) throws ResponseReadException {
        return new TopSummaryStatsBinaryRequest(response, aLogger);
    }

    @Override
    public void registerResponsePiggyBackObjectHandler(IResponsePiggyBackObjectHandler piggyBackObjectHandler) {
        // Handlers only receive piggybacks from responses built through getResponseObj. This class
        // has no way to unregister a handler.
        this.piggyBackObjectHandlers.add(piggyBackObjectHandler);
    }

    /**
     * Calls responseClz's public (IHttpExecutionResponse, ILogger) constructor reflectively, with
     * the thread's context classloader temporarily set to this class's loader. On success it
     * resets the failure counter, dispatches a non-null piggyback and returns the object. The
     * object must implement IAgentRequest, or the cast fails into the generic catch. Every failure
     * ends in a log entry and a null return.
     */
    private Object getResponseObj(Class responseClz, IHttpExecutionResponse response, ILogger logger) {
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader agentClassLoader = JavaAgentRestRequestFactory.class.getClassLoader();
        logger.debug("Setting AgentClassLoader as Context ClassLoader");
        // Set before the constructor runs, so wrapper code that looks classes up through the
        // context loader resolves them against the agent's loader.
        Thread.currentThread().setContextClassLoader(agentClassLoader);
        try {
            // getConstructor finds public constructors only. A class without this exact signature
            // throws NoSuchMethodException, which is logged as an error below.
            Constructor ctor = responseClz.getConstructor(IHttpExecutionResponse.class, ILogger.class);
            Object responseObj = ctor.newInstance(response, logger);
            // The reset happens before the piggyback step. A handler that throws still turns this
            // call into a logged error and a null return, even though the wrapper was built.
            numBadResponseWarningsIssued=0;
            ResponsePiggyBackObject responsePiggyBackObject = ((IAgentRequest) responseObj).getPiggyBackObject();
            if (null != responsePiggyBackObject) {
                if (logger.isDebugEnabled()) logger.debug("received piggyback from ["+responseClz+"]");
                handlePiggyBackObject(responsePiggyBackObject);
            }
            return responseObj;
        } catch(InvocationTargetException ite) {
            // The constructor's own exception arrives wrapped; unwrapping it separates parse
            // failures from other errors.
            Throwable t = ite.getCause();
            // The counter is post-incremented. While it is 0 to 4 the comparison passes and a
            // warning is logged, so each streak logs five warnings. From the sixth failure on,
            // only debug output appears.
            if(t instanceof ResponseReadException) {
                // Only the first few consecutive failures are logged as warnings; with debug enabled
                // every failure is logged.
                if(numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS) logger.warn("ResponseReadException creating Response Wrapper [" + responseClz.getSimpleName() + "], : " + t.toString());
                if(logger.isDebugEnabled()) logger.debug(t.toString(), t);
            } else  logger.error("Error creating Response Wrapper [" + responseClz.getSimpleName() + "], : ", ite);
        } catch(Throwable e) {
            logger.error("Error creating Response Wrapper [" + responseClz.getSimpleName() + "], : ", e);
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("Restoring Context ClassLoader to " + originalClassLoader);
            }
            // Runs in finally, so the caller's thread gets its own context loader back even after
            // an error.
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
        // Reached only after an exception was caught above.
        return null;
    }

    /**
     * Calls handlers in registration order on the caller's thread. An exception from one handler
     * skips the rest and propagates to getResponseObj.
     */
    private void handlePiggyBackObject(final ResponsePiggyBackObject responsePiggyBackObject) {
        for(final IResponsePiggyBackObjectHandler handler : piggyBackObjectHandlers) {
            handler.handleResponsePiggyBackObject(responsePiggyBackObject);
        }
    }

    /**
     * Both multi-app methods throw UnsupportedOperationException instead of building anything.
     */
    public IMultiAppAppWideConfigurationRequest getMultiAppAppWideConfigurationRequest(String controllerHost, int controllerPort, String applicationName, ILogger logger) {
        throw new UnsupportedOperationException("Java agent does not support getMultiAppAppWideConfigurationRequest");
    }

    public IMultiAppAppWideConfigurationRequest getMultiAppAppWideConfigurationResponse( IHttpExecutionResponse response, ILogger logger) {
        throw new UnsupportedOperationException("Java agent does not support getMultiAppAppWideConfigurationResponse");
    }

    /**
     * The node id string goes after the logger in the constructor, unlike this method's parameter
     * order.
     */
    public MarkNodeHistoricalRequest getMarkNodeHistoricalRequest(String controllerHost, int controllerPort, String applicationName, String nodeIdString, ILogger logger) {
        MarkNodeHistoricalRequest configRequest = new MarkNodeHistoricalRequest(controllerHost, controllerPort, applicationName, logger, nodeIdString);
        JavaAgentReverseProxyUtil.checkAndAddReverseProxyConfiguration(configRequest, controllerHost, logger);
        return configRequest;
    }
}
