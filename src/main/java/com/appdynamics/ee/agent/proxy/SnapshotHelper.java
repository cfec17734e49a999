/*
 * Converts the protobuf call elements and exit calls that an agent reports for a transaction
 * snapshot into controller DTOs. addCallElements walks the stored call-element list and converts
 * each element through convertpCallElementToCallElement, which also converts the exit calls nested
 * in that element. addExitCalls converts the snapshot's top-level exit calls through
 * constructSnapshotExitCall. Both paths resolve each backend through getBackendID and drop the
 * exit call when it is unresolved. Every exit call they finish building goes into the one shared
 * exitCallSummary, which callers read through getExitCallSummary. A failure converts to a logged
 * error for that single entry, and the loop carries on with the rest.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummary;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.OCISQLDenormalizer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElementCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElementBTData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.LinkedListImpl;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.HashMap;
import java.util.List;

public class SnapshotHelper
{
    /**
     * Supplied at construction; addCallElements converts these in list order, so the returned list
     * keeps the same order.
     */
    private final List<PHPAgentProtobufs.CallElement> pCallElementArr;
    /**
     * Shared accumulator that both exit-call paths add to; it is created fresh for each helper
     * around the given snapshot service.
     */
    private final SnapshotExitCallSummary exitCallSummary;
    private final ICurrentTransactionContext context;
    /**
     * Read once at construction; its bind-variable capture flag decides whether positional and OCI
     * named parameter values are copied onto exit calls.
     */
    private final JDBCConfiguration jdbcConfiguration;
    final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.SnapshotHelper");
    
    SnapshotHelper(List<PHPAgentProtobufs.CallElement> pCallElementArr, ICurrentTransactionContext context, ITransactionSnapshotService snapshotService)
    {
        this.pCallElementArr = pCallElementArr;
        this.exitCallSummary = new SnapshotExitCallSummary(snapshotService);
        this.context = context;
        this.jdbcConfiguration = AgentProxyService.getJdbcConfiguration();
    }
    
    public SnapshotExitCallSummary getExitCallSummary()
    {
        return exitCallSummary;
    }
    
    /**
     * The result of constructSnapshotExitCall is ignored because that method already adds the call
     * to exitCallSummary. On failure, the log line carries at most the first 49 characters of the
     * detail string, so a 120-character query logs 49 of them.
     */
    public void addExitCalls(PHPAgentProtobufs.Snapshot pSnapshot)
    {
        for (PHPAgentProtobufs.SnapshotExitCall pSnapshotExitCall : pSnapshot.getExitCallsList())
        {
            try
            {
                constructSnapshotExitCall(pSnapshotExitCall);
            } catch (Exception ex)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("Error while constructing the SnapshotExitCall:");
                if ((pSnapshotExitCall != null) && (pSnapshotExitCall.getDetailString() != null))
                {
                    String query = pSnapshotExitCall.getDetailString().toStringUtf8();
                    builder.append(query.substring(0, (query.length() < 50 ? query.length() : 49)));
                }
                logger.error(builder.toString(), ex);
            }
        }
    }
    
    /**
     * isProcessSnapshot is passed through for every element, so the whole list is either
     * ProcCallElement instances or pooled ones from CallElementCache.
     */
    public LinkedListImpl<com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement> addCallElements(boolean isProcessSnapshot)
    {
        LinkedListImpl<com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement> callElements = new LinkedListImpl<com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement>();
        for (PHPAgentProtobufs.CallElement pCallElement : pCallElementArr)
        {
            callElements.add(convertpCallElementToCallElement(pCallElement, isProcessSnapshot));
        }
        return callElements;
    }
    
    /**
     * INTERNAL and HTTP map to the PHP_-prefixed CallType values, and any agent type not listed
     * falls through to UNDEFINED.
     */
    private CallType convertpCallTypeToCallType(PHPAgentProtobufs.CallElement.Type pCallType)
    {
        switch (pCallType)
        {
            case INTERNAL:
                return CallType.PHP_INTERNAL;
            case POPO:
                return CallType.POPO;
            case SYMFONY:
                return CallType.SYMFONY;
            case DRUPAL:
                return CallType.DRUPAL;
            case ZEND:
                return CallType.ZEND;
            case CAKEPHP:
                return CallType.CAKEPHP;
            case HTTP:
                return CallType.PHP_HTTP;
            case WORDPRESS:
                return CallType.WORDPRESS;
            case CODEIGNITER:
                return CallType.CODEIGNITER;
            case FUELPHP:
                return CallType.FUELPHP;
            case JS:
                return CallType.JS;
            case PY:
                return CallType.PY;
            default:
                return CallType.UNDEFINED;
        }
    }
    
    /**
     * Copies class, line, method, type and time, then names the element through
     * generateCallElementName and attaches process BT data when present. It then converts each
     * nested exit call and adds it to both exitCallSummary and this element. Exit calls with an
     * unresolved backend, or whose conversion throws, are left out. The element is flattened only
     * after all of them are attached.
     */
    public com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement convertpCallElementToCallElement(PHPAgentProtobufs.CallElement pCallElement, boolean isProcessSnapshot)
    {
        com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement element = null;
        // Process snapshots need a ProcCallElement so that BT data can be attached below;
        // otherwise the element comes from CallElementCache.
        if (isProcessSnapshot)
        {
            element = new ProcCallElement();
        } else
        {
            element = CallElementCache.acquire();
        }
        
        element.setClassName(pCallElement.getKlass().toStringUtf8());
        element.setLineNumber(pCallElement.getLineNumber());
        element.setMethodName(pCallElement.getMethod().toStringUtf8());
        element.setType(convertpCallTypeToCallType(pCallElement.getType()));
        element.setTimeSpentInMilliSec(pCallElement.getTimeTaken());
        // The same name is reused below as the calling method of every nested exit call.
        String name = generateCallElementName(pCallElement);
        element.setNames(new String[] {name});
        
        // the parent of this call is not known here, so children are set to null
        element.setChildren(null);
        element.setNumOfChildren(pCallElement.getNumChildren());
        if (pCallElement.getProcCallElemBTDataCount() > 0)
        {
            // The array is sized by the reported count, but counter advances only after an entry
            // is fully built. An entry that throws therefore leaves a trailing null: with three
            // entries and the second failing, the array is [a, c, null].
            ProcCallElementBTData[] procCallElemBTDataArr = new ProcCallElementBTData[pCallElement.getProcCallElemBTDataCount()];
            int counter = 0;
            for (PHPAgentProtobufs.ProcCallElemBTData pProcCallElemBTData : pCallElement.getProcCallElemBTDataList())
            {
                try
                {
                    ProcCallElementBTData procCallElementBTData=new ProcCallElementBTData();
                    procCallElementBTData.setBtID(pProcCallElemBTData.getBtID());
                    procCallElementBTData.setBtSnapGUID(pProcCallElemBTData.getBtSnapGUID());
                    procCallElementBTData.setCount(pProcCallElemBTData.getCount());
                    procCallElementBTData.setTotalTime(pProcCallElemBTData.getTotalTimeTaken());
                    procCallElemBTDataArr[counter++] = procCallElementBTData;
                } catch (Exception ex)
                {
                    logger.error("Error while constructing the ProcCallElementBTData:" + pProcCallElemBTData, ex);
                }
            }
            ((ProcCallElement)element).setProcCallElementBTDataArr(procCallElemBTDataArr);
        }
        for (PHPAgentProtobufs.SnapshotExitCall pExitCall : pCallElement.getExitCallsList())
        {
            try
            {
                AgentProxyService.ProxyExitComponent backendID = this.getBackendID(pExitCall.getBackendIdentifier());
                // An unresolved backend skips this exit call without logging anything.
                if (backendID == null) continue;
                com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall exitCall = new com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall();
                TransactionExitPointType exitpointType = com.appdynamics.ee.agent.proxy.ProtoConversionUtil.getExitPointType(pExitCall.getBackendIdentifier());
                exitCall.setType(exitpointType);
                exitCall.setExitPointName(EnumHelper.getName(exitpointType, exitpointType));
                exitCall.setToComponentId(backendID.getComponentIDForSnapshotExitCall());
                exitCall.setDetailString(pExitCall.getDetailString().toStringUtf8());
                String errorDetail = pExitCall.getErrorDetails().toStringUtf8();
                // A non-empty error detail counts as exactly one error; an empty one leaves the
                // error fields unset.
                if ((errorDetail != null) && (errorDetail.length() != 0))
                {
                    exitCall.setErrorCount(1);
                    exitCall.setErrorDetails(errorDetail);
                }
                exitCall.setTimeTakenInMillis(pExitCall.getTimeTaken());
                exitCall.setProperties(com.appdynamics.ee.agent.proxy.ProtoConversionUtil.constructNameValuePairs(pExitCall.getPropertiesList()));
                exitCall.setSnapshotSequenceCounter(pExitCall.getSequenceInfo());
                // Nested exit calls always get count 1 and addedToCG true. Top-level ones in
                // constructSnapshotExitCall take the agent's count and get false.
                exitCall.setCount(1);
                exitCall.setCallingMethod(name);
                exitCall.setAddedToCG(true);
                // Bound-parameter handling and the query-detail property are applied here only
                // when the exit type is DB.
                if(exitCall.getType() == TransactionExitPointType.DB) {
                    if (pExitCall.getBoundParameters() != null)
                    {
                
                        PHPAgentProtobufs.BoundParameters boundParameters = pExitCall.getBoundParameters();
                        switch (boundParameters.getType())
                        {
                            // Only the substituted flag is set; no parameter values are copied.
                            case SUBSTITUTED:
                                exitCall.setPrepStmtValuesSubstituted(true);
                            break;
                            case POSITIONAL:
                                // Positional values become bind variables only when the
                                // configuration captures them.
                                if (!this.jdbcConfiguration.areBindVariablesCaptured())
                                {
                                    break;
                                }
                                exitCall.addBindVariables(com.appdynamics.ee.agent.proxy.ProtoConversionUtil.byteStringListToStringArray(boundParameters.getPosParametersList()));
                            break;
                            case OCI_NAMED:
                                if (!this.jdbcConfiguration.areBindVariablesCaptured())
                                {
                                }
                                break;
                        }
                    }
                
                    if(exitCall.getType()==TransactionExitPointType.JDBC || exitCall.getType()==TransactionExitPointType.DB) {
                        // When no injector is available, the query-detail property is not built.
                        if (LifeCycleManager.getInjector() != null) {
                            LifeCycleManager.getInjector().getBatchSqlQueryDetailStringUtil()
                                    .buildAndSetQueryDetailPropertyForSnapshotExitCall(exitCall, true);
                        }
                    }
                }
                else if(exitCall.getType()==TransactionExitPointType.CUSTOM) {
                    // Only a custom exit call whose subtype equals this exact string has its
                    // detail string rewritten by MongoMasker; other custom subtypes keep theirs
                    // unchanged.
                    if (pExitCall.getBackendIdentifier() != null && "Mongo DB".equals(pExitCall.getBackendIdentifier().getExitPointSubtype())) {
                        MongoMasker mongoMasker = LifeCycleManager.getInjector().getMongoMasker();
                        exitCall.setDetailString(mongoMasker.generalizeQueryText(exitCall.getDetailString(), 200));
                    }
                }
                // Each successful exit call lands in both the shared summary and this element, so
                // the summary covers nested and top-level calls alike.
                exitCallSummary.addToExitCalls(exitCall);
                // add the exit call to the current call element
                element.addExitCall(exitCall);
            } catch (Exception ex)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("Error while constructing the SnapshotExitCall:");
                if ((pExitCall != null) && (pExitCall.getDetailString() != null))
                {
                    String detailString=pExitCall.getDetailString().toStringUtf8();
                    builder.append(detailString.substring(0, (detailString.length() < 50 ? detailString.length() : 49 )));
                }
                logger.error(builder.toString(), ex);
            }
        }
        element.flatten();
        return element;
    }
    
    /**
     * Builds a top-level exit call, adds it to exitCallSummary and returns it. It returns null,
     * without adding anything, when the backend is unresolved. Exceptions are not caught here;
     * they propagate to addExitCalls, which logs them.
     */
    private com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall constructSnapshotExitCall(PHPAgentProtobufs.SnapshotExitCall pSnapshotExitCall)
    {
        AgentProxyService.ProxyExitComponent backendID = this.getBackendID(pSnapshotExitCall.getBackendIdentifier());
        if (backendID == null) return null;
        com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall exitCall = new com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall();
        TransactionExitPointType exitpointType = com.appdynamics.ee.agent.proxy.ProtoConversionUtil.getExitPointType(pSnapshotExitCall.getBackendIdentifier());
        exitCall.setType(exitpointType);
        exitCall.setExitPointName(EnumHelper.getName(exitpointType, exitpointType));
        exitCall.setToComponentId(backendID.getComponentIDForSnapshotExitCall());
        exitCall.setDetailString(pSnapshotExitCall.getDetailString().toStringUtf8());
        exitCall.setProperties(com.appdynamics.ee.agent.proxy.ProtoConversionUtil.constructNameValuePairs(pSnapshotExitCall.getPropertiesList()));
        String errorDetail = pSnapshotExitCall.getErrorDetails().toStringUtf8();
        if ((errorDetail != null) && (errorDetail.length() != 0))
        {
            exitCall.setErrorCount(1);
            exitCall.setErrorDetails(errorDetail);
        }
        exitCall.setTimeTakenInMillis(pSnapshotExitCall.getTimeTaken());
        exitCall.setSnapshotSequenceCounter(pSnapshotExitCall.getSequenceInfo());
        exitCall.setCount(pSnapshotExitCall.getCount());
        exitCall.setAddedToCG(false);

        // Bound parameters are handled for every exit type on this path, not only for DB.
        if (pSnapshotExitCall.getBoundParameters() != null)
        {
            PHPAgentProtobufs.BoundParameters boundParameters = pSnapshotExitCall.getBoundParameters();
            switch (boundParameters.getType())
            {
                case SUBSTITUTED:
                    exitCall.setPrepStmtValuesSubstituted(true);
                break;
                case POSITIONAL:
                    if (!this.jdbcConfiguration.areBindVariablesCaptured())
                    {
                        break;
                    }
                    exitCall.addBindVariables(com.appdynamics.ee.agent.proxy.ProtoConversionUtil.byteStringListToStringArray(boundParameters.getPosParametersList()));
                break;
                case OCI_NAMED:
                    if (!this.jdbcConfiguration.areBindVariablesCaptured())
                    {
                        break;
                    }
                    // Named parameters are gathered into a name-to-value map, where a later
                    // duplicate name overwrites the earlier value. OCISQLDenormalizer then fills
                    // them into the SQL text, which replaces the detail string, and the call is
                    // marked substituted.
                    HashMap<String, String> parametersMap = new HashMap<String, String>();
                    for (PHPAgentProtobufs.BoundParameters.OCINamedParameter namedParameter : boundParameters.getOciNamedParametersList())
                    {
                        parametersMap.put(namedParameter.getName().toStringUtf8(), namedParameter.getValue().toStringUtf8());
                    }
                    String denormalizedSQL = OCISQLDenormalizer.ociFillInBoundParameters(pSnapshotExitCall.getDetailString().toStringUtf8(), parametersMap);
                    exitCall.setDetailString(denormalizedSQL);
                    exitCall.setPrepStmtValuesSubstituted(true);
                break;
            }
        }
        
        // On this path the query-detail property applies to both JDBC and DB types. Masking runs
        // only inside the injector null check.
        if (LifeCycleManager.getInjector() != null) {
            if (exitCall.getType() == TransactionExitPointType.JDBC || exitCall.getType() == TransactionExitPointType.DB) {
                LifeCycleManager.getInjector().getBatchSqlQueryDetailStringUtil()
                        .buildAndSetQueryDetailPropertyForSnapshotExitCall(exitCall, true);
            }
            else if (exitCall.getType() == TransactionExitPointType.CUSTOM) {
                if(pSnapshotExitCall.getBackendIdentifier() != null && "Mongo DB".equals(pSnapshotExitCall.getBackendIdentifier().getExitPointSubtype())) {
                    MongoMasker mongoMasker = LifeCycleManager.getInjector().getMongoMasker();
                    exitCall.setDetailString(mongoMasker.generalizeQueryText(exitCall.getDetailString(), 200));
                }
            }
        }
        exitCallSummary.addToExitCalls(exitCall);
        return exitCall;
    }
    
    /**
     * A registered backend resolves from its identifier alone. An unregistered one first has its
     * embedded exit-call info converted, and that info is passed to
     * AgentProxyService.resolveBackend as well. A null result means unresolved, and both callers
     * then drop the exit call.
     */
    private AgentProxyService.ProxyExitComponent getBackendID(PHPAgentProtobufs.BackendIdentifier backendIdentifier)
    {
        boolean isRegistered = backendIdentifier.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED;
        ExitCallInfo exitCallInfo = null;
        if (!isRegistered)
        {
            exitCallInfo = com.appdynamics.ee.agent.proxy.ProtoConversionUtil.constructExitCallInfo(backendIdentifier.getUnregisteredBackend().getExitCallInfo());
        }
        AgentProxyService.ProxyExitComponent backendID = AgentProxyService.resolveBackend(isRegistered, backendIdentifier, false, exitCallInfo);
        return backendID;
    }
    
    // generates name from class name, method and file name
    private String generateCallElementName(PHPAgentProtobufs.CallElement pCallElement)
    {
        // The format is "Klass::method - file", with each part added only when present. The " - "
        // separator is always appended, so class Foo, method bar and no file give "Foo::bar - ",
        // while only a method m gives "m - ".
        StringBuilder name = new StringBuilder();
        if (pCallElement.hasKlass())
        {
            name.append(pCallElement.getKlass().toStringUtf8())
                .append("::");
        }
        if (pCallElement.hasMethod())
        {
            name.append(pCallElement.getMethod().toStringUtf8());
        }
        name.append(" - ");
        if(pCallElement.hasFileName()){
            name.append(ProtoConversionUtil.getFormattedFileName(pCallElement.getFileName().toStringUtf8()));
        }
        return name.toString();
    }
}
