/*
 * Builds the bytecode-transformation rules that instrument the JDK's built-in HTTP client in the
 * jdk.internal.net.http classes. getRuleSet gathers the async rules and then the sync rules into
 * one set and wraps it in a RuleSet under a fixed context label. Each rule pairs a
 * class-and-method match filter with an interceptor class. Activity rules also carry a
 * CustomActivityContext, built from a MIDCUtils data gatherer config and correlation and blame
 * flags, that names the value the interceptor works on. The async strategy read in the constructor
 * decides whether two extra CompletableFuture$UniAccept rules are added. When no injector is
 * available the strategy stays null and those rules are left out.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.GenericConsumerInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Singleton;

@Singleton
public class Java11ClientRules implements IRules {

  /**
   * Passed as the context label of the RuleSet returned by getRuleSet, so every rule built here is
   * grouped under this one name.
   */
  private static final String RULE_CONTEXT_JAVA11 = "Java11 Async Client ruleSetApplier";
  /**
   * Read once in the constructor and stays null when no ServiceComponent is available;
   * createAsyncClientRules then skips the UniAccept rules.
   */
  private AsyncInstrumentationStrategy asyncInstrumentationStrategy;

  /**
   * Captures the async strategy at construction time, so later calls to getRuleSet use whatever
   * the injector offered when this object was created.
   */
  public Java11ClientRules() {
    ServiceComponent serviceComponent = getServiceComponent();
    if (serviceComponent != null) {
      asyncInstrumentationStrategy = serviceComponent.asyncInstrStrategyManager();
    }
  }

  /**
   * Protected so a subclass can supply its own ServiceComponent; returning null leaves
   * asyncInstrumentationStrategy null.
   */
  protected ServiceComponent getServiceComponent() {
    return LifeCycleManager.getInjector();
  }

  /**
   * Builds a new set of rules on every call, so the RuleSet returned reflects the strategy
   * captured in the constructor.
   */
  public RuleSet getRuleSet() {

    // A HashSet does not keep insertion order, so the order in which the builders add rules does
    // not fix the order the RuleSet sees them in.
    Set<TransformationRule> rules = new HashSet<>();
    // client side async rules
    createAsyncClientRules(rules);
    // Sync rules are added to the same set after the async ones; both builders only add and never
    // remove.
    createSyncClientRules(rules);
    return new RuleSet(RULE_CONTEXT_JAVA11, rules);
  }

  /**
   * Both rules here give only a method name with no parameter types, so any overload with that
   * name in the matched class is selected.
   */
  private void createSyncClientRules(Set<TransformationRule> rules) {
    // EQUALS needs the fully qualified class name to match exactly; a subclass with a different
    // name is not matched.
    StringMatchBoot classNameMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.HttpClientImpl");
    StringMatchBoot methodNameMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "send");
    MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatch, methodNameMatch);
    // Attaches Java11SyncClientInterceptor to HttpClientImpl.send, the blocking entry point of the
    // client.
    TransformationRule rule = new TransformationRule(classNameFilter, Java11SyncClientInterceptor.class);
    rules.add(rule);

    //Store BT metadata in invocation
    StringMatchBoot multiExchangeClassMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.MultiExchange");
    // MultiExchange.responseAsync is where Java11StoreMetadataInterceptor reads the invoked
    // object's request and ties request metadata to it while an exit call is active.
    StringMatchBoot responseAsyncMethodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "responseAsync");
    MatchClassNameFilter multiExchangeFilter = new MatchClassNameFilter(multiExchangeClassMatch, responseAsyncMethodMatch);
    // The interceptor is given by class only, with no activity context, unlike the activity rules
    // built in createAsyncClientRules.
    TransformationRule storeMetadataRule = new TransformationRule(multiExchangeFilter, Java11StoreMetadataInterceptor.class);
    rules.add(storeMetadataRule);
  }

  /**
   * Adds the exit-call rules and the correlation rules for the async path; five of the rules here
   * target Exchange.responseAsyncImpl0(HttpConnection), each with a different interceptor or
   * context.
   */
  private void createAsyncClientRules(Set<TransformationRule> rules) {
    // once the request was set to send to server (actually sent) - complete the EXIT
    StringMatchBoot classNameMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Exchange");
    // MethodInfo pins the method by name and parameter types; the trailing comma inside the array
    // initializer is legal Java and still gives a one-element array.
    MethodInfo methodInfo =
        new MethodInfo("responseAsyncImpl0",
            new String[]{"jdk.internal.net.http.HttpConnection",});
    MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatch, methodInfo);
    // Java11AsyncClientExitInterceptor is the first of the interceptors hooked on
    // responseAsyncImpl0.
    TransformationRule rule = new TransformationRule(classNameFilter, Java11AsyncClientExitInterceptor.class);
    rules.add(rule);

    // once the request was set to send to server (actually sent) - start the EXIT
    StringMatchBoot classNameMatchs = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Exchange");
    MethodInfo methodInfos = new MethodInfo("responseAsyncImpl0", new String[]{"jdk.internal.net.http.HttpConnection"});
    MatchClassNameFilter classNameFilters = new MatchClassNameFilter(classNameMatchs, methodInfos);
    // Same method as the rule above, but it attaches Java11AsyncClientExitStartInterceptor.
    TransformationRule rules1 = new TransformationRule(classNameFilters, Java11AsyncClientExitStartInterceptor.class);
    rules.add(rules1);

    // finish async exit call. this can be canceled too in case it will need to be retried
    StringMatchBoot multiExchangeClassMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.MultiExchange");
    StringMatchBoot responseFiltersNameMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "responseFilters");
    // Matches responseFilters by name alone, so every overload is selected; the later rule on
    // responseFilters(Response) gives the parameter type.
    MatchClassNameFilter multiExchangeFilter = new MatchClassNameFilter(multiExchangeClassMatch, responseFiltersNameMatch);
    TransformationRule exitEndRule = new TransformationRule(multiExchangeFilter, Java11AsyncClientExitEndInterceptor.class);
    rules.add(exitEndRule);

    // initiate transaction start
    //  - Generate correlation info (done inside transaction monitor given 1st transaction)
    MethodInvocationDataGathererConfig thisDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
    // Correlation on and blame off, going by the flag order labelled in the calls further down.
    CustomActivityContext thisActivityContext = CustomActivityContextHelper
        .createCustomActivityContext(thisDataGathererConfig, true, false, null);

    StringMatchBoot requestImplClassMatch =
        new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.HttpRequestImpl");
    // "<init>" is the JVM name for a constructor; the two parameter types select the
    // HttpRequestImpl constructor that takes an HttpRequest and a ProxySelector.
    MethodInfo requestCtorMethodInfo = new MethodInfo("<init>",
        new String[]{"java.net.http.HttpRequest", "java.net.ProxySelector"});
    MatchClassNameFilter requestCtorFilter = new MatchClassNameFilter(requestImplClassMatch, requestCtorMethodInfo);
    // Uses the producer interceptor, so correlation data is attached to the new request object
    // when it is constructed.
    TransformationRule requestCtorRule =
        new TransformationRule(requestCtorFilter, ActivityInProcessProducerInterceptor.class, thisActivityContext);
    rules.add(requestCtorRule);

    // sender requeust mark with correlation info (or copy it from thread local)
    //request marked in parent Transaction or copied correlation info from thread to producer
    MethodInvocationDataGathererConfig requestDataGathererConfig =
        MIDCUtils.createInvokedDataGathererConfig(new String[]{"request"});
    // Both correlation and blame are on for the consumer rule that reads the request on
    // responseAsyncImpl0.
    CustomActivityContext requestActivityContext = CustomActivityContextHelper
        .createCustomActivityContext(requestDataGathererConfig, /*correlation*/ true, /*blame*/ true, null);

    StringMatchBoot exchangeConsumerClassMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Exchange");
    MethodInfo exchangeConsumerMethodInfo =
        new MethodInfo("responseAsyncImpl0", new String[]{"jdk.internal.net.http.HttpConnection",});
    MatchClassNameFilter exchangeConsumerFilter =
        new MatchClassNameFilter(exchangeConsumerClassMatch, exchangeConsumerMethodInfo);
    // GenericConsumerInterceptor on responseAsyncImpl0, gathering "request" through the context
    // built just above.
    TransformationRule exchangeConsumerRule =
        new TransformationRule(exchangeConsumerFilter, GenericConsumerInterceptor.class, requestActivityContext);
    rules.add(exchangeConsumerRule);

    // The producer rule on the same method gets its own config and context instance rather than
    // sharing the consumer's.
    MethodInvocationDataGathererConfig producerRequestDataGathererConfig =
        MIDCUtils.createInvokedDataGathererConfig(new String[]{"request"});
    CustomActivityContext producerRequestActivityContext = CustomActivityContextHelper
        .createCustomActivityContext(producerRequestDataGathererConfig, /*correlation*/ true, /*blame*/ true, null);

    // add correlation info to http connection (at the moment of create, created its single usage, keep alives are not supported)
    StringMatchBoot exchangeProducerClassMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Exchange");
    MethodInfo exchangeProducerMethodInfo =
        new MethodInfo("responseAsyncImpl0", new String[]{"jdk.internal.net.http.HttpConnection",});
    MatchClassNameFilter exchangeProducerFilter =
        new MatchClassNameFilter(exchangeProducerClassMatch, exchangeProducerMethodInfo);
    // The producer and consumer interceptors both hook responseAsyncImpl0, each with its own
    // context.
    TransformationRule exchangeProducerRule =
        new TransformationRule(exchangeProducerFilter, ActivityInProcessProducerInterceptor.class,
            producerRequestActivityContext);
    rules.add(exchangeProducerRule);

    // initate transaction when client receives push response (async only)
    MethodInvocationDataGathererConfig initiatingDataGathererConfig =
        MIDCUtils.createInvokedDataGathererConfig(new String[]{"initiatingRequest"});
    // Both flags are off for the push-request consumer, unlike the request rules above.
    CustomActivityContext initiatingActivityContext = CustomActivityContextHelper
        .createCustomActivityContext(initiatingDataGathererConfig, /*correlation*/ false, /*blame*/ false, null);

    StringMatchBoot pushGroupClassMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.PushGroup");
    StringMatchBoot acceptPushMethodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "acceptPushRequest");
    // acceptPushRequest is matched by name only; a second rule on the same method, built further
    // down, adds the producer side.
    MatchClassNameFilter pushGroupFilter = new MatchClassNameFilter(pushGroupClassMatch, acceptPushMethodMatch);
    TransformationRule pushGroupRule =
        new TransformationRule(pushGroupFilter, GenericConsumerInterceptor.class, initiatingActivityContext);
    rules.add(pushGroupRule);

    // add correlation info to outbound thread local (for next request at redirect)
    // use correlation thread local for redirect also as this is happening in same thread that triggered the sending of the call
    MethodInvocationDataGathererConfig currentReqDataGathererConfig =
        MIDCUtils.createInvokedDataGathererConfig(new String[]{"currentreq"});
    // Correlation on and blame off for the "currentreq" value read in responseFilters(Response).
    CustomActivityContext currentReqActivityContext = CustomActivityContextHelper
        .createCustomActivityContext(currentReqDataGathererConfig, /*correlation*/ true, /*blame*/ false, null);
    StringMatchBoot responseFiltersClassMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.MultiExchange");
    // Unlike the name-only responseFilters rule above, this one gives the Response parameter type.
    MethodInfo responseFiltersMethodInfo = new MethodInfo("responseFilters", new String[]{"jdk.internal.net.http.Response"});
    MatchClassNameFilter responseFiltersFilter =
        new MatchClassNameFilter(responseFiltersClassMatch, responseFiltersMethodInfo);
    TransformationRule responseFiltersRule =
        new TransformationRule(responseFiltersFilter, GenericConsumerInterceptor.class, currentReqActivityContext);
    rules.add(responseFiltersRule);

    //add copy to thread
    MethodInvocationDataGathererConfig returnThisDataGathererConfig =
        MIDCUtils.createReturnDataGathererConfig(new String[]{"this"});
    CustomActivityContext returnThisActivityContext = CustomActivityContextHelper
        .createCustomActivityContext(returnThisDataGathererConfig, /*correlation*/ true, /*blame*/ true, null);

    StringMatchBoot redirectFilterClassMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.RedirectFilter");
    // RedirectFilter.response(Response) is matched with its parameter type; the producer
    // interceptor runs here with both flags on.
    MethodInfo responseMethodInfo = new MethodInfo("response", new String[]{"jdk.internal.net.http.Response"});
    MatchClassNameFilter redirectFilterFilter =
        new MatchClassNameFilter(redirectFilterClassMatch, responseMethodInfo);
    TransformationRule redirectFilterRule =
        new TransformationRule(redirectFilterFilter, ActivityInProcessProducerInterceptor.class, returnThisActivityContext);
    rules.add(redirectFilterRule);

    //add correlation info to exchange
    MethodInvocationDataGathererConfig consumerRequestDataGathererConfig =
        MIDCUtils.createInvokedDataGathererConfig(new String[]{"request"});
    CustomActivityContext consumerRequestActivityContext = CustomActivityContextHelper
        .createCustomActivityContext(consumerRequestDataGathererConfig, /*correlation*/ true, /*blame*/ true, null);

    StringMatchBoot exchangeReqClassMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Exchange");
    MethodInfo exchangeReqMethodInfo =
        new MethodInfo("responseAsyncImpl0", new String[]{"jdk.internal.net.http.HttpConnection",});
    MatchClassNameFilter exchangeReqFilter = new MatchClassNameFilter(exchangeReqClassMatch, exchangeReqMethodInfo);
    // A third GenericConsumerInterceptor-style hook on responseAsyncImpl0, with its own "request"
    // context, correlation and blame on.
    TransformationRule exchangeReqRule =
        new TransformationRule(exchangeReqFilter, GenericConsumerInterceptor.class, consumerRequestActivityContext);
    rules.add(exchangeReqRule);

    //push group pass task for push promise stream
    MethodInvocationDataGathererConfig pushGroupThisDataGathererConfig =
        MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
    CustomActivityContext pushGroupThisActivityContext = CustomActivityContextHelper
        .createCustomActivityContext(pushGroupThisDataGathererConfig, /*correlation*/ true, /*blame*/ false, null);

    StringMatchBoot pushGroupPositionClassMatch =
        new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.PushGroup");
    StringMatchBoot pushGroupPositionMethodMatch =
        new StringMatchBoot(StringMatchBootType.EQUALS, "acceptPushRequest");
    MatchClassNameFilter pushGroupPositionFilter =
        new MatchClassNameFilter(pushGroupPositionClassMatch, pushGroupPositionMethodMatch);
    // Producer side of acceptPushRequest, paired with the consumer rule built earlier on the same
    // method.
    TransformationRule pushGroupPositionRule =
        new TransformationRule(pushGroupPositionFilter, ActivityInProcessProducerInterceptor.class,
            pushGroupThisActivityContext);
    rules.add(pushGroupPositionRule);

    //exit push.complete-response
    MethodInvocationDataGathererConfig pushReqDataGathererConfig =
        MIDCUtils.createInvokedDataGathererConfig(new String[]{"pushReq"});
    CustomActivityContext pushReqActivityContext = CustomActivityContextHelper
        .createCustomActivityContext(pushReqDataGathererConfig, /*correlation*/ true, /*blame*/ false, null);

    StringMatchBoot pushedStreamClassMatch =
        new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Stream$PushedStream");
    StringMatchBoot completeResponseMethodMatch =
        new StringMatchBoot(StringMatchBootType.EQUALS, "completeResponse");
    MatchClassNameFilter completeResponseFilter = new MatchClassNameFilter(pushedStreamClassMatch, completeResponseMethodMatch);
    // Consumer rule on the normal completion of a pushed stream's response, reading "pushReq".
    TransformationRule completeResponseRule =
        new TransformationRule(completeResponseFilter, GenericConsumerInterceptor.class, pushReqActivityContext);
    rules.add(completeResponseRule);

    //exit push.complete-response-exceptionally
    MethodInvocationDataGathererConfig pushReqExDataGathererConfig =
        MIDCUtils.createInvokedDataGathererConfig(new String[]{"pushReq"});
    CustomActivityContext pushReqExActivityContext = CustomActivityContextHelper
        .createCustomActivityContext(pushReqExDataGathererConfig, /*correlation*/ true, /*blame*/ false, null);

    StringMatchBoot pushedStreamExClassMatch =
        new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Stream$PushedStream");
    StringMatchBoot completeResponseExMethodMatch =
        new StringMatchBoot(StringMatchBootType.EQUALS, "completeResponseExceptionally");
    MatchClassNameFilter completeResponseExFilter =
        new MatchClassNameFilter(pushedStreamExClassMatch, completeResponseExMethodMatch);
    // Same "pushReq" consumer setup, but on the exceptional completion path, so both ways a pushed
    // response can end are hooked.
    TransformationRule completeResponseExRule =
        new TransformationRule(completeResponseExFilter, GenericConsumerInterceptor.class, pushReqExActivityContext);
    rules.add(completeResponseExRule);

    // The null check comes first, so when the strategy is absent the call is never made and these
    // rules are skipped.
    if (asyncInstrumentationStrategy != null
        && asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync()) {
      //uniaccept ctor
      MethodInvocationDataGathererConfig uniAcceptCtorDataGathererConfig =
          MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
      CustomActivityContext uniAcceptCtorActivityContext = CustomActivityContextHelper
          .createCustomActivityContext(uniAcceptCtorDataGathererConfig, true, false, null);

      StringMatchBoot uniAcceptClassMatch =
          new StringMatchBoot(StringMatchBootType.EQUALS, "java.util.concurrent.CompletableFuture$UniAccept");
      StringMatchBoot uniAcceptCtorMethodMatch =
          new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
      MatchClassNameFilter uniAcceptCtorFilter =
          new MatchClassNameFilter(uniAcceptClassMatch, uniAcceptCtorMethodMatch);
      TransformationRule uniAcceptCtorRule =
          new TransformationRule(uniAcceptCtorFilter, ActivityInProcessProducerInterceptor.class,
              uniAcceptCtorActivityContext);
      rules.add(uniAcceptCtorRule);

      // when uniaccept ctor handler called in the same thread, reinstate metadata
      MethodInvocationDataGathererConfig uniAcceptTryFireDataGathererConfig =
          MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
      CustomActivityContext uniAcceptTryFireActivityContext = CustomActivityContextHelper
          .createCustomActivityContext(uniAcceptTryFireDataGathererConfig, true, false, null);

      StringMatchBoot uniAcceptTryFireClassMatch =
          new StringMatchBoot(StringMatchBootType.EQUALS, "java.util.concurrent.CompletableFuture$UniAccept");
      // tryFire is hooked with the consumer interceptor, pairing with the constructor producer
      // rule above, so data captured at construction can be read back when the stage fires.
      StringMatchBoot tryFireMethodMatch =
          new StringMatchBoot(StringMatchBootType.EQUALS, "tryFire");
      MatchClassNameFilter tryFireFilter =
          new MatchClassNameFilter(uniAcceptTryFireClassMatch, tryFireMethodMatch);
      TransformationRule tryFireRule =
          new TransformationRule(tryFireFilter, GenericConsumerInterceptor.class,
              uniAcceptTryFireActivityContext);
      rules.add(tryFireRule);
    }
  }
}
