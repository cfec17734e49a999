/*
 * Handles outgoing SOAP calls as ESB exit points. Each exit call is created as a
 * CustomCurrentExitCall that keeps the transformation id. At method begin,
 * propagateTransactionContext uses that id to find the SOAP extract config, extracts the message
 * and adds the correlation header under "singularityheader". Correlation runs only at method
 * begin, never at method end. The backend is resolved at begin by an ESBBlackBoxBackendResolver.
 * The interceptor reports metrics and adds no snapshot call details.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class SOAPOutgoingInterceptor extends AFastTransactionExitPointInterceptor {
	private static final String NAME = "com.fenvetra.SOAPOutgoingInterceptor";
	private static final String DESC = "exit.soap.Outgoing";

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.SoapCorrelation.SoapOutgoingInterceptor");

	private static final int ID = FastInterceptorClassRegistry.Id.SOAPOutgoingInterceptor.ordinal();

	@Override
	protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
		// There is no generic carrier: the header is written straight into the extracted SOAP
		// message by propagateTransactionContext.
		return null;
	}

	@Override
	protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) {
		// The cast depends on the exit calls for this interceptor being the CustomCurrentExitCall
		// built in createCurrentExitCall. The transformation id is read from that exit call, not
		// from the method parameter.
		CustomCurrentExitCall exitCall = (CustomCurrentExitCall) context.getCurrentExitCall();

		MethodInvocationDataGathererConfig soapMessageExtractConfig = SOAPMessageTransformationContext.getSOAPMessageExtractConfig(exitCall.getTransformationId());
		if (soapMessageExtractConfig != null && logger.isDebugEnabled()) {
			logger.debug("SOAP Outgoing Interceptor on method begin");
			logger.debug("soap message extract config gatherer type" + soapMessageExtractConfig.getGathererType());
			logger.debug("position >>>" + soapMessageExtractConfig.getPosition());
			logger.debug("soap message extract config gatherer type" + soapMessageExtractConfig.getObjectDataTransformer().getTransformerType());
		}

		// Without an extract config for this transformation, the call proceeds with no header
		// added.
		if (soapMessageExtractConfig != null) {
			// The return value is passed too, so a config can point at it, although at method
			// begin it may not yet be set.
			Object soapMessage = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, soapMessageExtractConfig);
			if (logger.isDebugEnabled()) {
				logger.debug("soap message extracted " + soapMessage);
			}
			if (soapMessage != null) {
				try {
					logger.debug("getting transaction header...");
					// The header is built for the current exit call, so the callee can be tied to
					// this specific exit.
					String transactionHeader = TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
					SOAPCorrelationUtil.addHeaderToSOAPMessage(soapMessage, "singularityheader", transactionHeader);
				} catch (Throwable e) {
					e.printStackTrace(Console.out());
					logger.warn("Error adding correlation info to SOAP message", e);
				}
			}
		}
	}

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext context, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId){
        // Only the interceptor and the transformation id are kept; the two null arguments leave
        // those fields unset. The stored id is what lets propagateTransactionContext find the
        // extract config.
        return new CustomCurrentExitCall(aFastTransactionExitPointInterceptor, null, null, transformationId);
    }

    @Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESC;
	}

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

	@Override
	protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
		// Host resolution runs at method begin, the same time correlation is added.
		return true;
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
                                                      Object returnValue, IRequestDataStore exitCallTracker, CurrentExitCall exitCall) {
		// A new resolver is created on each call; the invocation details passed in are not used to
		// choose it.
		return new ESBBlackBoxBackendResolver();
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
		// Correlation is applied at method begin for every transformation.
		return true;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
		// Never correlates again at method end, so the header is added once per call.
		return false;
	}

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {}

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Exit calls from this interceptor are classified as ESB.
        return TransactionExitPointType.ESB;
    }
}
