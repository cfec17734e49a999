/*
 * Converts between protocol-buffer messages exchanged with native language agents and the Java
 * objects used by the rest of the agent proxy. Inbound messages (exit point types, exit call info,
 * component links, BT call statistics, exception chains with stack traces) become Java objects.
 * Outbound Java objects (backends, business transactions, error, call graph and data gatherer
 * settings) are written into protobuf builders that callers supply or receive back. Every method
 * is static and keeps no state, so they can be called in any order. Enum mappings go both ways:
 * one direction throws on an unmapped value, the other returns null, and callers branch on that
 * null.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.Instrumentation;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.agent.toproto.CommonProtobufs;
import com.appdynamics.agent.toproto.EntryPointProtobufs;
import com.appdynamics.agent.toproto.StringMatchProtobufs;
import com.google.protobuf.ByteString;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.PHPThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.constants.PhpErrorLevel;
import com.fenvetra.ee.controller.api.constants.PythonErrorLevel;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.controller.api.dto.HttpErrorReturnCode;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeJsErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.PhpErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.WebserverErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotBTCalls;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestParameter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtoConversionUtil {

    /**
     * Maps a wire exit point type to the Java enum one to one. Any value not listed here,
     * including ones added to the protobuf enum later, throws a RuntimeException rather than
     * returning null, so callers never get a null type back.
     */
    public static TransactionExitPointType getExitPointType(EPType.ExitPointType exitPointType)
    {
        switch (exitPointType)
        {
            case EXIT_HTTP:
                return TransactionExitPointType.HTTP;
            case EXIT_DB:
                return TransactionExitPointType.DB;
            case EXIT_CACHE:
                return TransactionExitPointType.CACHE;
            case EXIT_RABBITMQ:
                return TransactionExitPointType.RABBITMQ;
            case EXIT_WEBSERVICE:
                return TransactionExitPointType.WEB_SERVICE;
            case EXIT_CUSTOM:
                return TransactionExitPointType.CUSTOM;
            case EXIT_JMS:
                return TransactionExitPointType.JMS;
            default:
                throw new RuntimeException("Exit Point Type not supported yet");
        }
    }

    /**
     * Resolves the exit point type of a backend however it was identified. A registered backend
     * carries the type directly, while an unregistered one carries it inside its full exit call
     * info. Both paths end in the one-argument overload above.
     */
    public static TransactionExitPointType getExitPointType(PHPAgentProtobufs.BackendIdentifier backendIdentifier)
    {

        switch (backendIdentifier.getType()) {
            case REGISTERED:
                return getExitPointType(backendIdentifier.getRegisteredBackend().getExitPointType());
            case UNREGISTERED:
                return getExitPointType(backendIdentifier.getUnregisteredBackend().getExitCallInfo().getExitPointType());
        }

        // Reached for any identifier type other than the two handled cases, because the switch has
        // no default branch.
        throw new RuntimeException("Unsupported backend identifier type");
    }

    /**
     * Reverse of the first getExitPointType. Unlike that method it returns null instead of
     * throwing for a type it cannot map. Both addExitCallInfoToBackendInfoBuilder and
     * constructPExitCallInfo treat that null as "no wire form exists".
     */
    private static EPType.ExitPointType getPExitPointType(TransactionExitPointType exitPointType)
    {
        switch (exitPointType)
        {
            case HTTP:
                return EPType.ExitPointType.EXIT_HTTP;
            case DB:
                return EPType.ExitPointType.EXIT_DB;
            case CACHE:
                return EPType.ExitPointType.EXIT_CACHE;
            case RABBITMQ:
                return EPType.ExitPointType.EXIT_RABBITMQ;
            case WEB_SERVICE:
                return EPType.ExitPointType.EXIT_WEBSERVICE;
            case CUSTOM:
                return EPType.ExitPointType.EXIT_CUSTOM;
            case JMS:
                return EPType.ExitPointType.EXIT_JMS;
        }
        return null;
    }

    /**
     * Builds the list with capacity equal to the link count and keeps the links in message order.
     * Each link's exit point type arrives as a string and is turned into the enum by
     * EnumHelper.getEnum.
     */
    public static ADImmutableObjectList<ComponentLink> getComponentLinks(PHPAgentProtobufs.Correlation correlation)
    {
        ADImmutableObjectList<ComponentLink> componentLinks = new ADImmutableObjectList<ComponentLink>(correlation.getComponentLinksCount());
        for (int i = 0; i < correlation.getComponentLinksCount(); i++)
        {
            PHPAgentProtobufs.ComponentLink protoComponentLink = correlation.getComponentLinks(i);
            String fromComponentId = protoComponentLink.getFromComponentID();
            String toComponentId = protoComponentLink.getToComponentID();
            String exitPointTypeString = protoComponentLink.getExitPointType();
            TransactionExitPointType exitPointType = EnumHelper.getEnum(TransactionExitPointType.class, exitPointTypeString);
            componentLinks.add(new ComponentLink(fromComponentId, toComponentId, exitPointType));
        }
        return componentLinks;
    }

    /**
     * A null message yields null instead of an exception. Otherwise, type conversion can throw
     * through getExitPointType for an unsupported type.
     */
    public static ExitCallInfo constructExitCallInfo(PHPAgentProtobufs.ExitCallInfo pInfo)
    {
        if (pInfo == null)
        {
            return null;
        }

        TransactionExitPointType exitPointType = getExitPointType(pInfo.getExitPointType());
        // The subtype is optional on the wire. When it is absent the enum name is used instead, so
        // a DB exit with no subtype gets the subtype "DB".
        String exitPointSubType = pInfo.hasExitPointSubtype() ? pInfo.getExitPointSubtype() : exitPointType.name();
        // Repeated property names are merged by constructProps, so each name appears once in the
        // map.
        Map<String,String> identifyingProperties = constructProps(pInfo.getIdentifyingPropertiesList());
        Map<String,String> optionalProperties = constructProps(pInfo.getOptionalPropertiesList());

        ExitCallInfo info = new ExitCallInfo(exitPointType, exitPointSubType, identifyingProperties, optionalProperties);
        // The display name travels as raw bytes and is decoded as UTF-8 here.
        info.setDisplayName(pInfo.getDisplayName().toStringUtf8());

        return info;
    }

    /**
     * Records a backend whose exit type has no wire form by sending only its ID and owning
     * component. A null componentID means nothing is added at all.
     */
    private static void addForeignExitCallInfoToBackendInfoBuilder(PHPAgentProtobufs.BackendInfo.Builder backendInfoBuilder, ADLong backendID, String componentID, boolean componentIsForeignAppID)
    {
        if (componentID == null)
        {
            return;
        }

        PHPAgentProtobufs.ForeignRegisteredBackend.Builder foreignRegisteredBackend = PHPAgentProtobufs.ForeignRegisteredBackend.newBuilder();
        foreignRegisteredBackend.setBackendID(backendID.get());

        if (componentID != null)
        {
            // The component ID is held as a string but sent as a long. A non-numeric value makes
            // Long.parseLong throw NumberFormatException.
            foreignRegisteredBackend.setComponentID(Long.parseLong(componentID));
            foreignRegisteredBackend.setComponentIsForeignAppID(componentIsForeignAppID);
        }

        backendInfoBuilder.addForeignRegisteredBackends(foreignRegisteredBackend);
    }

    /**
     * Adds an entry holding only the backend ID, with no exit call details, to the list of
     * backends that were resolved and must now be treated as unresolved.
     */
    public static void addResolvedBackendsToBeUnresolvedToBackendInfoBuilder(PHPAgentProtobufs.BackendInfo.Builder backendInfoBuilder, ADLong backendID)
    {
        PHPAgentProtobufs.ResolvedBackendToBeUnresolved.Builder resolvedBackendToBeUnresolved = PHPAgentProtobufs.ResolvedBackendToBeUnresolved.newBuilder();
        resolvedBackendToBeUnresolved.setBackendID(backendID.get());
        backendInfoBuilder.addResolvedBackendsToBeUnresolved(resolvedBackendToBeUnresolved);
    }
    
    /**
     * Adds one backend to the outgoing backend info. When the exit type maps to a wire value, the
     * full exit call info is paired with a registered-backend record. Otherwise the call falls
     * back to the foreign-backend form, which carries only IDs.
     */
    public static void addExitCallInfoToBackendInfoBuilder(PHPAgentProtobufs.BackendInfo.Builder backendInfoBuilder, ExitCallInfo info, ADLong backendID, String componentID, boolean componentIsForeignAppID) {
        EPType.ExitPointType type = getPExitPointType(info.getExitPointType());
        if (type == null)
        {
            addForeignExitCallInfoToBackendInfoBuilder(backendInfoBuilder, backendID, componentID, componentIsForeignAppID);
            return;
        }

        // The same conversion is done by constructPExitCallInfo. Both must be kept in step if the
        // wire layout of exit call info changes.
        PHPAgentProtobufs.ExitCallInfo.Builder protobufExitCallInfo = PHPAgentProtobufs.ExitCallInfo.newBuilder();
        protobufExitCallInfo.setExitPointType(type);
        if (info.getExitPointSubtype() != null)
        {
            protobufExitCallInfo.setExitPointSubtype(info.getExitPointSubtype());
        }
        protobufExitCallInfo.addAllIdentifyingProperties(EntryPointProtobufs.constructPProps(info.getIdentifyingProperties()));
        protobufExitCallInfo.addAllOptionalProperties(EntryPointProtobufs.constructPProps(info.getOptionalProperties()));

        PHPAgentProtobufs.RegisteredBackend.Builder regdBackend =  PHPAgentProtobufs.RegisteredBackend.newBuilder();
        regdBackend.setBackendID(backendID.get());
        // The component fields are optional. Without a component ID the registered backend carries
        // only its backend ID and type.
        if (componentID != null) {
            regdBackend.setComponentID(Long.parseLong(componentID));
            regdBackend.setComponentIsForeignAppID(componentIsForeignAppID);
        }
        // The registered backend repeats the exit type already set on the exit call info, so both
        // records agree on the type.
        regdBackend.setExitPointType(type);

        PHPAgentProtobufs.RegisteredBackendInfo.Builder regdBackendInfo =  PHPAgentProtobufs.RegisteredBackendInfo.newBuilder();
        regdBackendInfo.setExitCallInfo(protobufExitCallInfo);
        regdBackendInfo.setRegisteredBackend(regdBackend);

        backendInfoBuilder.addRegisteredBackends(regdBackendInfo);
    }

    /**
     * Returns an array the same length as the input, with entries in input order. An empty list
     * gives an empty array.
     */
    public static ProcessSnapshotBTCalls[] constructBTCalls(List<PHPAgentProtobufs.BTCall> btCallList)
    {
        ProcessSnapshotBTCalls[] processSnapshotBTCallArr = new ProcessSnapshotBTCalls[btCallList.size()];
        int counter = 0;

        for (PHPAgentProtobufs.BTCall btCall : btCallList)
        {
            processSnapshotBTCallArr[counter++] = constructBTCall(btCall);
        }

        return processSnapshotBTCallArr;
    }

    private static ProcessSnapshotBTCalls constructBTCall(PHPAgentProtobufs.BTCall btCall)
    {
        ProcessSnapshotBTCalls processSnapshotBTCalls = new ProcessSnapshotBTCalls();
        // The average is integer division in milliseconds. For example, 1000 ms over 3 calls gives
        // 333. A count of zero gives 0 instead of dividing by zero.
        processSnapshotBTCalls.setAvgRespTime(btCall.getCount() > 0 ? btCall.getTotalTimeTakenMS()/btCall.getCount() : 0L);
        processSnapshotBTCalls.setBtID(btCall.getBtID());
        processSnapshotBTCalls.setCount(btCall.getCount());
        processSnapshotBTCalls.setTotalTime(btCall.getTotalTimeTakenMS());
        return processSnapshotBTCalls;
    }

    /**
     * Sends one registered business transaction with its ID, name and entry type. If the entry
     * type has no wire form, the transaction is silently left out of txInfo.
     */
    public static void addRegisteredBTToTransactionInfoBuilder(PHPAgentProtobufs.TransactionInfo.Builder txInfo, AgentBusinessTransaction agentBusinessTransaction)
    {
        EPType.EntryPointType entryPointType = EntryPointProtobufs.getPTransactionEntryType(agentBusinessTransaction.getEntryPointType());
        if (entryPointType == null)
        {
            return;
        }

        PHPAgentProtobufs.BTInfo.Builder btInfo =  PHPAgentProtobufs.BTInfo.newBuilder();
        // The internal name is encoded as UTF-8 bytes, matching the byte-string decoding used on
        // the inbound side.
        btInfo.setInternalName(ByteString.copyFromUtf8(agentBusinessTransaction.getInternalName()));
        btInfo.setEntryPointType(entryPointType);

        PHPAgentProtobufs.RegisteredBT.Builder registeredBT =  PHPAgentProtobufs.RegisteredBT.newBuilder();
        registeredBT.setId(agentBusinessTransaction.getId());
        registeredBT.setBtInfo(btInfo);

        txInfo.addRegisteredBTs(registeredBT);
    }

    /**
     * Like addRegisteredBTToTransactionInfoBuilder but sends no ID, only the name and entry type.
     * An unmappable entry type again means nothing is added.
     */
    public static void addBlackListedAndExcludedBTToTransactionInfoBuilder(PHPAgentProtobufs.TransactionInfo.Builder txInfo, String btName, String entryPointType)
    {
        EPType.EntryPointType pEntryPointType = EntryPointProtobufs.getPTransactionEntryType(entryPointType);
        if (pEntryPointType == null) {
            return;
        }

        PHPAgentProtobufs.BTInfo.Builder btInfo =  PHPAgentProtobufs.BTInfo.newBuilder();
        btInfo.setEntryPointType(pEntryPointType);
        btInfo.setInternalName(ByteString.copyFromUtf8(btName));
        txInfo.addBlackListedAndExcludedBTs(btInfo);
    }

    /**
     * Returns an unbuilt builder so the caller can add fields before building. The return value is
     * null when the exit type has no wire form, so callers must check for it.
     */
    public static PHPAgentProtobufs.ExitCallInfo.Builder constructPExitCallInfo(ExitCallInfo info)
    {
        EPType.ExitPointType type = getPExitPointType(info.getExitPointType());
        if (type == null)
        {
            return null;
        }

        PHPAgentProtobufs.ExitCallInfo.Builder pInfo = PHPAgentProtobufs.ExitCallInfo.newBuilder();
        pInfo.setExitPointType(type);
        if (info.getExitPointSubtype() != null)
        {
            pInfo.setExitPointSubtype(info.getExitPointSubtype());
        }
        pInfo.addAllIdentifyingProperties(EntryPointProtobufs.constructPProps(info.getIdentifyingProperties()));
        pInfo.addAllOptionalProperties(EntryPointProtobufs.constructPProps(info.getOptionalProperties()));

        return pInfo;
    }

    /**
     * Collapses repeated names into one entry by joining their values with ", " in list order. For
     * example, host=a followed by host=b yields host -> "a, b". The resulting HashMap gives no
     * ordering of names.
     */
    public static Map<String, String> constructProps(List<Common.NameValuePair> propertiesList)
    {
        Map<String, String> props = new HashMap<String, String>();
        for (Common.NameValuePair pair : propertiesList)
        {
            String unicodeValue = pair.getValue();
            if (props.containsKey(pair.getName()))
            {
                props.put(pair.getName(), props.get(pair.getName()) + ", " + unicodeValue);
            } else
            {
                props.put(pair.getName(), unicodeValue);
            }
        }

        return props;
    }

    /**
     * A null list gives an empty array rather than null. Each pair is converted by
     * CommonProtobufs.convertNameValuePair, keeping input order.
     */
    public static NameValuePair[] constructNameValuePairs(List<Common.NameValuePair> pNameValuePairs)
    {
        if (pNameValuePairs == null)
        {
            return new NameValuePair[0];
        }
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(pNameValuePairs.size());
        for (Common.NameValuePair pNameValuePair : pNameValuePairs)
        {
            NameValuePair nameValuePair = CommonProtobufs.convertNameValuePair(pNameValuePair);
            nameValuePairs.add(nameValuePair);
        }
        return nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]);
    }

    /**
     * Builds the PHP error settings: a detection block (on/off, threshold, mark-as-error), ignored
     * exceptions, ignored logger messages and HTTP error status codes.
     */
    public static PHPAgentProtobufs.ErrorConfig.Builder constructPHPErrorConfig(PhpErrorConfiguration phpErrorCfg)
    {
        PHPAgentProtobufs.ErrorDetection.Builder pErrorDetection = PHPAgentProtobufs.ErrorDetection.newBuilder();
        pErrorDetection.setDetectErrors(phpErrorCfg.isDetectPhpErrors());
        // An error level without a mapping makes getPhpErrorThreshold return null, and that null
        // is what gets passed to the setter here.
        pErrorDetection.setPhpErrorThreshold(getPhpErrorThreshold(phpErrorCfg.getErrorThreshold()));
        pErrorDetection.setMarkTransactionAsError(phpErrorCfg.isMarkTransactionAsErrorOnErrorMessageLog());

        PHPAgentProtobufs.ErrorConfig.Builder pErrorCfg = PHPAgentProtobufs.ErrorConfig.newBuilder();
        pErrorCfg.setErrorDetection(pErrorDetection);

        // Ignored exceptions and their message patterns are two parallel arrays paired by index.
        // The pattern array must hold at least as many entries as ignoreExceptions, or the lookup
        // below goes out of bounds.
        String[] ignoreExceptions = phpErrorCfg.getIgnoreExceptions();
        int exceptionSize = ignoreExceptions.length;
        StringMatch[] exceptionMsgPatterns = phpErrorCfg.getIgnoreExceptionMsgPatterns();

        for (int counter=0; counter < exceptionSize; counter++)
        {
            PHPAgentProtobufs.IgnoredException.Builder pIgnoredException = PHPAgentProtobufs.IgnoredException.newBuilder();
            // One configured entry can name several classes separated by ':'. For example, "A:B"
            // yields one ignored-exception record with class names A and B that share a single
            // message pattern.
            String[] classNames = StringOperations.parseSeparatedStringToArray(ignoreExceptions[counter], ":");
            for (String className: classNames)
            {
                pIgnoredException.addClassNames(className);
            }

            pIgnoredException.setMatchCondition(StringMatchProtobufs.constructPStringMatchCondition(exceptionMsgPatterns[counter]));
            pErrorCfg.addIgnoredExceptions(pIgnoredException);
        }

        for (StringMatch loggerMsgPattern : phpErrorCfg.getIgnoreLoggerMsgPatterns())
        {
            PHPAgentProtobufs.IgnoredMessage.Builder pIgnoredMessage = PHPAgentProtobufs.IgnoredMessage.newBuilder();
            pIgnoredMessage.setMatchCondition(StringMatchProtobufs.constructPStringMatchCondition(loggerMsgPattern));
            pErrorCfg.addIgnoredMessages(pIgnoredMessage);
        }

        HttpErrorReturnCode[] httpErrorReturnCodes= phpErrorCfg.getHttpErrorReturnCodes();
        // The HTTP codes are optional for PHP. When they are null, no status codes are added.
        if(httpErrorReturnCodes != null){
            addHttpErrorReturnCodesToConfig(httpErrorReturnCodes, pErrorCfg);
        }

        return pErrorCfg;

    }

    /**
     * A web server has no language errors to detect, so only the HTTP error status codes are
     * carried. The builder is returned empty when they are null.
     */
    public static PHPAgentProtobufs.ErrorConfig.Builder constructWebServerErrorConfig(WebserverErrorConfiguration webErrorCfg){

        PHPAgentProtobufs.ErrorConfig.Builder pErrorCfg = PHPAgentProtobufs.ErrorConfig.newBuilder();
        HttpErrorReturnCode[] httpErrorReturnCodes= webErrorCfg.getHttpErrorReturnCodes();
        if(httpErrorReturnCodes != null){
            addHttpErrorReturnCodesToConfig(httpErrorReturnCodes, pErrorCfg);
        }

        return pErrorCfg;

    }

    /**
     * Follows the same layout as constructPHPErrorConfig, but the threshold comes from the Python
     * error level. The HTTP codes are passed on without a null check.
     */
    public static PHPAgentProtobufs.ErrorConfig.Builder constructPythonErrorConfig(PythonErrorConfiguration pythonErrorCfg)
    {
        PHPAgentProtobufs.ErrorDetection.Builder pErrorDetection = PHPAgentProtobufs.ErrorDetection.newBuilder();
        pErrorDetection.setDetectErrors(pythonErrorCfg.isDetectPythonErrors());
        pErrorDetection.setPythonErrorThreshold(getPythonErrorThreshold(pythonErrorCfg.getErrorThreshold()));
        pErrorDetection.setMarkTransactionAsError(pythonErrorCfg.isMarkTransactionAsErrorOnErrorMessageLog());

        PHPAgentProtobufs.ErrorConfig.Builder pErrorCfg = PHPAgentProtobufs.ErrorConfig.newBuilder();
        pErrorCfg.setErrorDetection(pErrorDetection);

        // The same index pairing between exception names and message patterns applies here as in
        // the PHP case.
        String[] ignoreExceptions = pythonErrorCfg.getIgnoreExceptions();
        int exceptionSize = ignoreExceptions.length;
        StringMatch[] exceptionMsgPatterns = pythonErrorCfg.getIgnoreExceptionMsgPatterns();

        for (int counter=0; counter < exceptionSize; counter++)
        {
            PHPAgentProtobufs.IgnoredException.Builder pIgnoredException = PHPAgentProtobufs.IgnoredException.newBuilder();
            String[] classNames = StringOperations.parseSeparatedStringToArray(ignoreExceptions[counter], ":");
            for (String className: classNames)
            {
                pIgnoredException.addClassNames(className);
            }

            pIgnoredException.setMatchCondition(StringMatchProtobufs.constructPStringMatchCondition(exceptionMsgPatterns[counter]));
            pErrorCfg.addIgnoredExceptions(pIgnoredException);
        }

        for (StringMatch loggerMsgPattern : pythonErrorCfg.getIgnoreLoggerMsgPatterns())
        {
            PHPAgentProtobufs.IgnoredMessage.Builder pIgnoredMessage = PHPAgentProtobufs.IgnoredMessage.newBuilder();
            pIgnoredMessage.setMatchCondition(StringMatchProtobufs.constructPStringMatchCondition(loggerMsgPattern));
            pErrorCfg.addIgnoredMessages(pIgnoredMessage);
        }

        HttpErrorReturnCode[] httpErrorReturnCodes = pythonErrorCfg.getHttpErrorReturnCodes();
        addHttpErrorReturnCodesToConfig(httpErrorReturnCodes, pErrorCfg);

        return pErrorCfg;
    }

    /**
     * The Node.js config has no detection block and no ignored logger messages. It carries only
     * ignored exceptions and HTTP error status codes.
     */
    public static PHPAgentProtobufs.ErrorConfig.Builder constructNodeJSErrorConfig(NodeJsErrorConfiguration nodeJSErrorCfg)
    {
        PHPAgentProtobufs.ErrorConfig.Builder pErrorCfg = PHPAgentProtobufs.ErrorConfig.newBuilder();

        String[] ignoreExceptions = nodeJSErrorCfg.getIgnoreExceptions();
        int exceptionSize = ignoreExceptions.length;
        StringMatch[] exceptionMsgPatterns = nodeJSErrorCfg.getIgnoreExceptionMsgPatterns();

        for (int counter=0; counter < exceptionSize; counter++)
        {
            PHPAgentProtobufs.IgnoredException.Builder pIgnoredException = PHPAgentProtobufs.IgnoredException.newBuilder();
            // Class names are split on ':' in the same way as in the PHP and Python configs.
            String[] classNames = StringOperations.parseSeparatedStringToArray(ignoreExceptions[counter], ":");
            for (String className: classNames)
            {
                pIgnoredException.addClassNames(className);
            }

            pIgnoredException.setMatchCondition(StringMatchProtobufs.constructPStringMatchCondition(exceptionMsgPatterns[counter]));
            pErrorCfg.addIgnoredExceptions(pIgnoredException);
        }

        HttpErrorReturnCode[] httpErrorReturnCodes = nodeJSErrorCfg.getHttpErrorReturnCodes();
        addHttpErrorReturnCodesToConfig(httpErrorReturnCodes, pErrorCfg);

        return pErrorCfg;
    }

    /**
     * Maps call graph settings onto the wire config. The sampling rate becomes the minimum method
     * execution time, and the JDBC-call duration becomes the minimum SQL execution time.
     */
    public static PHPAgentProtobufs.CallgraphConfig.Builder constructPCallgraphConfig(CallGraphConfiguration configuration)
    {
        PHPAgentProtobufs.CallgraphConfig.Builder pConfig = PHPAgentProtobufs.CallgraphConfig.newBuilder();
        pConfig.setCaptureRawSQL(configuration.isRawSQL());
        // Only whether any packages are excluded is sent, as a flag. A null or empty array gives
        // false, and the package names themselves are never transmitted.
        pConfig.setExcludeInternalFunctions(configuration.getExcludedPackages() != null && configuration.getExcludedPackages().length > 0);
        pConfig.setMinMethodExecTime(configuration.getSamplingRateInMilliSeconds());
        pConfig.setMinSQLExecTime(configuration.getMinDurationForJDBCCallsInMilliSeconds());
        return pConfig;
    }

    /**
     * Returns built gatherer messages, with HTTP gatherers first and method gatherers after, each
     * in input order.
     */
    public static List<PHPAgentProtobufs.DataGatherer> constructPDataGatherers(DataGathererConfigs dataGathererConfigs,
                                                                          List<Instrumentation.MethodDataGathererConfig> methodDataGathererConfigs)
    {
        List<PHPAgentProtobufs.DataGatherer> gatherers = new ArrayList<PHPAgentProtobufs.DataGatherer>();
        for(ADataGathererConfig gathererConfig: dataGathererConfigs.getDataGathererConfigs()){
            // Only HTTP request gatherer configs are converted. Any other ADataGathererConfig
            // subtype is skipped without notice.
            if(gathererConfig instanceof HTTPRequestDataGathererConfig){
                PHPAgentProtobufs.DataGatherer.Builder pDataGatherer = PHPAgentProtobufs.DataGatherer.newBuilder();
                pDataGatherer.setType(PHPAgentProtobufs.DataGatherer.Type.HTTP);
                pDataGatherer.setGathererID(gathererConfig.getId());
                pDataGatherer.setHttpDataGathererConfig(constructHTTPDataGatherer((HTTPRequestDataGathererConfig) gathererConfig));
                gatherers.add(pDataGatherer.build());
            }
        }

        for(Instrumentation.MethodDataGathererConfig gathererConfig: methodDataGathererConfigs){
            PHPAgentProtobufs.DataGatherer.Builder pDataGatherer = PHPAgentProtobufs.DataGatherer.newBuilder();
            pDataGatherer.setType(PHPAgentProtobufs.DataGatherer.Type.METHOD);
            pDataGatherer.setGathererID(gathererConfig.getId());
            // Method gatherer configs are already protobuf messages, so each one is embedded as is
            // under a METHOD-typed wrapper.
            pDataGatherer.setMethodDataGathererConfig(gathererConfig);
            gatherers.add(pDataGatherer.build());
        }

        return gatherers;
    }

    /**
     * Merges the regular and non-originating BT-to-gatherer maps into one builder. Either argument
     * may be null and is then skipped. A BT ID present in both maps yields two entries.
     */
    public static PHPAgentProtobufs.DataGathererBTConfig.Builder constructPDataGathererBTConfig(BTConfigurations btConfigs,
                                                                                                    BTConfigurations btNonOriginatingConfigs)
    {
        PHPAgentProtobufs.DataGathererBTConfig.Builder pDataGathererBTConfig = PHPAgentProtobufs.DataGathererBTConfig.newBuilder();
        if(btConfigs != null){
            Map<Long, BTConfiguration> btConfigMap = btConfigs.getConfigurations();
            convertDataGathererBTConfig(pDataGathererBTConfig, btConfigMap);
        }

        if(btNonOriginatingConfigs != null){
            Map<Long, BTConfiguration> btNonOriginatingConfigMap = btNonOriginatingConfigs.getConfigurations();
            convertDataGathererBTConfig(pDataGathererBTConfig, btNonOriginatingConfigMap);
        }

        return pDataGathererBTConfig;
    }

    /**
     * Adds one entry per BT, listing that BT's gatherer IDs. Entry order follows the map's key
     * iteration order.
     */
    private static void convertDataGathererBTConfig(PHPAgentProtobufs.DataGathererBTConfig.Builder pDataGathererBTConfig, Map<Long, BTConfiguration> btConfigMap)
    {
        // Keys are unboxed from Long to long as the loop runs over them.
        for(long btID: btConfigMap.keySet()){

            long[] gathererIDs = btConfigMap.get(btID).getDataGathererIds();

            PHPAgentProtobufs.DataGathererBTConfig.Entry.Builder entry = PHPAgentProtobufs.DataGathererBTConfig.Entry.newBuilder();
            entry.setBtID(btID);
            // The primitive ID array is turned into a list because the repeated-field adder takes
            // a collection.
            entry.addAllGathererIDs(ArrayUtils.primitiveArrayToList(gathererIDs));

            pDataGathererBTConfig.addBtConfig(entry);
        }
    }

    /**
     * Returns a built message, unlike most helpers here, since it is set directly as a sub-message
     * of the gatherer.
     */
    private static PHPAgentProtobufs.HTTPDataGathererConfig constructHTTPDataGatherer(HTTPRequestDataGathererConfig gathererConfig)
    {
        PHPAgentProtobufs.HTTPDataGathererConfig.Builder pHTTPGatherer = PHPAgentProtobufs.HTTPDataGathererConfig.newBuilder();
        pHTTPGatherer.setGatherSessionID(gathererConfig.isGatherSessionId());
        pHTTPGatherer.addAllCookieNames(Arrays.asList(gathererConfig.getCookieNames()));
        pHTTPGatherer.addAllHeaders(Arrays.asList(gathererConfig.getHeaders()));
        pHTTPGatherer.addAllSessionKeys(Arrays.asList(gathererConfig.getSessionKeys()));

        // Each request parameter is sent with both its name and its display name.
        for (HTTPRequestParameter param : gathererConfig.getRequestParameters()){
            PHPAgentProtobufs.HTTPRequestParameter.Builder pParam = PHPAgentProtobufs.HTTPRequestParameter.newBuilder();
            pParam.setName(param.getName());
            pParam.setDisplayName(param.getDisplayName());
            pHTTPGatherer.addRequestParams(pParam);
        }
        pHTTPGatherer.setEnabledForAnalytics(gathererConfig.isEnabledForAnalytics());
        pHTTPGatherer.setEnabledForApm(gathererConfig.isEnabledForApm());

        return pHTTPGatherer.build();
    }
    
    /**
     * Covers only NOTICE, WARNING and ERROR. Any other level returns null.
     */
    public static PHPAgentProtobufs.PHPErrorThreshold getPhpErrorThreshold(PhpErrorLevel errorLevel){
        switch (errorLevel)
        {
            case NOTICE:
                return PHPAgentProtobufs.PHPErrorThreshold.NOTICE;
            case WARNING:
                return PHPAgentProtobufs.PHPErrorThreshold.WARNING;
            case ERROR:
                return PHPAgentProtobufs.PHPErrorThreshold.ERROR;
        }
        return null;
    }

    /**
     * Produces one throwable per root exception, in message order. Each throwable carries its full
     * cause chain and stack traces.
     */
    public static List<PHPThrowable> constructThrowables(PHPAgentProtobufs.ExceptionInfo exceptionInfo)
    {
        List<PHPThrowable> throwableList = new ArrayList<PHPThrowable>();
        for (PHPAgentProtobufs.RootException rootException : exceptionInfo.getExceptionsList())
        {
            PHPThrowable throwable = constructThrowableWithCause(exceptionInfo, rootException);
            throwableList.add(throwable);
        }

        return throwableList;
    }

    /**
     * Maps the three Python levels to their PY_ wire values. Any other level returns null.
     */
    public static PHPAgentProtobufs.PythonErrorThreshold getPythonErrorThreshold(PythonErrorLevel errorLevel)
    {
        switch(errorLevel){
            case INFO: return PHPAgentProtobufs.PythonErrorThreshold.PY_INFO;
            case WARNING: return PHPAgentProtobufs.PythonErrorThreshold.PY_WARNING;
            case ERROR: return PHPAgentProtobufs.PythonErrorThreshold.PY_ERROR;
        }
        return null;
    }

    /**
     * The causes are built back to front so each one can wrap the next. For causes [A, B, C], C is
     * built with no cause, B wraps C and A wraps B. The root then wraps A, giving root -> A -> B
     * -> C. Every throwable in the chain gets the root's count.
     */
    private static PHPThrowable constructThrowableWithCause(PHPAgentProtobufs.ExceptionInfo pExceptionInfo, PHPAgentProtobufs.RootException pRootException)
    {
        PHPAgentProtobufs.Exception[] exceptions = pRootException.getCausesList().toArray(new PHPAgentProtobufs.Exception[0]);
        int size = exceptions.length;

        // build the cause chain from the last cause back to the first, then wrap it in the root
        PHPThrowable cause = null;
        for (int counter = size -1; counter >= 0; counter--)
        {
            cause = constructThrowable(pExceptionInfo, exceptions[counter], cause, pRootException.getCount());
        }

        return constructThrowable(pExceptionInfo, pRootException.getRoot(), cause, pRootException.getCount());
    }

    private static PHPThrowable constructThrowable(PHPAgentProtobufs.ExceptionInfo pExceptionInfo, PHPAgentProtobufs.Exception pException, PHPThrowable cause, int count)
    {
        // The class name and message are decoded from UTF-8 bytes.
        PHPThrowable throwable = new PHPThrowable(pException.getKlass().toStringUtf8(), cause, pException.getMessage().toStringUtf8(), count);
        // Stack traces are stored once in the enclosing ExceptionInfo and referenced by index.
        // That is why the full message is passed down alongside each exception.
        PHPAgentProtobufs.StackTrace pStackTrace = pExceptionInfo.getStackTraces(pException.getStackTraceID());
        throwable.setStackTrace(constructStackTrace(pStackTrace));
        return throwable;
    }

    /**
     * Builds an array the same length as the wire trace, keeping frame order.
     */
    private static StackTraceElement[] constructStackTrace(PHPAgentProtobufs.StackTrace pStackTrace)
    {
        StackTraceElement[] stackTraceElements = new StackTraceElement[pStackTrace.getElementsCount()];
        for (int counter=0; counter < pStackTrace.getElementsCount(); counter++)
        {
            stackTraceElements[counter] = constructStackTraceElement(pStackTrace.getElements(counter));
        }

        return stackTraceElements;
    }

    /**
     * The file name is shortened by getFormattedFileName before it is stored in the element.
     */
    private static StackTraceElement constructStackTraceElement(PHPAgentProtobufs.StackTraceElement pElement)
    {
        return new StackTraceElement(pElement.getKlass().toStringUtf8(), pElement.getMethod().toStringUtf8(), getFormattedFileName(pElement.getFileName().toStringUtf8()),
                pElement.getLineNumber());
    }

    /**
     * Null or empty input gives "". Otherwise the name is cut to the segments returned by
     * StringOperations.getLastNSegmentName with N of 2, and then one leading slash, if present, is
     * removed. For example, "/x/y" becomes "x/y".
     */
    public static String getFormattedFileName(String fileName)
    {
        if (fileName == null || fileName.length() == 0)
        {
            return "";
        }

        String formattedFileName = StringOperations.getLastNSegmentName(fileName, 2);
        if (formattedFileName.startsWith("/"))
        {
            formattedFileName = formattedFileName.substring(1);
        }

        return formattedFileName;
    }

    /**
     * Decodes each byte string as UTF-8, keeping order. A null or empty list gives an empty array.
     */
    public static String[] byteStringListToStringArray(List<ByteString> byteStringList)
    {
        if (byteStringList == null || byteStringList.size() == 0)
        {
            return new String[0];
        }

        String[] stringArray = new String[byteStringList.size()];
        for (int i=0; i< byteStringList.size(); i++)
        {
            stringArray[i] = byteStringList.get(i).toStringUtf8();
        }
        return stringArray;
    }

    /**
     * Turns the wire entry type into the controller's string name. The strings match the enum
     * constant names. Types not listed throw instead of returning null.
     */
    public static String getTransactionEntryType(EPType.EntryPointType entryPointType)
    {
        switch (entryPointType) {
            case PHP_WEB:
                return "PHP_WEB";
            case PHP_MVC:
                return "PHP_MVC";
            case PHP_DRUPAL:
                return "PHP_DRUPAL";
            case PHP_WORDPRESS:
                return "PHP_WORDPRESS";
            case PHP_CLI:
                return "PHP_CLI";
            case PHP_WEB_SERVICE:
                return "PHP_WEB_SERVICE";
            case NODEJS_WEB:
                return "NODEJS_WEB";
            case WEB:
                return "WEB";
            case PYTHON_WEB:
                return "PYTHON_WEB";
        }
        throw new RuntimeException("Entry Point Type not supported yet");
    }

    /**
     * Each configured code range becomes one status-code record with its description and bounds.
     * The enabled flag is the inverse of the configured disable flag, so a disabled range is still
     * sent but marked as not enabled.
     */
    private  static void addHttpErrorReturnCodesToConfig(HttpErrorReturnCode[] httpErrorReturnCodes, PHPAgentProtobufs.ErrorConfig.Builder pErrorCfg)
    {
        for (HttpErrorReturnCode httpErrorReturnCode : httpErrorReturnCodes){
            PHPAgentProtobufs.HttpStatusCode.Builder httpStatusCode = PHPAgentProtobufs.HttpStatusCode.newBuilder();
            httpStatusCode.setDescription(httpErrorReturnCode.getName());
            httpStatusCode.setLowerBound(httpErrorReturnCode.getLowerBound());
            httpStatusCode.setUpperBound(httpErrorReturnCode.getUpperBound());
            httpStatusCode.setEnabled(!httpErrorReturnCode.isDisable());
            pErrorCfg.addHttpStatusCodes(httpStatusCode);
        }
    }
}
