/*
 * Base for web-service client exit-point interceptors. When an exit call is created, the
 * subclass's createWebserviceInvokeInfo builds an invoke-info object that is stored on a new
 * WebServiceCurrentExitCall; when snapshot details are added later, that info is read back to
 * build the snapshot's detail string and an optional Action property. The class fixes the exit
 * type to web service, turns off correlation at method begin and end, supplies no header carrier,
 * resolves the host at method begin and reports metrics, leaving backend resolution and
 * invoke-info creation to subclasses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

public abstract class AWebServiceExitPointInterceptor extends AFastTransactionExitPointInterceptor {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.AWebServiceExitPointInterceptor");
    /**
     * Debug state is read once per instance at construction, so later changes to the logger level
     * do not affect the guard below.
     */
    private boolean isDebug = AWebServiceExitPointInterceptor.logger.isDebugEnabled();

    public AWebServiceExitPointInterceptor(AFTEPConstructorArgs args) {
        super(args);
    }

    @Override
	protected void addBackendCallDetailsForSnapshot(
            CurrentExitCall currentExitCall,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            SnapshotExitCall exitCallDetail) {

        if(isDebug) {
            logger.debug("Adding snapshot backend details for web service client.");
        }

        // The exit call is taken from the transaction monitor rather than the currentExitCall
        // parameter and is cast, so the monitor's current call must be the
        // WebServiceCurrentExitCall built by createCurrentExitCall.
        WebServiceCurrentExitCall exitCall = (WebServiceCurrentExitCall) this.txMonitor.getCurrentExitCall();
        IWebServiceInvokeInfo serviceInfo = exitCall.getServiceInfo();
        // With no invoke info the snapshot is left without a detail string or properties.
        if(serviceInfo == null) {
            return;
        }

        setSnapshotExitCallDetailString(exitCallDetail, serviceInfo);
        setSnapshotExitCallProperties(exitCallDetail, serviceInfo);

        logger.debugParams("Setting backend detail string for snapshot call [{}]", new Object[] { exitCallDetail.getDetailString() });

    } //-- end of addBackendCallDetailsForSnapshot()

    /**
     * Builds "service.operation" with fallbacks: empty name and empty URL gives
     * "UnknownService.unknownOperation"; empty name with URL "U" and operation "op" gives "U.op";
     * URL "U" with no operation gives "U.unknownOperation".
     */
    protected void setSnapshotExitCallDetailString(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
        String serviceName = serviceInfo.getWebServiceName();
        if(StringOperations.isEmpty(serviceName)) {
            if(StringOperations.isEmpty(serviceInfo.getServiceURL())) {
                exitCallDetail.setDetailString("UnknownService.unknownOperation");
            } else if(!StringOperations.isEmpty(serviceInfo.getOperationName())) {
                exitCallDetail.setDetailString(serviceInfo.getServiceURL() + "." + serviceInfo.getOperationName());
            } else {
                exitCallDetail.setDetailString(serviceInfo.getServiceURL() + ".unknownOperation");
            }
        } else {
            // When a service name exists the operation is appended without an emptiness check, so
            // a name "Svc" with a null operation yields "Svc.null" by string concatenation.
            exitCallDetail.setDetailString(serviceName + "." + serviceInfo.getOperationName());
        }
    }

    protected void setSnapshotExitCallProperties(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
        String actionName = serviceInfo.getActionName();
        if(! StringOperations.isEmpty(actionName)) {
            // Sets the snapshot's properties to a single Action pair; with no action the existing
            // properties are left as they are.
            exitCallDetail.setProperties(new NameValuePair[] { new NameValuePair("Action", actionName)});
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected abstract IFastBackendResolver getBackendResolver(
            Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, IRequestDataStore requestDataStore, CurrentExitCall currentExitCall);

    @Override
    protected Object getHeaderCarrier(
            Object invokedObject, Object[] arguments, Object returnValue) {
        return null;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(
            IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
            String className, String methodName, Object[] paramValues, int transformationId) {
        // The invoke info is built once here, at exit-call creation, from the intercepted call's
        // object and arguments; a subclass may return null, which addBackendCallDetailsForSnapshot
        // tolerates.
        WebServiceCurrentExitCall webServiceCurrentExitCall = new WebServiceCurrentExitCall(this);
        webServiceCurrentExitCall.setServiceInfo(createWebserviceInvokeInfo(invokedObject, className, methodName, paramValues));
        return webServiceCurrentExitCall;
    }

    protected abstract IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues);

}
