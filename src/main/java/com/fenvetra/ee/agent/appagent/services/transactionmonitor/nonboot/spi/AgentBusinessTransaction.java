/*
 * Agent-side model of a business transaction: its identity (component id, entry point type,
 * internal name, and an id that is 0 until registered), match criteria, performance data holder,
 * data gatherer and async config ids, caller chain and per-backend SQL parameter settings.
 * Instances come from the constructors or from convertFromDTO, and toDTO turns them back into
 * controller DTOs, attaching either this BT's custom match point rule or the shared auto discovery
 * rule to the match criteria. Equality and hashing rest on name and entry point type, and the id
 * is compared only when the other side is registered. Every construction draws a new segment id
 * from one static counter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SqlQueryParamIndicesPerQuery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlDigestHexKey;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentVolatileLong;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentBusinessTransaction
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AgentBusinessTransaction");
    /**
     * Static counter shared by all instances; each constructor increments it first, so the first
     * instance built gets segment id 1, the next 2, and so on.
     */
    private static final IAgentAtomicLong uniqeSegmentIdHolder = new AgentAtomicLongImpl(0L);

    /**
     * Holds the controller id; 0 means unregistered, which isRegistered and equals both rely on.
     */
    private IAgentVolatileLong id = new AgentVolatileLongImpl();
    private final String entryPointType;
    private final String internalName;
    private final MatchCriteria matchCriteria;
    private final long componentId;
    private long[] dataGatherers;
    /**
     * Lookup copy of dataGatherers; setDataGatherers replaces both together, and it stays null
     * until that setter is called.
     */
    private Set<Long> dataGathererSet;
    private BTPerformanceDataHolder performanceDataHolder;
    private CustomMatchPointDefinition customMatchPointRule;
    /**
     * Static, so one auto discovery rule is shared by every instance; toDTO falls back to it when
     * neither custom rule branch applies.
     */
    private static IMatchPointRule javaAutoDiscoveryRule;


    private boolean captureCPUTime;
    private long uniqueSegmentId;

    // Call graph linkage from the upstream components
    private List<ComponentLink> callerChain;
    // Whether in-flight slow transactions are detected for this BT
    private boolean detectInflightSlow;

    /**
     * Null until one of the setAsync2ConfigIds overloads succeeds.
     */
    private long[] async2ConfigIds;

    private boolean doNotPropagate;

    // query param indices per backend id; initialized empty
    private Map<Long, SqlQueryParamIndicesPerQuery> queryParamIndicesForBackendMap;

    // all the sql digests configured with param data collection
    private Set<SqlDigestHexKey> sqlDigestConfiguredWithParams;

    /**
     * Read only by toDTO, where it lets the custom rule become the match rule when the criteria
     * have none of their own.
     */
    private boolean reRegister;

    /**
     * Constructor for a BT that is not yet registered; it is the only constructor that turns CPU
     * time capture on, so the others leave it false.
     */
    public AgentBusinessTransaction(long componentId, String entryPointType,
                                    String internalName, MatchCriteria matchCriteria,
                                    BTPerformanceDataHolder performanceDataHolder)
    {
        this.uniqueSegmentId = uniqeSegmentIdHolder.incrementAndGet();
        this.detectInflightSlow = true;
        this.doNotPropagate = false;
        this.queryParamIndicesForBackendMap = CollectionHelper.emptySerializableMap();
        this.sqlDigestConfiguredWithParams = CollectionHelper.emptySerializableSet();

        // Marks the BT unregistered, which isRegistered and equals treat as id 0.
        setId(0L);
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.internalName = internalName;
        this.matchCriteria = matchCriteria;
        this.performanceDataHolder = performanceDataHolder;
        this.captureCPUTime = true;
    }

    /**
     * Id-only constructor: component id is -1, and name, entry point type and match criteria are
     * all null.
     */
    public AgentBusinessTransaction(long id, BTPerformanceDataHolder performanceDataHolder)
    {
        this.uniqueSegmentId = uniqeSegmentIdHolder.incrementAndGet();
        this.detectInflightSlow = true;
        this.doNotPropagate = false;
        this.queryParamIndicesForBackendMap = CollectionHelper.emptySerializableMap();
        this.sqlDigestConfiguredWithParams = CollectionHelper.emptySerializableSet();

        this.id.set(id);
        this.componentId = -1;
        this.entryPointType = null;
        this.internalName = null;
        this.matchCriteria = null;
        this.performanceDataHolder = performanceDataHolder;
    }

    /**
     * Full constructor used by convertFromDTO; it keeps the given id as is.
     */
    public AgentBusinessTransaction(long componentId, String entryPointType, long id,
                                    String internalName, MatchCriteria matchCriteria,
                                    BTPerformanceDataHolder performanceDataHolder)
    {
        this.uniqueSegmentId = uniqeSegmentIdHolder.incrementAndGet();
        this.detectInflightSlow = true;
        this.doNotPropagate = false;
        this.queryParamIndicesForBackendMap = CollectionHelper.emptySerializableMap();
        this.sqlDigestConfiguredWithParams = CollectionHelper.emptySerializableSet();

        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.id.set(id);
        this.internalName = internalName;
        this.matchCriteria = matchCriteria;
        this.performanceDataHolder = performanceDataHolder;
    }

    /**
     * Starts from a fresh empty MatchCriteria but leaves the performance data holder null, so
     * doReportPercentiles throws until setPerformanceDataHolder is called.
     */
    public AgentBusinessTransaction(long componentID, String entryPointType, String internalName)
    {
        this.uniqueSegmentId = uniqeSegmentIdHolder.incrementAndGet();
        this.detectInflightSlow = true;
        this.doNotPropagate = false;
        this.queryParamIndicesForBackendMap = CollectionHelper.emptySerializableMap();
        this.sqlDigestConfiguredWithParams = CollectionHelper.emptySerializableSet();

        this.componentId = componentID;
        this.entryPointType = entryPointType;
        this.internalName = internalName;
        this.matchCriteria = new MatchCriteria();
    }

    public long getComponentId()
    {
        return componentId;
    }

    public String getEntryPointType()
    {
        return entryPointType;
    }

    public MatchCriteria getMatchCriteria()
    {
        return matchCriteria;
    }

    public String getInternalName()
    {
        return internalName;
    }

    public String getDisplayName()
    {
        // Puts the id wrapper's string form in brackets after the name, or returns that string
        // form alone when the name is null.
        return (internalName != null) ? internalName + '[' +  String.valueOf(id) + ']': String.valueOf(id);
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Business Transaction [")
               .append(getDisplayName())
               .append("] Entry Point Type [")
               .append(entryPointType)
               .append("] Component ID [")
               .append(componentId)
               .append("]");
        return builder.toString();
    }

    public void setId(long id)
    {
        this.id.set(id);
    }

    public long getId()
    {
        return id.get();
    }

    public BTPerformanceDataHolder getPerformanceDataHolder()
    {
        return performanceDataHolder;
    }

    public void setPerformanceDataHolder(BTPerformanceDataHolder performanceDataHolder)
    {
        this.performanceDataHolder = performanceDataHolder;
    }

    /**
     * The rule steps below modify this instance's own matchCriteria object, which was handed to
     * the DTO just above.
     */
    public BusinessTransaction toDTO()
    {
        BusinessTransaction dto = new BusinessTransaction();
        dto.setId(this.id.get());
        dto.setInternalName(this.internalName);
        dto.setMatchCriteria(matchCriteria);
        dto.setComponentId(componentId);
        dto.setEntryPointTypeString(this.entryPointType);
        dto.setBackground(AgentBusinessTransactionUtil.isMarkedBackgroundByRule(this));

        // Attach the custom match point rule (or the Java auto discovery rule) to the BT's match criteria.
        if (matchCriteria != null) {

            // When the criteria already carry a match rule and a custom rule is set, the existing
            // rule takes the custom rule's id. It takes the custom rule's point rule only when
            // that rule id is non-empty.
            if (matchCriteria.getMatchRule() != null && customMatchPointRule != null) {
                matchCriteria.getMatchRule().setId(customMatchPointRule.getId());

                IMatchPointRule matchPointRuleOfBt = customMatchPointRule.getMatchPointRule();

                // add ruleID to the custom match rule if it is present.
                if (StringOperations.isNotEmpty(matchPointRuleOfBt.getRuleId())) {
                    matchCriteria.getMatchRule().setMatchPointRule(matchPointRuleOfBt);
                    logger.debugParams("Added ruleID : {} to the bt : {} ", new Object[]{matchPointRuleOfBt.getRuleId(), internalName});
                }
            } else if (reRegister && customMatchPointRule != null) {

                // Reached only when the criteria have no match rule, because a custom rule is
                // present here; the custom rule object itself becomes the match rule.
                matchCriteria.setMatchRule(customMatchPointRule);
                logger.info("Added ruleID : "+ customMatchPointRule.getMatchPointRule().getRuleId() +" to the bt : " + internalName);

            } else if (javaAutoDiscoveryRule != null) {

                // Last fallback, reached when no custom rule is set, or when the criteria lack a
                // match rule and the BT is not marked re-registered; it wraps the shared rule
                // under this BT's name and forces the id to 0.
                CustomMatchPointDefinition matchPointRuleOfBt = new CustomMatchPointDefinition(internalName, javaAutoDiscoveryRule);
                matchCriteria.setMatchRule(matchPointRuleOfBt);
                matchCriteria.getMatchRule().setId(0L);
                logger.debugParams("Added Java Auto Discovery ruleID : {} to the bt : {} ", new Object[]{javaAutoDiscoveryRule.getRuleId(), internalName});

            }
        }

        return dto;
    }

    /**
     * Converts in the collection's iteration order, so each element's toDTO side effects on its
     * own match criteria also happen here.
     */
    public static List<BusinessTransaction> convertToDTO(Collection<AgentBusinessTransaction> list)
    {
        List<BusinessTransaction> convertedList = new ArrayList<BusinessTransaction>();
        for(AgentBusinessTransaction transaction : list)
        {
            convertedList.add(transaction.toDTO());
        }
        return convertedList;
    }

    public long[] getDataGatherers()
    {
        return dataGatherers;
    }

    /**
     * Rebuilds the lookup set from the array; a null array gives an empty set, and duplicates
     * collapse, e.g. {5, 5, 7} gives {5, 7}.
     */
    public void setDataGatherers(long[] dataGatherers)
    {
        this.dataGatherers = dataGatherers;

        Set<Long> localSet = new HashSet<Long>();
        for(int i=0; dataGatherers != null && i< dataGatherers.length; i++)
        {
            localSet.add(dataGatherers[i]);
        }
        this.dataGathererSet = localSet;
    }

    /**
     * Goes through the full constructor, so the DTO's id is kept and CPU time capture stays false;
     * gatherer and async ids are copied afterwards.
     */
    public static AgentBusinessTransaction convertFromDTO(BusinessTransaction transaction,
                                                          BTPerformanceDataHolder performanceDataHolder)
    {
        AgentBusinessTransaction agentBT = new AgentBusinessTransaction(transaction.getComponentId(),
                                                transaction.getEntryPointTypeString(),
                                                transaction.getId(),
                                                transaction.getInternalName(),
                                                transaction.getMatchCriteria(),
                                                performanceDataHolder);
        agentBT.setDataGatherers(transaction.getDataGathererConfigIds());
        agentBT.setAsync2ConfigIds(transaction.getAsync2ConfigurationIds());
        return agentBT;
    }

    /**
     * Hashes only internalName and entryPointType, never the id, because equals lets an
     * unregistered BT (id 0) match a registered one, nor the componentId, which equals ignores.
     */
    @Override
    public int hashCode()
    {
        // Worked form: with both fields set, the result is 37 * (37 * 17 + nameHash) + typeHash,
        // i.e. 37 * (629 + nameHash) + typeHash, with int overflow wrapping around.
        int result = 17;
        if(internalName != null)
        {
            result = 37 * result + internalName.hashCode();
        }
        if(entryPointType != null)
        {
            result = 37 * result + entryPointType.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof AgentBusinessTransaction))
        {
            return false;
        }

        AgentBusinessTransaction other = (AgentBusinessTransaction)obj;

        // A nonzero id on the other side must match this id, the names must both be null or be
        // equal, and the entry point types must be equal. For example, an instance with id 5
        // equals one with id 0, the same name and the same type, but not the other way round,
        // because then the other side's 5 is compared with 0.
        if(((other.getId() != 0) && (this.id.get() != other.getId()))
                || ((this.internalName == null) && (other.getInternalName() != null))
                || ((this.internalName != null) && (other.getInternalName() == null))
                ||(this.internalName != null && !this.internalName.equals(other.getInternalName()))
                ||(!this.entryPointType.equals(other.getEntryPointType()))
                )
        {
            return false;
        }

        return true;
    }

    public boolean isRegistered()
    {
        // Id 0 is the unregistered marker set by the first constructor.
        return(getId() != 0);
    }

    public CustomMatchPointDefinition getCustomMatchPointRule()
    {
        return customMatchPointRule;
    }

    public void setCustomMatchPointRule(CustomMatchPointDefinition customMatchPointRule)
    {
        // Ignored for the overflow transaction, so that BT never gets a custom rule through this
        // setter.
        if(!isOverflowTransaction()) {
            this.customMatchPointRule = customMatchPointRule;
        }
    }

    public void setCPUTimeCaptureEnabled(boolean captureCPU)
    {
        this.captureCPUTime = captureCPU;
    }

    public boolean isCPUTimeCaptureEnabled()
    {
        return captureCPUTime;
    }

    public long getUniqueSegmentId()
    {
        return uniqueSegmentId;
    }

    public void setCallerChain(List<ComponentLink> callerChain)
    {
        this.callerChain = callerChain;
    }

    public List<ComponentLink> getCallerChain()
    {
        return callerChain;
    }

    public Set<Long> getDataGathererSet()
    {
        return dataGathererSet;
    }

    public boolean isOverflowTransaction()
    {
        // The overflow BT is recognised only by an exact match on its reserved internal name.
        return (internalName != null && internalName.equals("_APPDYNAMICS_DEFAULT_TX_"));
    }

    public void setDetectInflightSlow(boolean detectInflightSlow)
    {
        if (this.detectInflightSlow != detectInflightSlow){
            this.detectInflightSlow = detectInflightSlow;
        }
    }

    public boolean isDetectInflightSlow()
    {
        return detectInflightSlow;
    }

    /**
     * Requires a performance data holder, because it is dereferenced without a null check.
     * Example: an empty caller chain with a threshold whose percentiles are enabled gives true,
     * while any caller chain entry gives false.
     */
    public boolean doReportPercentiles()
    {
        // only for BTs without a caller chain whose request threshold has percentiles enabled
        return (((callerChain == null) || (callerChain.size() == 0)) &&
                (getPerformanceDataHolder().getRequestThreshold() != null) &&
                getPerformanceDataHolder().getRequestThreshold().getPercentileConfig().isEnabled());
    }

    public void setDoNotPropagate(boolean doNotPropagate)
    {
        this.doNotPropagate = doNotPropagate;
    }

    public boolean isDoNotPropagate()
    {
        return this.doNotPropagate;
    }

    public void setAsync2ConfigIds(long[] async2ConfigIds)
    {
        this.async2ConfigIds = async2ConfigIds;
    }

    public long[] getAsync2ConfigIds()
    {
        return this.async2ConfigIds;
    }

    public void setAsync2ConfigIds(Collection<String> async2ConfigIds)
    {
        // A null collection throws here, before the try.
        long[] async2ConfigIdsAsLongArray = new long[async2ConfigIds.size()];
        try {
            int index = 0;
            for (String nextConfigId : async2ConfigIds)
            {
                async2ConfigIdsAsLongArray[index++] = Long.parseLong(nextConfigId);
            }
            // Assigned only after every string has parsed, so with {"3", "x"} the error is logged
            // and the previous array is kept.
            this.async2ConfigIds = async2ConfigIdsAsLongArray;
        } catch (NumberFormatException e) {
            logger.error(String.format("%s caught trying to save Async2 config array %s", e, async2ConfigIds), e);
        }
    }

    public void setQueryParamIndicesForBackendMap(Map<Long, SqlQueryParamIndicesPerQuery> queryParamIndicesForBackend){
        // The map must not be null, since getSqlQueryParamIndicesForBackend calls isEmpty on it.
        this.queryParamIndicesForBackendMap = queryParamIndicesForBackend;
    }

    /**
     * Returns null both for an empty map and for a backend id with no entry.
     */
    public SqlQueryParamIndicesPerQuery getSqlQueryParamIndicesForBackend(long backendId){
        if(!queryParamIndicesForBackendMap.isEmpty()) {
            return queryParamIndicesForBackendMap.get(backendId);
        }
        return null;
    }

    //these are all sql digests configured with params, includes multiple backends
    public void setSqlQueryConfiguredWithParams(Set<SqlDigestHexKey> sqlDigest){
        // The set must not be null, since isSqlQueryParamConfiguredForDataCollector calls isEmpty
        // on it.
        this.sqlDigestConfiguredWithParams = sqlDigest;
    }

    public boolean isSqlQueryParamConfiguredForDataCollector(SqlDigestHexKey sqlDigest){
        // An empty set answers false without calling contains.
        if (!sqlDigestConfiguredWithParams.isEmpty()) {
            return sqlDigestConfiguredWithParams.contains(sqlDigest);
        }
        return false;
    }

    public static IMatchPointRule getJavaAutoDiscoveryRule()
    {
        return javaAutoDiscoveryRule;
    }

    public static void setJavaAutoDiscoveryRule(IMatchPointRule autoDiscoveryRule)
    {
        // Changes the fallback rule that toDTO uses for every instance at once.
        javaAutoDiscoveryRule = autoDiscoveryRule;
    }

    /**
     * Null criteria give false even when the custom rule has a rule id. Otherwise the criteria's
     * match rule is checked before the custom rule, and a non-null id counts even if it is empty,
     * unlike the isNotEmpty check in toDTO.
     */
    public boolean ruleIdPresent() {
        if(matchCriteria == null) {
            return false;
        }
        CustomMatchPointDefinition matchRule = matchCriteria.getMatchRule();
        if(matchRule != null && matchRule.getMatchPointRule() != null && matchRule.getMatchPointRule().getRuleId() != null) {
            return true;
        } else if(customMatchPointRule != null && customMatchPointRule.getMatchPointRule() != null && customMatchPointRule.getMatchPointRule().getRuleId() != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The flag only affects which branch toDTO takes when attaching the custom rule.
     */
    public void markReRegistered(boolean reRegister) {
    	this.reRegister = reRegister;
    }

    public boolean isReRegister()
    {
        return reRegister;
    }

}
