package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of a message sent to a remote Akka actor (Akka 2.0/2.1:
 * <code>RemoteTransport.send(message, senderOption, recipient)</code>, the recipient being the third argument).
 * The call is a custom "Akka" exit whose backend is the remote actor system's address
 * (<code>recipient.path().address()</code>, "akka://sys@host:2552"). Akka remoting carries no header slot, so
 * no correlation header is written; the exit is reported from the sending thread only.
 */
@Singleton
public class AkkaExitPointInterceptor extends AFastTransactionExitPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.AkkaExitPointInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.AkkaExitPointInterceptor";
    private static final String DESC = "exit.akka.remote";
    /**
     * Sent as the "exit-point-type" optional property of every Akka backend.
     */
    static final String EXIT_POINT_TYPE = "Akka";

    /**
     * One resolver is shared by all calls. It keeps no per-call state.
     */
    private static final AkkaRemoteBackendResolver BACKEND_RESOLVER = new AkkaRemoteBackendResolver();

    @Inject
    public AkkaExitPointInterceptor(AFTEPConstructorArgs args) {
        super(args);
    }

    /**
     * The remote actor ref the message goes to.
     */
    protected Object getRecipient(Object invokedObject, Object[] paramValues) {
        // Fewer than three arguments give no recipient, so no exit call is created.
        if (paramValues == null || paramValues.length < 3) {
            return null;
        }
        return paramValues[2];
    }

    /**
     * "akka://sys@host:2552" for a recipient, or null.
     */
    static String remoteAddress(Object recipient) {
        if (recipient == null) {
            return null;
        }
        Object address = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(recipient, "path().address()");
        return address == null ? null : address.toString();
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // A null exit call means this invocation is not tracked as an exit.
        if (getRecipient(invokedObject, paramValues) == null) {
            return null;
        }
        return new CurrentExitCall(this);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
        return BACKEND_RESOLVER;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // There is no header carrier, so no correlation header is ever written.
        return null;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall snapshotExitCall) {
        // The detail string is left unset when no address is found.
        String address = remoteAddress(getRecipient(invokedObject, paramValues));
        if (address != null) {
            snapshotExitCall.setDetailString(address);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // The backend is resolved at method begin.
        return true;
    }

    /**
     * Correlation is off at both begin and end, matching the absence of a header carrier.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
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

    /**
     * Backend of remote Akka sends: the recipient's actor system address, a custom exit of type "Akka".
     */
    static class AkkaRemoteBackendResolver extends AFastBackendResolver {
        static final String ADDRESS = "ADDRESS";

        AkkaRemoteBackendResolver() {
            super();
        }

        /**
         * Arguments are searched from last to first. Each one is tried as an actor ref, then
         * through its recipient(). The invoked object is tried last. For send(message,
         * senderOption, recipient) this finds the last argument first; for writeSend(Send) it
         * finds the Send's recipient().
         */
        private static String addressOf(Object invokedObject, Object[] paramValues) {
            if (paramValues != null) {
                for (int i = paramValues.length - 1; i >= 0; i--) {
                    String address = remoteAddress(paramValues[i]);
                    if (address != null) {
                        return address;
                    }
                    Object recipient = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[i], "recipient()");
                    address = remoteAddress(recipient);
                    if (address != null) {
                        return address;
                    }
                }
            }
            return remoteAddress(invokedObject);
        }

        @Override
        protected TransactionExitPointType getExitPointType() {
            return TransactionExitPointType.CUSTOM;
        }

        @Override
        public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
            // The cache key comes from the invoked object alone and is null when that object has
            // no address.
            return remoteAddress(invokedObject);
        }

        @Override
        protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                    Object[] paramValues, Throwable thrownException,
                                                                    Object returnValue, CurrentExitCall exitCall) throws Exception {
            String address = addressOf(invokedObject, paramValues);
            if (address == null) {
                return null;
            }
            // ADDRESS is the only identifying property.
            Map<String, String> properties = new LinkedHashMap<String, String>();
            properties.put(ADDRESS, address);
            return properties;
        }

        @Override
        protected Map<String, String> generateOptionalProperties(Object invokedObject, String className, String methodName,
                                                                 Object[] paramValues, Throwable thrownException, Object returnValue,
                                                                 CurrentExitCall exitCall) throws Exception {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("exit-point-type", EXIT_POINT_TYPE);
            return properties;
        }

        @Override
        public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
            return getRuntimeValueForIdentifyingProperty(bio, exitCall, invokedObject);
        }

        @Override
        public String getRuntimeValueForIdentifyingProperty(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                                            Object invokedObject) {
            // Only ADDRESS has a runtime value, and it is read from the invoked object. A null
            // option gives null.
            return bio != null && ADDRESS.equals(bio.getName()) ? remoteAddress(invokedObject) : null;
        }

        @Override
        protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                             Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                             Map<String, String> identifyingProperties, Map<String, String> metaData) {
            return identifyingProperties == null ? null : identifyingProperties.get(ADDRESS);
        }

        @Override
        protected String getUserFriendlyBackendNameDelimiter() {
            return ":";
        }

        @Override
        public String[] getInputArray() {
            // Returns a new one-element array on each call.
            return new String[1];
        }
    }
}
