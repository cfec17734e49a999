/*
 * Converts a list of protobuf allocation elements into the controller's AllocationElement objects.
 * The list is given at construction, and addAllocationElements walks it in order, converting each
 * entry through convertpAllocElementToAllocElement. The result therefore has the same length and
 * order as the input.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.util.collections.LinkedListImpl;

import java.util.List;

public class ProcAllocSnapHelper {
    /**
     * Reference to the caller's list, stored without copying, so changes made to that list before
     * addAllocationElements runs are seen by the conversion.
     */
    private final List<PHPAgentProtobufs.AllocationElement> pAllocElementArr;

    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProcAllocSnapHelper");

    ProcAllocSnapHelper(List<PHPAgentProtobufs.AllocationElement> pAllocElementArr) {
        this.pAllocElementArr = pAllocElementArr;
    }

    /**
     * Builds a fresh result list on each call. An empty input gives an empty result, while a null
     * list passed to the constructor makes the loop throw NullPointerException.
     */
    public LinkedListImpl<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement> addAllocationElements() {
        LinkedListImpl<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement> allocElements = new LinkedListImpl<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement>();
        for(PHPAgentProtobufs.AllocationElement pAllocElement : pAllocElementArr) {
            allocElements.add(convertpAllocElementToAllocElement(pAllocElement));
        }
        return allocElements;
    }

    /**
     * Only JS has a counterpart; every other protobuf type value becomes CallType.UNDEFINED
     * instead of failing.
     */
    private CallType convertpAllocTypeToAllocType(PHPAgentProtobufs.AllocationElement.Type pCallType) {
        switch (pCallType) {
            case JS:
                return CallType.JS;
            default:
                return CallType.UNDEFINED;
        }
    }

    public com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement convertpAllocElementToAllocElement(PHPAgentProtobufs.AllocationElement pAllocElement) {
        com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement allocElement =
                new com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement();
        // Byte-string fields (class, method, file name) are decoded as UTF-8, and numeric fields
        // are copied unchanged.
        allocElement.setKlass(pAllocElement.getKlass().toStringUtf8());
        allocElement.setLineNumber(pAllocElement.getLineNumber());
        allocElement.setMethod(pAllocElement.getMethod().toStringUtf8());
        allocElement.setType(convertpAllocTypeToAllocType(pAllocElement.getType()));
        allocElement.setCount(pAllocElement.getCount());
        allocElement.setFileName(pAllocElement.getFileName().toStringUtf8());
        allocElement.setNumChildren(pAllocElement.getNumChildren());
        allocElement.setSize(pAllocElement.getSize());
        // Children stay null even though the child count is copied, so each result is a flat
        // element that carries only the number of its children.
        allocElement.setChildren(null);
        return allocElement;
    }

    private AgentProxyService.ProxyExitComponent getBackendID(PHPAgentProtobufs.BackendIdentifier backendIdentifier) {
        boolean isRegistered = backendIdentifier.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED;
        ExitCallInfo exitCallInfo = null;
        if(!isRegistered) {
            exitCallInfo = ProtoConversionUtil.constructExitCallInfo(backendIdentifier.getUnregisteredBackend().getExitCallInfo());
        }

        return AgentProxyService.resolveBackend(isRegistered, backendIdentifier, false,
                exitCallInfo);
    }

    private String generateCallElementName(PHPAgentProtobufs.CallElement pCallElement) {
        StringBuilder name = new StringBuilder();
        if(pCallElement.hasKlass()) {
            name.append(pCallElement.getKlass().toStringUtf8()).append("::");
        }
        if(pCallElement.hasMethod()) {
            name.append(pCallElement.getMethod().toStringUtf8());
        }
        name.append(" - ");
        if(pCallElement.hasFileName()) {
            name.append(ProtoConversionUtil.getFormattedFileName(pCallElement.getFileName().toStringUtf8()));
        }
        return name.toString();
    }
}
