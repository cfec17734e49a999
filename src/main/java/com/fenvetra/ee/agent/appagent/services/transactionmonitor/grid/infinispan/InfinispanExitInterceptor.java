package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Cache exit call of a remote Infinispan cache operation (RemoteCacheImpl get, put, remove, ...):
 * the backend is the cache (its name) on the Hot Rod servers the client is configured with; the
 * snapshot shows the operation and the cache.
 */
@Singleton
public class InfinispanExitInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * CACHE and SERVERS are both the identifying property names and the option names that
     * getRuntimeValue matches against. Renaming either changes how backends are identified.
     */
    static final String CACHE = "CACHE";
    static final String SERVERS = "SERVERS";

    private final InfinispanConfiguration configuration;
    /**
     * One stateless resolver is shared by all calls; it reads only the invoked cache.
     */
    private final IFastBackendResolver resolver = new InfinispanBackendResolver();

    @Inject
    public InfinispanExitInterceptor(InfinispanConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // The switch is read on every call, so turning exits off stops new exit calls at once
        // without re-instrumenting.
        if (!configuration.isExitEnabled()) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        CurrentExitCall exitCall = new CurrentExitCall(this);
        exitCall.setExitPointContext(cacheName(invokedObject));
        // Example: a put on cache "users" gives the detail "put users".
        exitCall.setDetailString(methodName + " " + cacheName(invokedObject));
        return exitCall;
    }

    /**
     * If there is no name, or the reflective call throws any Exception, the result is "default"
     * rather than an exception into the application's cache call.
     */
    static String cacheName(Object remoteCache) {
        try {
            Object name = ReflectionUtility.invokeMethod(remoteCache, "getName");
            return name == null ? "default" : name.toString();
        } catch (Exception e) {
            return "default";
        }
    }

    /**
     * Reads getRemoteCacheManager and then its getServers. An array prints as e.g. "[s1, s2]", not
     * as an array identity. A missing manager, a missing server list or any Exception gives
     * "Unknown".
     */
    static String servers(Object remoteCache) {
        try {
            Object manager = ReflectionUtility.invokeMethod(remoteCache, "getRemoteCacheManager");
            Object servers = manager == null ? null : ReflectionUtility.invokeMethod(manager, "getServers");
            if (servers instanceof Object[]) {
                return java.util.Arrays.toString((Object[]) servers);
            }
            return servers == null ? "Unknown" : servers.toString();
        } catch (Exception e) {
            return "Unknown";
        }
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall) {
        return resolver;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * Resolving at method begin works because the resolver needs only the invoked cache, not the
     * return value or exception.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    /**
     * Hot Rod calls get no correlation either way, and getHeaderCarrier gives no carrier to write
     * headers onto.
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
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        return null;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall snapshotExitCall) {
        snapshotExitCall.setDetailString(exitCall.getDetailString());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CACHE;
    }

    @Override
    public int getInterceptorId() {
        return -1;
    }

    @Override
    public String getName() {
        return "com.fenvetra.InfinispanExitInterceptor";
    }

    @Override
    public String getDescription() {
        return "exit.cache.Infinispan";
    }

    /**
     * Names an Infinispan backend from the cache and the client's servers.
     */
    static final class InfinispanBackendResolver extends AFastBackendResolver {

        @Override
        protected TransactionExitPointType getExitPointType() {
            return TransactionExitPointType.CACHE;
        }

        @Override
        protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                    Object[] paramValues, Throwable thrownException,
                                                                    Object returnValue, CurrentExitCall exitCall) {
            // LinkedHashMap keeps SERVERS before CACHE, so the properties always iterate in that
            // order. Example: SERVERS=[s1, s2], CACHE=users.
            Map<String, String> properties = new LinkedHashMap<String, String>();
            properties.put(SERVERS, servers(invokedObject));
            properties.put(CACHE, cacheName(invokedObject));
            return properties;
        }

        @Override
        public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
            // Example: "[s1, s2]/users". When both reflective reads fail the key is
            // "Unknown/default", so every such cache maps to the same backend.
            return servers(invokedObject) + "/" + cacheName(invokedObject);
        }

        @Override
        public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                      Object invokedObject) {
            // Any option name other than CACHE or SERVERS gives null.
            return CACHE.equals(bio.getName()) ? cacheName(invokedObject)
                    : SERVERS.equals(bio.getName()) ? servers(invokedObject) : null;
        }
    }
}
