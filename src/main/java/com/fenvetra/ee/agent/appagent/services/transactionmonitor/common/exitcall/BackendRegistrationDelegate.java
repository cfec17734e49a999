package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationResponseObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The backend part of a BT registration round: the discovered backends and the pending self
 * resolutions go into the request; the backends the controller registered come back with their
 * ids (and, when already resolved, their component) and are recorded in the exit call registry.
 */
@Singleton
public class BackendRegistrationDelegate
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BackendRegistrationDelegate");

    private final ExitCallRegistry exitCallRegistry;

    @Inject
    public BackendRegistrationDelegate(ExitCallRegistry exitCallRegistry)
    {
        this.exitCallRegistry = exitCallRegistry;
    }

    /**
     * Adds the backends waiting for registration and the self resolutions to the request.
     */
    public void updateRequest(IBTRegistrationRequest request)
    {
        // Each queued backend goes out on every round until an answer for it arrives and
        // onBackendRegistered takes it off the queue.
        List<UnresolvedBackendCallInfo> backends = new ArrayList<UnresolvedBackendCallInfo>();
        for (ExitCallInfo info : exitCallRegistry.getBackendsToRegister())
        {
            backends.add(toDTO(info));
        }
        // The request setters are called only with content, so an empty round leaves those request
        // fields as they were.
        if (!backends.isEmpty())
        {
            request.setUnresolvedBackendCallInfos(backends);
        }
        if (!exitCallRegistry.getPendingSelfBackendResolutions().isEmpty())
        {
            // A list copy, not the live set: processResponse clears that set after the round.
            request.setBackendCallsToResolve(new ArrayList<Long>(exitCallRegistry.getPendingSelfBackendResolutions()));
        }
    }

    static UnresolvedBackendCallInfo toDTO(ExitCallInfo info)
    {
        UnresolvedBackendCallInfo dto = new UnresolvedBackendCallInfo();
        dto.setExitPointType(EnumHelper.getName(info.getExitPointType(), info.getExitPointType()));
        dto.setExitPointSubtype(info.getExitPointSubtype());
        dto.setDisplayName(info.getDisplayName());
        dto.setIdentifyingProperties(toPairs(info.getIdentifyingProperties()));
        dto.setOptionalProperties(toPairs(info.getOptionalProperties()));
        dto.setOverflowBackend(info.isOverflowBackend());
        return dto;
    }

    /**
     * The info is rebuilt from the DTO, and the registry finds the queued entry through equals and
     * hashCode, so they must match on what the DTO carries.
     */
    static ExitCallInfo fromDTO(UnresolvedBackendCallInfo dto)
    {
        TransactionExitPointType type = EnumHelper.getEnum(TransactionExitPointType.class, dto.getExitPointType());
        ExitCallInfo info = new ExitCallInfo(type, dto.getExitPointSubtype(), toMap(dto.getIdentifyingProperties()),
                toMap(dto.getOptionalProperties()));
        info.setDisplayName(dto.getDisplayName());
        return info;
    }

    private static NameValuePair[] toPairs(Map<String, String> map)
    {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : map.entrySet())
        {
            pairs.add(new NameValuePair(e.getKey(), e.getValue()));
        }
        return pairs.toArray(new NameValuePair[0]);
    }

    /**
     * Keeps the pair order. A null array gives an empty map, and a repeated name keeps its last
     * value.
     */
    private static Map<String, String> toMap(NameValuePair[] pairs)
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (pairs != null)
        {
            for (NameValuePair p : pairs)
            {
                map.put(p.getName(), p.getValue());
            }
        }
        return map;
    }

    /**
     * Records the backends the controller registered; a component id of 0 means not resolved.
     */
    public void processResponse(BTRegistrationResponseObject responseObject)
    {
        if (responseObject == null)
        {
            return;
        }
        Collection<UnresolvedBackendCallInfo> registered = responseObject.getRegisteredBackends();
        // Each backend is recorded with its own id; the overflow backend is also stored as the id
        // that later overflowing backends are counted under.
        for (UnresolvedBackendCallInfo dto : registered)
        {
            ExitCallInfo info = fromDTO(dto);
            if (dto.isOverflowBackend())
            {
                exitCallRegistry.setOverflowBackendId(String.valueOf(dto.getId()));
            }
            // A component id of 0 or below becomes null, and onBackendRegistered then tries the
            // current resolution's tracker for this backend id.
            String componentId = dto.getComponentId() > 0 ? String.valueOf(dto.getComponentId()) : null;
            exitCallRegistry.onBackendRegistered(info, dto.getId(), componentId, false);
        }
        // the round sent the pending self resolutions
        exitCallRegistry.clearPendingSelfResolutions();
        if (!registered.isEmpty() && logger.isDebugEnabled())
        {
            logger.debug("Registered " + registered.size() + " backends");
        }
    }
}
