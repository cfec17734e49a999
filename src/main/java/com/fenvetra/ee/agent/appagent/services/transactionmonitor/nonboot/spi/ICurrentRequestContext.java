package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import java.util.List;
import java.util.Map;

/**
 * The state of a request on its thread before (and while) its business transaction is known:
 * entry point type, the match rules and names tried, the servlet request and response, who owns
 * it, and the request data store that keeps exit calls made before the BT was identified.
 */
public interface ICurrentRequestContext extends IRequestDataStore
{
    String getEntryPointType();
    BusinessTransactionType getBusinessTransactionType();
    /**
     * Adds a rule together with the name it produced. The two are read back through
     * getMatchPointRules and getInitialNames.
     */
    void addToMatchRules(IMatchPointRule rule, String initialName);
    StackTraceElement[] getInitialStack();
    void setInitialStack(StackTraceElement[] initialStack);
    List<IMatchPointRule> getMatchPointRules();
    List<String> getInitialNames();
    long getStartTimeStamp();
    void setStartTimeStamp(long startTimeStamp);
    ATransactionEntryPointInterceptor getTransactionOwner();
    void setTransactionOwner(ATransactionEntryPointInterceptor transactionOwner);
    boolean isTransactionIdentificationDisabled();
    void setDisableTransactionIdentification(boolean disableTransactionIdentification);
    boolean isSetupForIdentification();
    /**
     * The request is held as Object, so this interface needs no servlet API classes.
     * getServletRequest gives the agent's own wrapper.
     */
    Object getHttpServletRequest();
    void setHttpServletRequest(Object httpServletRequest);
    ServletRequest getServletRequest();
    void setServletRequest(ServletRequest servletRequest);
    Map<String, String[]> getParamsForStrutsRequest();
    void setParamsForStrutsRequest(Map<String, String[]> httpParams);
    /**
     * The response is likewise held as Object.
     */
    Object getHttpServletResponse();
    void setHttpServletResponse(Object httpServletResponse);
    /**
     * A store is returned even though this context is itself an IRequestDataStore.
     */
    IRequestDataStore getRequestDataStore();
    void setDataGatherers(List<IRequestDataGatherer> dataGatherers);
    List<IRequestDataGatherer> getDataGatherers();
    void setAffinityObject(Object affinityObject);
    Object getAffinityObject();
    /**
     * The timeout is in milliseconds. The BT context is given with it.
     */
    void setAutoPurgeAfter(long timeoutInMillis, IBTContext btContext);
    boolean isShouldReleaseOnEnclosingTransactionEnd();
    void setReleaseOnEnclosingTransactionEnd(boolean releaseOnEnclosingTransactionEnd);
    int getId();
    boolean isServletRequestCallMustNameTransaction();
    void setServletRequestCallMustNameTransaction(boolean servletRequestCallMustNameTransaction);
    /**
     * A servlet match rule whose BT identification is deferred.
     * isServletRequestCallMustNameTransaction works alongside it.
     */
    void setServletMatchRuleRequiringDeferredID(ServletMatchRule servletMatchRule);
    ServletMatchRule getServletMatchRuleRequiringDeferredID();
    boolean isCreatedByServiceEndpoint();
    void setCreatedByServiceEndpoint(boolean createdByServiceEndpoint);
    void setOwnerThread(Thread ownerThread);
    /**
     * Returns whether the deferred exit call counter was incremented. False means it was left
     * unchanged.
     */
    boolean incrementDeferredExitCallCounterIfPossible();
}
