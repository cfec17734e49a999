/*
 * Immutable transaction identity rebuilt from an incoming string, which is either a bare request
 * guid or a full correlation header. A header is split on '*' into key=value pairs. The guid and
 * exit sequence come directly from keys, and the caller chain is rebuilt from parallel
 * comma-separated lists of from-components, exit types, subtypes and to-components. Equality
 * compares guid, sequence string and caller chain against any ITransactionIdentifier, while the
 * hash code depends on the guid alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionIdentifier implements ITransactionIdentifier
{
    private final String   requestGuid;
    private final String   snapshotSequenceString;
    private final List<ComponentLink> callerChain;
    private final int cachedHashCode;

    // Parses a correlation header into guid, snapshot sequence and caller chain, or takes the string as a plain request guid
    public TransactionIdentifier(final String transactionIdentifier, final boolean isCorrelationHeader) {
        if (isCorrelationHeader) {
            Map<String,String> headers = parseHeaders(transactionIdentifier);
            // A missing key leaves the guid or the sequence string null.
            this.requestGuid = headers.get("guid");
            this.snapshotSequenceString = headers.get("exitguid");
            this.callerChain = readCallerChain(headers);
        } else {
            // A bare guid has no sequence string and an empty caller chain.
            this.requestGuid = transactionIdentifier;
            this.snapshotSequenceString = null;
            this.callerChain = AgentCollectionHelper.emptyList();
        }
        cachedHashCode = calculateHashCode(this.requestGuid);
    }

    /**
     * Position i in each list forms one link. For example, cidfrom=1,2 with cidto=2,3 yields two
     * links, 1 to 2 and 2 to 3, with each link's exit type taken from the same position in
     * etypeorder.
     */
    private static List<ComponentLink> readCallerChain(Map<String, String> headers) {
        List<ComponentLink> componentLinks = new ADImmutableObjectList<ComponentLink>();

        List<String> fromComponentIDs = parseHeader(headers.get("cidfrom"));
        List<String> exitTypes = parseHeader(headers.get("etypeorder"));
        List<String> exitSubTypes = parseHeader(headers.get("esubtype"));
        List<String> toComponentIDs = parseHeader(headers.get("cidto"));


        Map<Integer,String> exitCallPositionVsLatestThreadAddId=null;
        boolean useNewAsyncCorrelation=  TransactionMonitoringService.useNewAsyncCorrelation;
        // The tcop thread chain is parsed only when new async correlation is enabled. Its map is
        // keyed from 1, so link i takes entry i+1.
        if(useNewAsyncCorrelation){
            String tcop = headers.get("tcop");
            exitCallPositionVsLatestThreadAddId = ThreadChainParserUtil.parseThreadChain(tcop);
        }


        // If from and to lists differ in length, an empty chain is returned rather than a partial
        // one.
        if (fromComponentIDs.size() != toComponentIDs.size()) {
            return componentLinks;
        }
        for (int i =0; i < fromComponentIDs.size(); i++ ) {
            final String fromComponentID = fromComponentIDs.get(i);
            final String toComponentID = toComponentIDs.get(i);
            final TransactionExitPointType type = EnumHelper.getEnum(TransactionExitPointType.class, exitTypes.get(i));
            final String subType;
            // With no esubtype list, each link's subtype is derived from its exit type through
            // EnumHelper.
            if (exitSubTypes.isEmpty()) {
                subType = EnumHelper.getName(type, type);
            } else {
                subType = exitSubTypes.get(i);
            }
            final ComponentLink cl = new ComponentLink(fromComponentID, toComponentID, type, subType);
            if(useNewAsyncCorrelation && exitCallPositionVsLatestThreadAddId!=null){
                cl.setLatestThreadAddId(exitCallPositionVsLatestThreadAddId.get(i+1));
            }
            componentLinks.add(cl);
        }

        // Uses false as the default. When true, a final link is added from the last to-component
        // to this agent's own component id, using the last exit type.
        final boolean doNotResolve = StringOperations.safeParseBoolean(headers.get("donotresolve"), false);
        if (doNotResolve) {
            componentLinks.add(new ComponentLink(toComponentIDs.get(toComponentIDs.size()-1), TransactionMonitoringService.getComponentIDString(), EnumHelper.getEnum(TransactionExitPointType.class, exitTypes.get(exitTypes.size()-1))));
        }
        return componentLinks;
     }

    private static List<String> parseHeader(final String header) {
        return StringOperations.parseCommaSeparatedString(header);
    }

    /**
     * Splits on '*' into pairs and each pair on '='. A key without a value maps to an empty
     * string, and a repeated key keeps its last value.
     */
    private static Map<String,String> parseHeaders(final String aggregateHeader) {
        final Map<String,String> headers = new HashMap<String, String>();
        final IStringTokenizer headerTokenizer = StringOperations.createStringTokenizer(aggregateHeader, "*");
        while (headerTokenizer.hasMoreTokens()) {
            final String header = headerTokenizer.nextToken();
            final IStringTokenizer valueTokenizer = StringOperations.createStringTokenizer(header, "=");
            final String attribute = valueTokenizer.nextToken();
            if (valueTokenizer.hasMoreTokens()) {
                headers.put(attribute, valueTokenizer.nextToken());
            } else {
                headers.put(attribute, "");
            }
        }
        return headers;
    }

    /**
     * Same rule as TransactionIdentificationContext, so identifiers and contexts with equal guids
     * hash alike.
     */
    private static int calculateHashCode(final String aRequestGuid) {
        return (aRequestGuid != null) ? aRequestGuid.hashCode() : 11;
    }

    @Override
    public final int hashCode() {
        return cachedHashCode;
    }

    public String getRequestGuid()
    {
        return requestGuid;
    }


    public String getPrimarySnapshotSequenceString()
    {
        return snapshotSequenceString;
    }

    public List<ComponentLink> getCallerChain()
    {
        return callerChain;
    }

    /**
     * This type carries no correlation header to return, so callers must use the individual
     * getters instead.
     */
    @Override
    public String getRequestGuidOrCorrelationHeader() {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean equals(Object other) {
        // Accepts any ITransactionIdentifier, including a TransactionIdentificationContext, and
        // compares only the three identity fields.
        if (other instanceof ITransactionIdentifier) {
            ITransactionIdentifier _other = (ITransactionIdentifier)other;
            return EqualsUtil.safeCompareStrings(requestGuid, _other.getRequestGuid()) &&
                    EqualsUtil.safeCompareStrings(snapshotSequenceString, _other.getPrimarySnapshotSequenceString()) &&
                    EqualsUtil.safeCompareCollections(callerChain, _other.getCallerChain());
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "TransactionIdentifier{" +
                "requestGuid='" + requestGuid + '\'' +
                ", snapshotSequenceString='" + snapshotSequenceString + '\'' +
                ", callerChain=" + callerChain +
                ", cachedHashCode=" + cachedHashCode +
                '}';
    }
}
