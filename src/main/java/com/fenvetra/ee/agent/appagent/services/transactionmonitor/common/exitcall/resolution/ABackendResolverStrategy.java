/*
 * Base for strategies that turn an agent configuration response into exit-call resolution data and
 * install it in the shared exit call registry. serviceConfigChanged runs the subclass's transform
 * with the thread's context class loader set to the loader of this class, restores the caller's
 * loader, then hands the result to the registry. Helpers let subclasses read the deleted backend
 * ids from a response and build exit-id to tracker mappings, reusing the registry's current
 * tracker object when it still describes the same target.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitTracker;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.Map;
import java.util.Set;

public abstract class ABackendResolverStrategy implements IBackendResolutionStrategy {
    protected final ExitCallRegistry exitCallRegistry;
    protected long[] backendIdsToResolve;
    
    protected static final long[] EMPTY_LONG_ARRAY = new long[0];

    protected abstract IADLogger getLogger();

    protected ABackendResolverStrategy(ExitCallRegistry exitCallRegistry) {
        this.exitCallRegistry = exitCallRegistry;
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest response) {
        // The caller's loader is saved first so the finally block can put it back even when
        // transform throws.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader agentClassLoader = ABackendResolverStrategy.class.getClassLoader();

	    getLogger().debug("Setting AgentClassLoader as Context ClassLoader");
        // While transform runs, any lookup through the thread context class loader resolves
        // against the loader that loaded this class rather than the caller's.
        Thread.currentThread().setContextClassLoader(agentClassLoader);

        final AgentExitInfo resolvedExitInfo;
        try {
            resolvedExitInfo = transform(response);
        } finally {
            if(getLogger().isDebugEnabled()) {
                getLogger().debug("Restoring Context ClassLoader to " + originalClassLoader);
            }
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }

        // Reached only when transform returns normally, and after the caller's loader is back in
        // place; if transform throws, this method leaves the registry untouched.
        exitCallRegistry.setAgentExitInfo(resolvedExitInfo);
    }

    protected static Set<Long> getDeletedBackendSet(IAppAgentConfigurationRequest response) {
        final Map<String, Set<Long>> deletedEntityTypeVsIdSet = response.getDeletedEntities();
        if (deletedEntityTypeVsIdSet != null) {
            // Deleted entities are keyed by entity type name, so the backend set is found under
            // the name of the BACKEND constant.
            final Set<Long> deletedBackendSet = deletedEntityTypeVsIdSet.get(EnumHelper.getNameForEnumConstant(EntityType.BACKEND, EntityType.BACKEND));
            if (deletedBackendSet != null)
                return deletedBackendSet;
        }
        // Returned when the response has no deleted-entity map or no backend entry, so callers get
        // an empty set instead of null.
        return CollectionHelper.emptySerializableSet();
    }

    protected void addExitTrackerMapping(ResolvedExitInfo resolvedExitInfo, ADLong componentIdADLong,
                                         ADLong exitIdADLong, boolean componentIdIsAnAppId) {

        // The existing tracker is kept only when its component id and app-id flag both match the
        // new values; any difference gets a fresh tracker. componentIdADLong must be non-null
        // because equals is called on it.
        final ExitTracker originalExitTracker = exitCallRegistry.getExitTracker(exitIdADLong);
        if (originalExitTracker != null && componentIdADLong.equals(originalExitTracker.getComponentId()) && componentIdIsAnAppId == originalExitTracker.isComponentIdIsAnAppId()) {
            resolvedExitInfo.getExitIdVsExitTracker().put(exitIdADLong, originalExitTracker);
        } else {
            final ExitTracker exitTracker = new ExitTracker(componentIdADLong, componentIdIsAnAppId);
            resolvedExitInfo.getExitIdVsExitTracker().put(exitIdADLong, exitTracker);
        }
    }

    protected void addFederatedExitTrackerMapping(ResolvedExitInfo resolvedExitInfo, String federatedAccountId, ADLong componentIdADLong, ADLong exitIdADLong) {
        final ExitTracker originalExitTracker = exitCallRegistry.getExitTracker(exitIdADLong);
        // A federated tracker is reused only if component id, account id and the federated flag
        // all match. federatedAccountId must be non-null because equals is called on it.
        if (originalExitTracker != null && componentIdADLong.equals(originalExitTracker.getComponentId()) && federatedAccountId.equals(originalExitTracker.getFederatedAccountId()) && originalExitTracker.isFederatedBackEnd()) {
            resolvedExitInfo.getExitIdVsExitTracker().put(exitIdADLong, originalExitTracker);
        } else {
            final ExitTracker exitTracker = new ExitTracker(federatedAccountId, componentIdADLong);
            resolvedExitInfo.getExitIdVsExitTracker().put(exitIdADLong, exitTracker);
        }
    }

    @Override
    public abstract AgentExitInfo transform(IAppAgentConfigurationRequest response);

    @Override
    public abstract boolean isApplicable(IAppAgentConfigurationRequest response);

    @Override
    public abstract String getDescription();

    @Override
	public abstract void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest response);
}
