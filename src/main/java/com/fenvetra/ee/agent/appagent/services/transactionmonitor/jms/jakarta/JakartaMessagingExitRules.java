package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class contains the transformation rules for jms exit points.
 *
 */
@Singleton
public class JakartaMessagingExitRules implements IRules {

  private final RuleSet ruleSet;

  @Inject
  public JakartaMessagingExitRules() {
    // Rules are built once per instance and never changed afterward.
    ruleSet = createRuleSet();
  }

  @Override
  public RuleSet getRuleSet() {
    return ruleSet;
  }

  private RuleSet createRuleSet() {
    // A set, so adding an equal rule twice keeps a single copy.
    final Set<TransformationRule> rules = new HashSet<>();

    addRulesForSend(rules);
    addRulesForReceive(rules);
    return new RuleSet("Jakarta Messaging Exit Rules", rules);
  }

  /**
   * Add all rules needed for JMS Send API
   */
  private void addRulesForSend(Set<TransformationRule> rules) {
    // Rule 1: "send()" on "MessageProducer"
    MatchInterfaceFilter matchFilter1 = new MatchInterfaceFilter("jakarta.jms.MessageProducer",
        getSendMethodInfo());
    TransformationRule tr1 = new TransformationRule(matchFilter1,
        JakartaMessagingExitPointInterceptor.class);

    rules.add(tr1);

    // Rule 2: "send()" on "MessageProducer" for methods that take Destination as a param
    MatchInterfaceFilter matchFilter2 = new MatchInterfaceFilter("jakarta.jms.MessageProducer",
        getSendMethodsWithDestinationsInfo());
    TransformationRule tr2 = new TransformationRule(matchFilter2,
        JakartaMessagingExitPointWithDestinationInterceptor.class);

    rules.add(tr2);

    // Rule 3: "send()" on "MessageProducer" For async send APIs
    MatchInterfaceFilter matchFilter3 = new MatchInterfaceFilter("jakarta.jms.MessageProducer",
        getAsyncSendMethodInfo(getSendMethodInfo()));
    TransformationRule tr3 = new TransformationRule(matchFilter3,
        JakartaMessagingExitPointInterceptor.class);

    rules.add(tr3);

    // Rule 4: "send()" on "MessageProducer" For async send APIs
    MatchInterfaceFilter matchFilter4 = new MatchInterfaceFilter("jakarta.jms.MessageProducer",
        getAsyncSendMethodInfo(getSendMethodsWithDestinationsInfo()));
    TransformationRule tr4 = new TransformationRule(matchFilter4,
        JakartaMessagingExitPointWithDestinationInterceptor.class);

    rules.add(tr4);

    // Rule 1: "publish()" on "TopicPublisher"
    MatchInterfaceFilter topicIntfFilter = new MatchInterfaceFilter("jakarta.jms.TopicPublisher",
        getPublishMethodInfo());
    TransformationRule topicRule = new TransformationRule(topicIntfFilter,
        JakartaMessagingExitPointInterceptor.class);

    rules.add(topicRule);

    // Rule 2: "publish()" on "TopicPublisher"
    MatchInterfaceFilter topicIntfFilter2 = new MatchInterfaceFilter("jakarta.jms.TopicPublisher",
        getPublishMethodsWithDestinations());
    TransformationRule topicRule2 = new TransformationRule(topicIntfFilter2,
        JakartaMessagingExitPointWithDestinationInterceptor.class);

    rules.add(topicRule2);

    // Rule 3: "send()" on "QueueSender"
    MatchInterfaceFilter queueIntfFilter = new MatchInterfaceFilter("jakarta.jms.QueueSender",
        getSendMethodsWithQueues());
    TransformationRule queueRule = new TransformationRule(queueIntfFilter,
        JakartaMessagingExitPointWithDestinationInterceptor.class);

    rules.add(queueRule);

    // Rule 4: "send()" on "JMSProducer"
    MatchInterfaceFilter simpleJmsIntfFilter = new MatchInterfaceFilter("jakarta.jms.JMSProducer",
        getSimpleSendMethodInfo());
    TransformationRule simpleJmsRule = new TransformationRule(simpleJmsIntfFilter,
          JakartaMessagingExitPointWithDestinationInterceptor.class);

    rules.add(simpleJmsRule);
  }

  /**
   * Add all rules needed for JMS Receive API
   */
  private void addRulesForReceive(Set<TransformationRule> rules) {
    // Rule 1: "receive",
    MatchInterfaceFilter matchFilter1 = new MatchInterfaceFilter("jakarta.jms.MessageConsumer",
        new StringMatchBoot(StringMatchBootType.INLIST, "receive, receiveNoWait"));

    TransformationRule tr1 = new TransformationRule(matchFilter1,
        JakartaMessagingReceiveExitPointInterceptor.class);

    rules.add(tr1);
    // Rule 2: "receive" on "JMSConsumer"
    MatchInterfaceFilter rule2MatchFilter = new MatchInterfaceFilter("jakarta.jms.JMSConsumer",
        new StringMatchBoot(StringMatchBootType.INLIST, "receive, receiveNoWait"));

    TransformationRule tr2 = new TransformationRule(rule2MatchFilter,
        JakartaMessagingReceiveExitPointInterceptor.class);

    rules.add(tr2);
  }

  /**
   * Return a list containing the names of the methods to be intercepted on "MessageProducer" to
   * represent the "send" API
   *
   * @return method info
   */
  private List<MethodInfo> getSendMethodInfo() {

    // Method that matches below criterion will be intercepted
    //  1. Is named "send"
    //  2. Returns "void"
    //  3. No parameters OR the parameters are defined in this list

    List<MethodInfo> sendMethods = new ArrayList<>(2);

    // Parameter order must match the real signature exactly; send(Message) and send(Message, int,
    // int, long) are separate entries.
    MethodInfo sendOneArgMethod = new MethodInfo("send", "void");
    sendOneArgMethod.addParam("jakarta.jms.Message");
    sendMethods.add(sendOneArgMethod);

    MethodInfo sendFourArgMethod = new MethodInfo("send", "void");
    sendFourArgMethod.addParam("jakarta.jms.Message");
    sendFourArgMethod.addParam("int");
    sendFourArgMethod.addParam("int");
    sendFourArgMethod.addParam("long");
    sendMethods.add(sendFourArgMethod);

    return sendMethods;
  }

  /**
   * Return a list of methods with destination as a param on "MessageProducer" to represent the
   * "send" API
   *
   * @return method info
   */
  private List<MethodInfo> getSendMethodsWithDestinationsInfo() {

    // Method that matches below criterion will be intercepted
    //  1. Is named "send"
    //  2. Returns "void"
    //  3. No parameters OR the parameters are defined in this list

    List<MethodInfo> sendMethods = new ArrayList<>(2);

    // Destination comes first here; that order is what the with-destination interceptor relies on
    // for its argument indexes.
    MethodInfo sendFiveArgMethod = new MethodInfo("send", "void");
    sendFiveArgMethod.addParam("jakarta.jms.Destination");
    sendFiveArgMethod.addParam("jakarta.jms.Message");
    sendFiveArgMethod.addParam("int");
    sendFiveArgMethod.addParam("int");
    sendFiveArgMethod.addParam("long");
    sendMethods.add(sendFiveArgMethod);

    MethodInfo sendTwoArgMethod = new MethodInfo("send", "void");
    sendTwoArgMethod.addParam("jakarta.jms.Destination");
    sendTwoArgMethod.addParam("jakarta.jms.Message");
    sendMethods.add(sendTwoArgMethod);

    return sendMethods;
  }

  /**
   * Return the given send methods with a trailing CompletionListener param, to represent the
   * async "send" API
   *
   * @return method info
   */
  private List<MethodInfo> getAsyncSendMethodInfo(List<MethodInfo> sendList) {
    // Each element in List is a distinct method
    for(MethodInfo methodInfo : sendList) {
       // This changes the caller's MethodInfo objects, e.g. send(Message) becomes send(Message,
       // CompletionListener), so callers must pass a list nobody else holds.
       methodInfo.addParam("jakarta.jms.CompletionListener");
    }
    return sendList;
  }

  /**
   * Return a typed list containing the names of the methods to be intercepted on "QueueSender"
   * to represent the "send" API
   *
   * @return method info
   */
  private List<MethodInfo> getSendMethodsWithQueues() {

    // Method that matches below criterion will be intercepted
    //  1. Is named "send"
    //  2. Returns "void"
    //  3. No parameters OR the parameters are defined in this list

    List<MethodInfo> sendMethods = new ArrayList<>(2);

    MethodInfo sendFiveArgMethod = new MethodInfo("send", "void");
    sendFiveArgMethod.addParam("jakarta.jms.Queue");
    sendFiveArgMethod.addParam("jakarta.jms.Message");
    sendFiveArgMethod.addParam("int");
    sendFiveArgMethod.addParam("int");
    sendFiveArgMethod.addParam("long");
    sendMethods.add(sendFiveArgMethod);

    MethodInfo sendTwoArgMethod = new MethodInfo("send", "void");
    sendTwoArgMethod.addParam("jakarta.jms.Queue");
    sendTwoArgMethod.addParam("jakarta.jms.Message");
    sendMethods.add(sendTwoArgMethod);

    return sendMethods;
  }

  /**
   * Return a list containing the names of the methods to be intercepted on "TopicPublisher" to
   * represent the "publish" API
   *
   * @return method info
   */
  private List<MethodInfo> getPublishMethodInfo() {

    // Method that matches below criterion will be intercepted
    //  1. Is named "publish"
    //  2. Returns "void"
    //  3. No parameters OR the parameters are defined in this list

    List<MethodInfo> sendMethods = new ArrayList<>(2);

    MethodInfo pubOneArgMethod = new MethodInfo("publish", "void");
    pubOneArgMethod.addParam("jakarta.jms.Message");
    sendMethods.add(pubOneArgMethod);

    MethodInfo pubFourArgMethod = new MethodInfo("publish", "void");
    pubFourArgMethod.addParam("jakarta.jms.Message");
    pubFourArgMethod.addParam("int");
    pubFourArgMethod.addParam("int");
    pubFourArgMethod.addParam("long");
    sendMethods.add(pubFourArgMethod);

    return sendMethods;
  }

  /**
   * Return a list of methods with destination as a param on "TopicPublisher" to represent the
   * "publish" API
   *
   * @return method info
   */
  private List<MethodInfo> getPublishMethodsWithDestinations() {

    // Method that matches below criterion will be intercepted
    //  1. Is named "publish"
    //  2. Returns "void"
    //  3. No parameters OR the parameters are defined in this list

    List<MethodInfo> publishMethods = new ArrayList<>(2);

    MethodInfo sendFiveArgMethod = new MethodInfo("publish", "void");
    sendFiveArgMethod.addParam("jakarta.jms.Topic");
    sendFiveArgMethod.addParam("jakarta.jms.Message");
    sendFiveArgMethod.addParam("int");
    sendFiveArgMethod.addParam("int");
    sendFiveArgMethod.addParam("long");
    publishMethods.add(sendFiveArgMethod);

    MethodInfo sendTwoArgMethod = new MethodInfo("publish", "void");
    sendTwoArgMethod.addParam("jakarta.jms.Topic");
    sendTwoArgMethod.addParam("jakarta.jms.Message");
    publishMethods.add(sendTwoArgMethod);

    return publishMethods;
  }

  /**
   * Return a typed list containing the names of the methods to be intercepted on "JMSProducer"
   * to represent the "send" API
   *
   * @return method info
   */
  private List<MethodInfo> getSimpleSendMethodInfo() {

    // Method that matches below criterion will be intercepted
    //  1. Is named "send"
    //  2. Returns "jakarta.jms.JMSProducer"
    //  3. No parameters OR the parameters are defined in this list

    List<MethodInfo> sendMethods = new ArrayList<>(1);

    MethodInfo sendTwoParamMethod = new MethodInfo("send", "jakarta.jms.JMSProducer");
    sendTwoParamMethod.addParam("jakarta.jms.Destination");
    sendTwoParamMethod.addParam("jakarta.jms.Message");
    sendMethods.add(sendTwoParamMethod);

    return sendMethods;
  }

}
