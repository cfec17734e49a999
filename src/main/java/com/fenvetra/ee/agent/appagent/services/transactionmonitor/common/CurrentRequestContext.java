/*
 * Holds the per-request state used while a business transaction is identified. This covers the
 * entry point type and transaction type, the match rules paired with their initial names, the
 * servlet request and response, Struts parameters, an affinity object, and a unique id taken from
 * a global counter starting at 1. Request data storage and data gatherers are handed to the
 * inherited requestDataStoreDelegate. A context can be queued for automatic purge through one
 * maintenance task shared by all instances, and each purge is reported through one shared error
 * reporter; both are created lazily on first use. Purge warnings are rate-limited by a counter
 * shared across all contexts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.spi.IAgentVolatileLong;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A data object containing the Business Transaction Types appropriate to this request
 *
 */
public class CurrentRequestContext extends RequestDataStoreDelegate implements ICurrentRequestContext
{
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CurrentRequestContext");
  
  /**
   * timeout marks a context purged after its auto-purge delay ran out, and invalidAffinity marks
   * one found unusable in its BT context, as getLogMessage words them.
   */
  public static enum PurgeReason {timeout,invalidAffinity}

  /**
   * Shared across all instances. Each constructor takes the next value, so ids start at 1 and
   * increase with every context created.
   */
  private static final AgentAtomicIntegerImpl nextId = new AgentAtomicIntegerImpl(1);
  /**
   * Kept index-aligned with matchPointRules by addToMatchRules: the name at position i belongs to
   * the rule at position i.
   */
  private final List<String> initialNames = new ArrayList<String>(2);
  private StackTraceElement initialStack[];
  private ServletMatchRule servletMatchRuleRequiringDeferredID;
  
  /*
   * Whether this context is released when the enclosing transaction ends.
   */
  private boolean shouldReleaseOnEnclosingTransactionEnd = false;

  private String entryPointType;
  private BusinessTransactionType businessTransactionType;
  private final List<IMatchPointRule> matchPointRules = new ArrayList<IMatchPointRule>(2);
  private Map<String, String[]> paramsForStrutsRequest;
  private boolean disableTransactionIdentificationField;
  private long startTimeStamp;
  private ATransactionEntryPointInterceptor transactionOwner;
  private Object httpServletRequest;
  private Object httpServletResponse;
  private ServletRequest servletRequest;
  private Object affinityObject;
  /**
   * Unique id of this context, taken from a global counter
   */
  private final int id;
  private boolean servletRequestCallMustNameTransaction;
  private boolean createdByServiceEndpoint = false;

  /**
   * Created on the first setAutoPurgeAfter call and then shared by every context.
   */
  private static CRCMaintenanceTask maintenanceTask;

  private static CRCErrorReporter errorReporter;
  
  /**
   * Counts purges only while debug logging is off, since orphanedCRCDeleted increments it only in
   * its else branch.
   */
  private static final IAgentVolatileLong numOrphanedCRCDeleted = new AgentVolatileLongImpl();
  /**
   * With debug logging off, one purge warning is logged for each ten purges.
   */
  private static final long ORPHANED_CRC_LOG_FREQUENCY = 10;

  /**
   * Leaves entryPointType and businessTransactionType null.
   */
  public CurrentRequestContext()
  {
    id = nextId.getAndIncrement();
  }

  public CurrentRequestContext(String entryPointType, BusinessTransactionType businessTransactionType)
  {
    this.entryPointType = entryPointType;
    this.businessTransactionType = businessTransactionType;
    disableTransactionIdentificationField = false;
    id = nextId.getAndIncrement();
  }

  public String getEntryPointType()
  {
    return entryPointType;
  }

  public BusinessTransactionType getBusinessTransactionType()
  {
    return businessTransactionType;
  }

  /**
   * Adds to both lists together so they stay aligned. After the first call,
   * isSetupForIdentification returns true.
   */
  public void addToMatchRules(IMatchPointRule rule, String initialName)
  {
    matchPointRules.add(rule);
    initialNames.add(initialName);
  }

  public StackTraceElement[] getInitialStack()
  {
    return initialStack;
  }

  public void setInitialStack(StackTraceElement[] initialStack)
  {
    this.initialStack = initialStack;
  }

  public List<IMatchPointRule> getMatchPointRules()
  {
    return matchPointRules;
  }

  public List<String> getInitialNames()
  {
    return initialNames;
  }

  public long getStartTimeStamp()
  {
    return startTimeStamp;
  }

  public void setStartTimeStamp(long startTimeStamp)
  {
    this.startTimeStamp = startTimeStamp;
  }

  public ATransactionEntryPointInterceptor getTransactionOwner()
  {
    return transactionOwner;
  }

  public void setTransactionOwner(ATransactionEntryPointInterceptor transactionOwner)
  {
    this.transactionOwner = transactionOwner;
  }

  public boolean isTransactionIdentificationDisabled()
  {
    return disableTransactionIdentificationField;
  }

  public void setDisableTransactionIdentification(boolean disableTransactionIdentification)
  {
    this.disableTransactionIdentificationField = disableTransactionIdentification;
  }

  public boolean isSetupForIdentification()
  {
    return !initialNames.isEmpty();
  }

  /**
   *
   * @return the servlet request.  In most cases this is the HttpServletRequest
   */
  public Object getHttpServletRequest()
  {
    return httpServletRequest;
  }

  public void setHttpServletRequest(Object httpServletRequest)
  {
    this.httpServletRequest = httpServletRequest;
  }


  public ServletRequest getServletRequest()
  {
    return servletRequest;
  }

  public void setServletRequest(ServletRequest servletRequest)
  {
    this.servletRequest = servletRequest;
  }


  /**
   * Returns the request parameters stored for a Struts request.
   */
  public Map<String, String[]> getParamsForStrutsRequest()
  {
    return paramsForStrutsRequest;
  }

  public void setParamsForStrutsRequest(Map<String, String[]> httpParams)
  {
    this.paramsForStrutsRequest = httpParams;
  }

  /**
   *
   * @return the servlet response.  In most cases this is the HttpServletResponse
   */
  public Object getHttpServletResponse()
  {
    return httpServletResponse;
  }

  public void setHttpServletResponse(Object httpServletResponse)
  {
    this.httpServletResponse = httpServletResponse;
  }

  /**
   * Returns the inherited delegate itself, and setDataGatherers and getDataGatherers below forward
   * to that same object.
   */
  public IRequestDataStore getRequestDataStore()
  {
    return requestDataStoreDelegate;
  }

  public void setDataGatherers(List<IRequestDataGatherer> dataGatherers)
  {
    requestDataStoreDelegate.setDataGatherers(dataGatherers);
  }

  public List<IRequestDataGatherer> getDataGatherers()
  {
    return requestDataStoreDelegate.getDataGatherers();
  }

  /**
   * The message is built only when debug is on and the object is non-null, so clearing the
   * affinity with null logs nothing.
   */
  public void setAffinityObject(Object affinityObject) {
	  this.affinityObject = affinityObject;
	  if(logger.isDebugEnabled() && affinityObject!=null){
		  logger.debug("Affinity object" + affinityObject.toString() + " is now associated with CRC " + this.toString());
	  }
  }

  public Object getAffinityObject() {
	  return affinityObject;
  }

  /**
   * Fills in defaults before queueing. A null btContext becomes the current transaction monitor's
   * BT context, and a timeout of zero or less becomes the monitor's configured delay for deleting
   * orphaned contexts. The unsynchronized null check skips the lock on every call once the task
   * exists.
   */
  public void setAutoPurgeAfter(long timeoutInMillis, IBTContext btContext) {
	  if(maintenanceTask==null){
		  createMaintenanceTask();
	  }
	  if(btContext==null) {
		  btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
	  }
	  if(timeoutInMillis<=0){
		  timeoutInMillis = TransactionMonitoringService.getTransactionMonitor().getDeleteOrphanedCRCsAfter();
	  }
	  maintenanceTask.queueForAutoPurge(this, btContext, timeoutInMillis);
	  if(logger.isDebugEnabled()) {
		  logger.debug("CRC " + this.toString() + " has been scheduled for autopurge after " + Long.toString(timeoutInMillis) + " milli-seconds");
	  }
  }

  public boolean isShouldReleaseOnEnclosingTransactionEnd() 
  {
      return shouldReleaseOnEnclosingTransactionEnd;
  }  

  public void setReleaseOnEnclosingTransactionEnd(boolean releaseOnEnclosingTransactionEnd) 
  {
       this.shouldReleaseOnEnclosingTransactionEnd = releaseOnEnclosingTransactionEnd;
  }      
  
  /**
   * Entry point for purges not tied to a purge request; the reporter then receives null for the
   * request.
   */
  public void orphanedCRCDeleted(PurgeReason reason) {
	  orphanedCRCDeleted(reason, null);
  }

  protected void orphanedCRCDeleted(PurgeReason reason, CRCPurgeRequest purgeRequest) {
	  if(errorReporter==null){
		  createErrorReporter();
	  }
	  // Reports first, then logs. At debug level every purge is logged; otherwise a warning is
	  // logged only when the value returned by postIncrement is a multiple of ten, such as 0, 10
	  // or 20.
	  errorReporter.synchronizedCRCDeleted(this, purgeRequest, reason);
	if(logger.isDebugEnabled()){
		logger.debug(getLogMessage(reason,this));
	} else if(numOrphanedCRCDeleted.postIncrement() % ORPHANED_CRC_LOG_FREQUENCY == 0){
		logger.warn(getLogMessage(reason,this));
	}
  }

  private String getLogMessage(PurgeReason reason, CurrentRequestContext crc){
	  String message = null;
	  // Each of the two PurgeReason values has a case, so every reason gets a message.
	  switch (reason) {
		case timeout:
			message = "CRC " + crc.toString() + " has been auto-purged";
			break;
		case invalidAffinity:
			message = "Found unusable CRC: " + crc.toString() + ".  It has been purged from the BTContext";
			break;
	  }
	  return message;
  }
  
  /**
   * Synchronized and rechecks for null, so two threads that both saw null in setAutoPurgeAfter
   * still end up sharing a single task.
   */
  private static synchronized void createMaintenanceTask() {
	  if(maintenanceTask==null){
		  maintenanceTask = new CRCMaintenanceTask();
	  }
  }

  /**
   * Same lazy, rechecked creation as createMaintenanceTask, applied to the shared error reporter.
   */
  private static synchronized void createErrorReporter() {
	if(errorReporter==null){
		  errorReporter = new CRCErrorReporter();
	  }
  }

  public int getId() {
	  return this.id;
  }

	public boolean isServletRequestCallMustNameTransaction() {
		return servletRequestCallMustNameTransaction;
	}

	public void setServletRequestCallMustNameTransaction(boolean servletRequestCallMustNameTransaction) {
		this.servletRequestCallMustNameTransaction = servletRequestCallMustNameTransaction;
	}

	public void setServletMatchRuleRequiringDeferredID(ServletMatchRule servletMatchRule) {
		this.servletMatchRuleRequiringDeferredID = servletMatchRule;
	}

	public ServletMatchRule getServletMatchRuleRequiringDeferredID() {
		return servletMatchRuleRequiringDeferredID;
	}


	  public String toString() {
	      StringBuilder sb = new StringBuilder();
	      sb.append("CurrentRequestContext");
	      sb.append("{");
	      if (entryPointType != null) {
	          sb.append("entryPointType=").append(entryPointType);
	      }

	      if (matchPointRules != null && matchPointRules.size() > 0) {
	          sb.append(", matchPointRules=").append(matchPointRules);
	      }

	      if (initialNames != null && initialNames.size() > 0) {
	          sb.append(", initialNames=").append(initialNames);
	      }

          // The header shown comes from the transaction monitor's BT context at call time, not
          // from a field of this object. This lookup also runs whenever setAffinityObject or
          // setAutoPurgeAfter log at debug level.
          IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
          if(btContext.getCorrelationHeaders().getSingularityHeader() != null) {
              sb.append(", btContext.correlationHeaders='").append(btContext.getCorrelationHeaders().getSingularityHeader()).append('\'');
          }

	      if (disableTransactionIdentificationField) {
	          sb.append(", disableTransactionIdentificationField=").append(disableTransactionIdentificationField);
	      }

	      sb.append('}');
	      return sb.toString();
	  }

	public boolean isCreatedByServiceEndpoint() {
		return createdByServiceEndpoint;
	}

	public void setCreatedByServiceEndpoint(boolean createdByServiceEndpoint) {
		this.createdByServiceEndpoint = createdByServiceEndpoint;
	}
	
}
