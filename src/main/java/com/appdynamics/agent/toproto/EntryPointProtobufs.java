/*
 * Converts controller-side business-transaction match-point settings into protobuf
 * MatchPointConfig messages, one per entry-point kind. These settings are discovery naming,
 * exclude rules and custom match rules. Each public fillIn method pairs an EntryPointType with a
 * singleton converter and hands both to a shared routine. That routine first writes the type,
 * enabled flags, naming scheme and exclude rules, then appends one custom definition for each
 * enabled, named custom rule. The add...ToTransactionConfigBuilder methods only choose which
 * sub-builder of a TransactionConfig receives that result. Smaller helpers map HTTP methods,
 * key/value matches, property maps and entry-point type names.
 */
package com.appdynamics.agent.toproto;

import appdynamics.pb.Common;
import appdynamics.pb.Common.StringMatchCondition;
import appdynamics.pb.EPType.EntryPointType;
import appdynamics.pb.PHPAgentProtobufs.TransactionConfig;
import appdynamics.pb.TransactionMatchPointConfig.EntryPointMatchCondition;
import appdynamics.pb.TransactionMatchPointConfig.EntryPointMatchCondition.CLIMatchRule;
import appdynamics.pb.TransactionMatchPointConfig.EntryPointMatchCondition.DrupalMatchRule;
import appdynamics.pb.TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule;
import appdynamics.pb.TransactionMatchPointConfig.EntryPointMatchCondition.MVCMatchRule;
import appdynamics.pb.TransactionMatchPointConfig.EntryPointMatchCondition.RailsMatchRule;
import appdynamics.pb.TransactionMatchPointConfig.EntryPointMatchCondition.WebServiceMatchRule;
import appdynamics.pb.TransactionMatchPointConfig.EntryPointMatchCondition.WordpressMatchRule;
import appdynamics.pb.TransactionMatchPointConfig.HTTPMethod;
import appdynamics.pb.TransactionMatchPointConfig.KeyValueMatch;
import appdynamics.pb.TransactionMatchPointConfig.MatchPointConfig;
import appdynamics.pb.TransactionMatchPointConfig.MatchPointConfig.CustomMatch;
import appdynamics.pb.TransactionMatchPointConfig.MatchPointConfig.Discovery;
import appdynamics.pb.TransactionMatchPointConfig.NamingScheme;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.nodeJS.web.NodeJSWebMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.cli.PHPCLIScriptInvocationMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.drupal.PHPDrupalPageCallbackMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.mvc.PHPMVCActionMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.webservices.PHPWebServiceMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.wordpress.PHPWordpressPageTemplateMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ruby.rails.RubyRailsMatchRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and private nested converters. None of the converters has instance
 * fields, so a result depends only on the arguments and on the builders passed in.
 */
public class EntryPointProtobufs
{
    /**
     * Strategy that turns one rule into protobuf conditions. The first overload appends a full
     * custom definition to a match-point config. The second appends a bare exclude condition to a
     * discovery config.
     */
    private static interface IEntryPointMatchConditionConverter
    {
        void convert(MatchPointConfig.Builder matchPointRuleBuilder, CustomMatchPointDefinition customMatch);

        void convert(Discovery.Builder discovery, ExcludeRule excludeRule);
    }

    /**
     * Shared skeleton for every converter. Both convert overloads drop disabled rules and create
     * the target entry, and subclasses supply only the type-specific field mapping through
     * convertEntryPointMatchCondition. T is the rule class the subclass expects to receive.
     */
    private static abstract class AEntryPointMatchConditionConverter<T extends IMatchPointRule>
            implements IEntryPointMatchConditionConverter
    {

        @SuppressWarnings("unchecked")
        @Override
        public final void convert(MatchPointConfig.Builder matchPointConfig, CustomMatchPointDefinition customMatch)
        {

            // The cast is unchecked and erased, so nothing is verified here. A rule of the wrong
            // class only fails with a ClassCastException once the subclass method receives it, so
            // each converter must be given rules of its own kind.
            T matchPointRule = (T) customMatch.getMatchPointRule();

            // Returning before addCustomDefinitionsBuilder means a disabled rule leaves nothing in
            // the output, not even an empty custom-definition entry.
            if (!matchPointRule.isEnabled())
            {
                // This custom match point rule is disabled.
                return;
            }

            String btName = customMatch.getBusinessTransactionName();
            // This check also runs before any builder is created, so a definition without a
            // business-transaction name is dropped whole rather than sent half-filled.
            if (btName == null)
            {
                // Match Point Rule cannot match on a BT Name that doesn't exist.
                return;
            }

            // Appends a new entry to the repeated custom-definitions field. Each definition that
            // passes both checks grows the list by one, so converting the same definitions twice
            // into one builder lists them twice.
            CustomMatch.Builder customMatchBuilder = matchPointConfig.addCustomDefinitionsBuilder();

            customMatchBuilder.setId(customMatch.getId());
            customMatchBuilder.setBtName(btName);
            // The priority is read from the rule object, while the id and the name come from the
            // surrounding definition.
            customMatchBuilder.setPriority(matchPointRule.getPriority());
            // getConditionBuilder returns the nested builder in place, so the subclass writes
            // straight into this custom definition's condition without any copying or setting
            // back.
            EntryPointMatchCondition.Builder condition = customMatchBuilder.getConditionBuilder();
            convertEntryPointMatchCondition(condition, matchPointRule);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void convert(Discovery.Builder discovery, ExcludeRule excludeRule)
        {

            // Same unchecked cast as in the other overload, so exclude rules must also be of the
            // converter's rule type.
            T matchPointRule = (T) excludeRule.getMatchPointRule();
            if (!matchPointRule.isEnabled())
            {
                // This exclude rule is disabled.
                return;
            }

            // Unlike a custom definition, an exclude entry carries only the condition. It has no
            // id, name or priority, and a missing business-transaction name does not stop it.
            EntryPointMatchCondition.Builder excludeBuilder = discovery.addExcludesBuilder();
            convertEntryPointMatchCondition(excludeBuilder, matchPointRule);

        }

        /**
         * Subclass hook that fills the condition's type-specific sub-message. It is only reached
         * after the enabled check, and for custom definitions also after the name check.
         */
        abstract void convertEntryPointMatchCondition(EntryPointMatchCondition.Builder condition, T matchPointRule);

    }

    /**
     * Maps a servlet-style HTTP rule onto the condition's http sub-message. The PHP web, generic
     * web, Python web and Ruby web paths all use this one shared instance.
     */
    private static final class HttpMatchPointMatchConditionConverter extends
            AEntryPointMatchConditionConverter<ServletMatchRule>
    {

        /**
         * The constructor is private so that INSTANCE is the only object. The class holds no
         * fields, so sharing it between calls carries no state from one conversion to the next.
         */
        private HttpMatchPointMatchConditionConverter()
        {
        }

        static HttpMatchPointMatchConditionConverter INSTANCE = new HttpMatchPointMatchConditionConverter();

        @Override
        void convertEntryPointMatchCondition(EntryPointMatchCondition.Builder condition,
                ServletMatchRule matchPointRule)
        {
            // Calling getHttpBuilder marks the http sub-message as present on the condition even
            // when none of the optional parts below ends up set. A rule with no method, URI,
            // parameters, headers, host, port, cookies or properties still produces an empty HTTP
            // rule.
            HTTPMatchRule.Builder rule = condition.getHttpBuilder();

            // Set HTTP Method
            HTTPMethod method = convertHTTPMethod(matchPointRule.getHttpMethod());
            // convertHTTPMethod returns null both for a missing method and for any method other
            // than GET, POST, PUT or DELETE. In either case the method field stays unset.
            if (method != null)
            {
                rule.setMethod(method);
            }

            // Store URI
            StringMatchCondition.Builder uriStringMatchCondition = StringMatchProtobufs
                    .constructPStringMatchCondition(matchPointRule.getUri());
            // The URI is set only when the helper returns a non-null builder, so the null test
            // here is on the result, not on the rule's URI.
            if (uriStringMatchCondition != null)
            {
                rule.setUri(uriStringMatchCondition);
            }

            // Store parameters
            HTTPParameterMatchData[] parameters = matchPointRule.getParameters();
            // Null and empty arrays are both skipped. Inside the helper each entry is filtered
            // again, so null elements within a non-empty array are tolerated.
            if (parameters != null && parameters.length > 0)
            {
                convertAndAddHTTPParameterMatchData(rule, parameters);
            }

            // Store all headers.
            HTTPParameterMatchData[] headers = matchPointRule.getHeaders();
            // Headers follow the same pattern as parameters but land in the separate headers field
            // of the rule.
            if (headers != null && headers.length > 0)
            {

                convertAndAddHeaderMatchData(rule, headers);
            }

            // Handle the virtual host
            StringMatch hostStringMatch = matchPointRule.getHost();
            // Host and port are tested on the input StringMatch rather than on the helper's
            // result, which differs from the URI handling above.
            if (hostStringMatch != null)
            {
                StringMatchCondition.Builder hostStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(hostStringMatch);
                rule.setHost(hostStringMatchCondition);
            }

            // Store port
            StringMatch portStringMatch = matchPointRule.getPort();
            if (portStringMatch != null)
            {
                StringMatchCondition.Builder portStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(portStringMatch);
                rule.setPort(portStringMatchCondition);
            }

            // Store cookies
            CookieMatchData[] cookies = matchPointRule.getCookies();
            // Cookies go through their own helper with the same existence-or-value rules as
            // headers and parameters.
            if (cookies != null && cookies.length > 0)
            {
                convertAndCookieMatchData(rule, cookies);
            }

            // Each rule property becomes one entry in the repeated properties field, in the order
            // the rule returns them. A null property list adds nothing.
            if (matchPointRule.getRuleProperties() != null)
            {
                for (NameValuePair propertyNVPair : matchPointRule.getRuleProperties())
                {
                    Common.NameValuePair.Builder nvPair = rule.addPropertiesBuilder();
                    CommonProtobufs.convertNameValuePair(nvPair, propertyNVPair);
                }
            }
        }

    }

    /**
     * Applies the same field-by-field HTTP mapping as HttpMatchPointMatchConditionConverter but is
     * typed for NodeJSWebMatchRule. A change to one mapping has to be repeated in the other to
     * keep both entry points producing the same shape.
     */
    private static final class NodeJSMatchPointMatchConditionConverter extends
            AEntryPointMatchConditionConverter<NodeJSWebMatchRule>
    {

        private NodeJSMatchPointMatchConditionConverter()
        {
        }

        static NodeJSMatchPointMatchConditionConverter INSTANCE = new NodeJSMatchPointMatchConditionConverter();

        @Override
        void convertEntryPointMatchCondition(EntryPointMatchCondition.Builder condition,
                NodeJSWebMatchRule matchPointRule)
        {
            // Writes into the same http sub-message as the servlet converter, so Node.js rules
            // reach the consumer in an identical structure.
            HTTPMatchRule.Builder rule = condition.getHttpBuilder();

            // Set HTTP Method
            HTTPMethod method = convertHTTPMethod(matchPointRule.getHttpMethod());
            if (method != null)
            {
                rule.setMethod(method);
            }

            // Store URI
            StringMatchCondition.Builder uriStringMatchCondition = StringMatchProtobufs
                    .constructPStringMatchCondition(matchPointRule.getUri());
            if (uriStringMatchCondition != null)
            {
                rule.setUri(uriStringMatchCondition);
            }

            // Store parameters
            HTTPParameterMatchData[] parameters = matchPointRule.getParameters();
            // Same null-and-empty guard as the servlet converter. The helper also tolerates null
            // elements inside the array.
            if (parameters != null && parameters.length > 0)
            {
                convertAndAddHTTPParameterMatchData(rule, parameters);
            }

            // Store all headers.
            HTTPParameterMatchData[] headers = matchPointRule.getHeaders();
            if (headers != null && headers.length > 0)
            {

                convertAndAddHeaderMatchData(rule, headers);
            }

            // Handle the virtual host
            StringMatch hostStringMatch = matchPointRule.getHost();
            if (hostStringMatch != null)
            {
                StringMatchCondition.Builder hostStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(hostStringMatch);
                rule.setHost(hostStringMatchCondition);
            }

            // Store port
            StringMatch portStringMatch = matchPointRule.getPort();
            if (portStringMatch != null)
            {
                StringMatchCondition.Builder portStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(portStringMatch);
                rule.setPort(portStringMatchCondition);
            }

            // Store cookies
            CookieMatchData[] cookies = matchPointRule.getCookies();
            if (cookies != null && cookies.length > 0)
            {
                convertAndCookieMatchData(rule, cookies);
            }

            // The properties builder is passed inline here. The effect is the same as the servlet
            // converter's two-step loop: one entry per property, in the order the rule returns
            // them.
            if (matchPointRule.getRuleProperties() != null)
            {
                for (NameValuePair propertyNVPair : matchPointRule.getRuleProperties())
                {
                    CommonProtobufs.convertNameValuePair(rule.addPropertiesBuilder(), propertyNVPair);
                }
            }
        }
    }

    /**
     * Maps a PHP MVC action rule onto the mvc sub-message. Each of its three parts is optional and
     * is set only when the rule supplies it.
     */
    private static final class MVCMatchPointMatchConditionConverter extends
            AEntryPointMatchConditionConverter<PHPMVCActionMatchRule>
    {

        private MVCMatchPointMatchConditionConverter()
        {
        }

        static MVCMatchPointMatchConditionConverter INSTANCE = new MVCMatchPointMatchConditionConverter();

        @Override
        void convertEntryPointMatchCondition(EntryPointMatchCondition.Builder condition,
                PHPMVCActionMatchRule matchPointRule)
        {
            // As with the HTTP converters, obtaining the mvc builder makes the sub-message present
            // even if all three parts below are null.
            MVCMatchRule.Builder rule = condition.getMvcBuilder();

            // controller
            StringMatch actionClass = matchPointRule.getActionClassName();
            if (actionClass != null)
            {
                StringMatchCondition.Builder actionClassStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(actionClass);
                rule.setController(actionClassStringMatchCondition);
            }

            // action
            StringMatch actionName = matchPointRule.getActionName();
            if (actionName != null)
            {
                StringMatchCondition.Builder actionNameStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(actionName);
                rule.setAction(actionNameStringMatchCondition);
            }

            // module
            StringMatch methodName = matchPointRule.getMethodName();
            if (methodName != null)
            {
                StringMatchCondition.Builder methodNameStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(methodName);
                rule.setModule(methodNameStringMatchCondition);
            }
        }
    }

    /**
     * Maps a Ruby on Rails rule onto the rails sub-message using only its controller and action.
     */
    private static final class RailsMatchPointMatchConditionConverter extends
            AEntryPointMatchConditionConverter<RubyRailsMatchRule>
    {

        private RailsMatchPointMatchConditionConverter()
        {
        }

        static RailsMatchPointMatchConditionConverter INSTANCE = new RailsMatchPointMatchConditionConverter();

        @Override
        void convertEntryPointMatchCondition(EntryPointMatchCondition.Builder condition,
                RubyRailsMatchRule matchPointRule)
        {
            // A rule with neither a controller nor an action still yields an empty rails
            // sub-message, because getRailsBuilder marks it present.
            RailsMatchRule.Builder rule = condition.getRailsBuilder();

            // controller
            StringMatch controllerName = matchPointRule.getControllerName();
            if (controllerName != null)
            {
                StringMatchCondition.Builder controllerStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(controllerName);
                rule.setController(controllerStringMatchCondition);
            }

            // action
            StringMatch actionName = matchPointRule.getActionName();
            if (actionName != null)
            {
                StringMatchCondition.Builder actionNameStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(actionName);
                rule.setAction(actionNameStringMatchCondition);
            }
        }
    }

    /**
     * Maps a PHP command-line rule. Only the script name is carried over.
     */
    private static final class CLIMatchPointMatchConditionConverter extends
            AEntryPointMatchConditionConverter<PHPCLIScriptInvocationMatchRule>
    {

        private CLIMatchPointMatchConditionConverter()
        {
        }

        static CLIMatchPointMatchConditionConverter INSTANCE = new CLIMatchPointMatchConditionConverter();

        @Override
        void convertEntryPointMatchCondition(EntryPointMatchCondition.Builder condition,
                PHPCLIScriptInvocationMatchRule matchPointRule)
        {
            // A rule without a script name still produces an empty cli sub-message, which places
            // no constraint on the script.
            CLIMatchRule.Builder rule = condition.getCliBuilder();

            // scriptname
            StringMatch scriptName = matchPointRule.getScriptName();
            if (scriptName != null)
            {
                StringMatchCondition.Builder scriptNameStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(scriptName);
                rule.setScriptName(scriptNameStringMatchCondition);
            }
        }
    }

    /**
     * Maps a PHP web-service rule onto the webservice sub-message.
     */
    private static final class WebServiceMatchPointMatchConditionConverter extends
            AEntryPointMatchConditionConverter<PHPWebServiceMatchRule>
    {
        private WebServiceMatchPointMatchConditionConverter()
        {
        }

        static WebServiceMatchPointMatchConditionConverter INSTANCE = new WebServiceMatchPointMatchConditionConverter();

        @Override
        void convertEntryPointMatchCondition(EntryPointMatchCondition.Builder condition,
                PHPWebServiceMatchRule matchPointRule)
        {
            // The service name and the operation name are mapped independently, so a condition may
            // constrain either one, both or neither.
            WebServiceMatchRule.Builder rule = condition.getWebserviceBuilder();

            // servicename
            StringMatch serviceName = matchPointRule.getWebServiceName();
            if (serviceName != null)
            {
                StringMatchCondition.Builder serviceNameCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(serviceName);
                rule.setServiceName(serviceNameCondition);
            }

            // operationname
            StringMatch operationName = matchPointRule.getOperationName();
            if (operationName != null)
            {
                StringMatchCondition.Builder operationNameCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(operationName);
                rule.setOperationName(operationNameCondition);
            }
        }

    }

    /**
     * Maps a PHP Drupal rule whose only condition is the page callback name.
     */
    private static final class DrupalMatchPointMatchConditionConverter extends
            AEntryPointMatchConditionConverter<PHPDrupalPageCallbackMatchRule>
    {

        private DrupalMatchPointMatchConditionConverter()
        {
        }

        static DrupalMatchPointMatchConditionConverter INSTANCE = new DrupalMatchPointMatchConditionConverter();

        @Override
        void convertEntryPointMatchCondition(EntryPointMatchCondition.Builder condition,
                PHPDrupalPageCallbackMatchRule matchPointRule)
        {
            // With no page callback name, the drupal sub-message is present but empty.
            DrupalMatchRule.Builder rule = condition.getDrupalBuilder();

            // page callback name
            StringMatch pageCallback = matchPointRule.getPageCallbackName();
            if (pageCallback != null)
            {
                StringMatchCondition.Builder pageCallbackStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(pageCallback);
                rule.setPageCallbackName(pageCallbackStringMatchCondition);
            }
        }
    }

    /**
     * Maps a PHP WordPress rule whose only condition is the page template name.
     */
    private static final class WordpressMatchPointMatchConditionConverter extends
            AEntryPointMatchConditionConverter<PHPWordpressPageTemplateMatchRule>
    {

        private WordpressMatchPointMatchConditionConverter()
        {
        }

        static WordpressMatchPointMatchConditionConverter INSTANCE = new WordpressMatchPointMatchConditionConverter();

        @Override
        void convertEntryPointMatchCondition(EntryPointMatchCondition.Builder condition,
                PHPWordpressPageTemplateMatchRule matchPointRule)
        {
            // With no page template name, the wordpress sub-message is present but empty.
            WordpressMatchRule.Builder rule = condition.getWordpressBuilder();

            // pagetemplatename
            StringMatch pageTemplateName = matchPointRule.getPageTemplateName();
            if (pageTemplateName != null)
            {
                StringMatchCondition.Builder pageTemplateNameStringMatchCondition = StringMatchProtobufs
                        .constructPStringMatchCondition(pageTemplateName);
                rule.setPageTemplateName(pageTemplateNameStringMatchCondition);
            }
        }
    }

    /**
     * Fills a caller-supplied MatchPointConfig builder as PHP_WEB, using the servlet HTTP
     * converter for both exclude rules and custom definitions.
     */
    public static void fillInPHPWebTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.PHP_WEB,
                origTxConfig, HttpMatchPointMatchConditionConverter.INSTANCE);
    }

    /**
     * Targets the TransactionConfig's http sub-builder and fills it as PHP web. Getting that
     * builder marks the sub-message present even if the config ends up disabled.
     */
    public static void addNormalTransactionMatchPointConfigToTransactionConfigBuilder(
            TransactionConfig.Builder txConfigBuilder, TransactionMatchPointConfig origTxConfig)
    {
        MatchPointConfig.Builder matchPointConfig = txConfigBuilder.getHttpBuilder();
        fillInPHPWebTxMatchPointConfig(matchPointConfig, origTxConfig);
    }

    /**
     * Fills a caller-supplied builder as NODEJS_WEB with the Node.js converter, so the rules in
     * origTxConfig must be NodeJSWebMatchRule instances.
     */
    public static void fillInNodeJSWebTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.NODEJS_WEB,
                origTxConfig, NodeJSMatchPointMatchConditionConverter.INSTANCE);
    }

    /**
     * Despite its general name, this fills the nodejsWeb sub-builder with NODEJS_WEB and the
     * Node.js converter.
     */
    public static void addWebTransactionMatchPointConfigToTransactionConfigBuilder(
            TransactionConfig.Builder txConfigBuilder, TransactionMatchPointConfig origTxConfig)
    {
        MatchPointConfig.Builder matchPointConfig = txConfigBuilder.getNodejsWebBuilder();
        fillInNodeJSWebTxMatchPointConfig(matchPointConfig, origTxConfig);
    }

    public static void fillInNativeTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        // Uses the generic WEB type with the servlet converter. fillInNativeWebTxMatchPointConfig
        // below performs exactly the same steps.
        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.WEB,
                origTxConfig, HttpMatchPointMatchConditionConverter.INSTANCE);
    }

    public static void addNativeTransactionMatchPointConfigToTransactionConfigBuilder(
            TransactionConfig.Builder txConfigBuilder, TransactionMatchPointConfig origTxConfig)
    {
        // This method and addNativeWebTransactionMatchPointConfigToTransactionConfigBuilder both
        // write into the web sub-builder. Calling both on one TransactionConfig builder therefore
        // appends every custom definition, exclude rule and naming property twice.
        MatchPointConfig.Builder matchPointConfig = txConfigBuilder.getWebBuilder();
        fillInNativeTxMatchPointConfig(matchPointConfig, origTxConfig);
    }

    public static void fillInNativeWebTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.WEB,
                origTxConfig, HttpMatchPointMatchConditionConverter.INSTANCE);
    }

    public static void addNativeWebTransactionMatchPointConfigToTransactionConfigBuilder(
            TransactionConfig.Builder txConfigBuilder, TransactionMatchPointConfig origTxConfig)
    {
        // Same target and content as
        // addNativeTransactionMatchPointConfigToTransactionConfigBuilder: the web sub-builder with
        // type WEB.
        MatchPointConfig.Builder matchPointConfig = txConfigBuilder.getWebBuilder();
        fillInNativeWebTxMatchPointConfig(matchPointConfig, origTxConfig);
    }

    public static void fillInPythonWebTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        // Python web rules reuse the servlet converter, so they must be ServletMatchRule
        // instances.
        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.PYTHON_WEB,
                origTxConfig, HttpMatchPointMatchConditionConverter.INSTANCE);
    }

    public static void fillInRubyWebTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        // Ruby web rules also reuse the servlet converter. No TransactionConfig variant exists for
        // this type, so callers pass their own builder.
        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.RUBY_WEB,
                origTxConfig, HttpMatchPointMatchConditionConverter.INSTANCE);
    }

    public static void fillInRubyRailsTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        // Rails settings use the Rails converter, so their rules must be RubyRailsMatchRule
        // instances. Like Ruby web, only a builder-taking variant exists.
        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.RUBY_RAILS,
                origTxConfig, RailsMatchPointMatchConditionConverter.INSTANCE);
    }

    public static void addPythonWebTxMatchPointCfgToTxCfgBuilder(TransactionConfig.Builder txConfigBuilder,
            TransactionMatchPointConfig origTxConfig)
    {
        // Targets the pythonWeb sub-builder of the TransactionConfig.
        MatchPointConfig.Builder matchPointConfig = txConfigBuilder.getPythonWebBuilder();
        fillInPythonWebTxMatchPointConfig(matchPointConfig, origTxConfig);
    }

    /**
     * Maps the controller DTO enum onto the protobuf enum of the same name. Null input and every
     * value not listed return null, which both HTTP converters treat as leaving the method unset.
     */
    private static HTTPMethod convertHTTPMethod(com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.HTTPMethod method)
    {
        if (method == null)
        {
            return null;
        }

        switch (method)
        {
        case GET:
            return HTTPMethod.GET;
        case POST:
            return HTTPMethod.POST;
        case PUT:
            return HTTPMethod.PUT;
        case DELETE:
            return HTTPMethod.DELETE;
        // Any DTO value outside these four lands here, so supporting a new method needs a case
        // both here and in the protobuf enum.
        default:
            return null;
        }
    }

    public static void fillInPHPMVCTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.PHP_MVC,
                origTxConfig, MVCMatchPointMatchConditionConverter.INSTANCE);
    }

    /**
     * Like the other add methods, this only chooses the sub-builder, mvc here, and delegates. The
     * entry-point type and converter come from the matching fillIn method.
     */
    public static void addMVCTransactionMatchPointConfigToTransactionConfigBuilder(
            TransactionConfig.Builder txConfigBuilder, TransactionMatchPointConfig origTxConfig)
    {
        MatchPointConfig.Builder matchPointConfig = txConfigBuilder.getMvcBuilder();
        fillInPHPMVCTxMatchPointConfig(matchPointConfig, origTxConfig);
    }

    public static void fillInPHPDrupalTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.PHP_DRUPAL,
                origTxConfig, DrupalMatchPointMatchConditionConverter.INSTANCE);
    }

    public static void addDrupalTransactionMatchPointConfigToTransactionConfigBuilder(
            TransactionConfig.Builder txConfigBuilder, TransactionMatchPointConfig origTxConfig)
    {
        // Targets the drupal sub-builder; the rules must be PHPDrupalPageCallbackMatchRule
        // instances.
        MatchPointConfig.Builder matchPointConfig = txConfigBuilder.getDrupalBuilder();
        fillInPHPDrupalTxMatchPointConfig(matchPointConfig, origTxConfig);
    }

    public static void fillInPHPWordpressTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.PHP_WORDPRESS,
                origTxConfig, WordpressMatchPointMatchConditionConverter.INSTANCE);
    }

    public static void addWordpressTransactionMatchPointConfigToTransactionConfigBuilder(
            TransactionConfig.Builder txConfigBuilder, TransactionMatchPointConfig origTxConfig)
    {
        // Targets the wordpress sub-builder; the rules must be PHPWordpressPageTemplateMatchRule
        // instances.
        MatchPointConfig.Builder matchPointConfig = txConfigBuilder.getWordpressBuilder();
        fillInPHPWordpressTxMatchPointConfig(matchPointConfig, origTxConfig);
    }

    public static void fillInPHPCLITxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.PHP_CLI,
                origTxConfig, CLIMatchPointMatchConditionConverter.INSTANCE);
    }

    public static void addCLITransactionMatchPointConfigToTransactionConfigBuilder(
            TransactionConfig.Builder txConfigBuilder, TransactionMatchPointConfig origTxConfig)
    {
        // Targets the cli sub-builder; the rules must be PHPCLIScriptInvocationMatchRule
        // instances.
        MatchPointConfig.Builder matchPointConfig = txConfigBuilder.getCliBuilder();
        fillInPHPCLITxMatchPointConfig(matchPointConfig, origTxConfig);
    }

    public static void fillInPHPWebServiceTxMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            TransactionMatchPointConfig origTxConfig)
    {

        addTransactionMatchPointConfigToTransactionConfigBuilder(matchPointConfig, EntryPointType.PHP_WEB_SERVICE,
                origTxConfig, WebServiceMatchPointMatchConditionConverter.INSTANCE);
    }

    public static void addWebServiceTransactionMatchPointConfigToTransactionConfigBuilder(
            TransactionConfig.Builder txConfigBuilder, TransactionMatchPointConfig origTxConfig)
    {
        // Targets the webservice sub-builder; the rules must be PHPWebServiceMatchRule instances.
        MatchPointConfig.Builder matchPointConfig = txConfigBuilder.getWebserviceBuilder();
        fillInPHPWebServiceTxMatchPointConfig(matchPointConfig, origTxConfig);
    }

    /**
     * Writes the parts of a match-point config that do not depend on custom definitions: the
     * entry-point type, the enabled flags, the naming scheme and the converted exclude rules.
     */
    private static void constructMatchPointConfig(MatchPointConfig.Builder matchPointConfig,
            EntryPointType entryPointType, TransactionMatchPointConfig origTxConfig,
            IEntryPointMatchConditionConverter conditionConverter)
    {

        // The type is set before the null check, so even a config with no discovery settings
        // reports which entry point it belongs to.
        matchPointConfig.setEntryPointType(entryPointType);

        MatchPointDiscoveryConfig discoveryConfig = origTxConfig.getDiscoveryConfig();

        // Without discovery settings, the match point is marked disabled and no discovery
        // sub-message is created. The caller still goes on to append custom definitions
        // afterwards, so those can appear inside a disabled config.
        if (discoveryConfig == null)
        {
            matchPointConfig.setEnabled(false);
            return;
        }

        // Add the Naming Scheme
        DiscoveryNamingConfig namingConfig = discoveryConfig.getNamingConfig();
        // Getting the discovery builder makes the discovery sub-message present from here on, so
        // every non-null discovery config produces one.
        Discovery.Builder discovery = matchPointConfig.getDiscoveryConfigBuilder();
        NamingScheme.Builder namingScheme = discovery.getNamingSchemeBuilder();
        namingScheme.setType(namingConfig.getNamingSchemeType());
        // Each naming property becomes one entry on the naming scheme, in the order the naming
        // config returns them.
        for (NameValuePair origNVPair : namingConfig.getProperties())
        {
            CommonProtobufs.convertNameValuePair(namingScheme.addPropertiesBuilder(), origNVPair);
        }

        // Add default config
        discovery.setEnabled(discoveryConfig.isEnabled());
        matchPointConfig.setEnabled(origTxConfig.isEnabled());

        // Add exclude rules to discoveryConfig.
        ExcludeRule[] excludes = discoveryConfig.getExcludes();
        // A null exclude array adds nothing. Each entry goes through the converter, which itself
        // skips disabled rules, so three excludes with one disabled add two conditions.
        if (excludes != null)
        {
            for (ExcludeRule exclude : excludes)
            {
                conditionConverter.convert(discovery, exclude);
            }
        }
    }

    /**
     * Shared body of every fillIn method. The base config is written first, and custom definitions
     * are appended afterwards whether or not the base step marked the config disabled.
     */
    private static void addTransactionMatchPointConfigToTransactionConfigBuilder(
            MatchPointConfig.Builder matchPointConfig, EntryPointType entryPointType,
            TransactionMatchPointConfig origTxConfig, IEntryPointMatchConditionConverter customMatchPointRuleConverter)
    {

        constructMatchPointConfig(matchPointConfig, entryPointType, origTxConfig, customMatchPointRuleConverter);

        // Add any custom match point definitions
        ArrayList<CustomMatchPointDefinition> customDefinitions = origTxConfig.getCustomMatchPointDefinitionsAsArrayList();
        // A null list is skipped. The converter filters each definition: for example, three
        // definitions where one is disabled and one lacks a business-transaction name add a single
        // custom entry.
        if (customDefinitions != null)
        {
            for (CustomMatchPointDefinition customMatchPointDefinition : customDefinitions)
            {
                customMatchPointRuleConverter.convert(matchPointConfig, customMatchPointDefinition);
            }
        }
    }

    /**
     * Construct and return a Name Value Pair List based on the passed in properties as a map.
     */
    public static List<Common.NameValuePair> constructPProps(Map<String, String> ruleProperties)
    {
        // A fresh mutable list is returned even for null input, so callers never receive null and
        // may add to the result.
        List<Common.NameValuePair> nameValuePairList = new ArrayList<Common.NameValuePair>();

        if (ruleProperties == null)
        {
            return nameValuePairList;
        }

        // Prepare properties
        for (Map.Entry<String, String> entry : ruleProperties.entrySet())
        {
            Common.NameValuePair.Builder nvp = Common.NameValuePair.newBuilder();
            nvp.setName(entry.getKey());
            nvp.setValue(entry.getValue());
            // Each builder is built at once, so the list holds finished messages rather than
            // builders that could still change.
            nameValuePairList.add(nvp.build());
        }

        return nameValuePairList;
    }

    /**
     * Converts and adds cookie match data to a Request rule.
     */
    private static void convertAndAddCookieMatchData(HTTPMatchRule.Builder rule, CookieMatchData cookieMatchData)
    {
        // Adds at most one cookie entry. A cookie named sid with CHECK_FOR_EXISTENCE yields an
        // entry holding only the key. With another match type and a value, it yields a
        // COMPARE_VALUE entry with both key and value. With another match type and no value,
        // nothing is added.
        if (cookieMatchData == null)
        {
            return;
        }

        StringMatch key = cookieMatchData.getName();
        // A cookie match without a name is dropped silently, whatever its match type.
        if (key == null)
        {
            return;
        }

        // An existence check needs only the key, so this branch returns before the value is read,
        // and a missing value does not matter here.
        if (cookieMatchData.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE)
        {
            KeyValueMatch.Builder keyValueMatch = rule.addCookiesBuilder();
            keyValueMatch.setType(KeyValueMatch.Type.CHECK_FOR_EXISTENCE);
            keyValueMatch.setKey(StringMatchProtobufs.constructPStringMatchCondition(key));
            return;
        }

        // Every other match type requires a value. Without one, the entry is dropped instead of
        // becoming a key-only match.
        StringMatch value = cookieMatchData.getValue();
        if (value == null)
        {
            return;
        }

        KeyValueMatch.Builder keyValueMatch = rule.addCookiesBuilder();
        keyValueMatch.setType(KeyValueMatch.Type.COMPARE_VALUE);
        keyValueMatch.setKey(StringMatchProtobufs.constructPStringMatchCondition(key));
        keyValueMatch.setValue(StringMatchProtobufs.constructPStringMatchCondition(value));

    }

    /**
     * Converts and adds cookie match data to a Request rule.
     */
    private static void convertAndCookieMatchData(HTTPMatchRule.Builder rule, CookieMatchData[] cookieMatchDatas)
    {
        // The array itself must be non-null, and both HTTP converters check that before calling.
        // Null elements are handled by the single-entry overload.
        for (int i = 0; i < cookieMatchDatas.length; i++)
        {
            convertAndAddCookieMatchData(rule, cookieMatchDatas[i]);
        }
    }

    /**
     * @param rule The rule builder we are adding the header to.
     * @param headerMatchData The given match data.
     */
    private static void convertAndAddHeaderMatchData(HTTPMatchRule.Builder rule,
            HTTPParameterMatchData headerMatchData)
    {

        // Same filtering as for cookies, but accepted entries go to the repeated headers field.
        if (headerMatchData == null)
        {
            return;
        }

        StringMatch key = headerMatchData.getName();
        if (key == null)
        {
            return;
        }

        // Existence checks for a header store only the key condition.
        if (headerMatchData.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE)
        {
            KeyValueMatch.Builder keyValueMatch = rule.addHeadersBuilder();
            keyValueMatch.setType(KeyValueMatch.Type.CHECK_FOR_EXISTENCE);
            keyValueMatch.setKey(StringMatchProtobufs.constructPStringMatchCondition(key));
            return;
        }

        // For any other match type, a header without a value is dropped silently.
        StringMatch value = headerMatchData.getValue();
        if (value == null)
        {
            return;
        }

        KeyValueMatch.Builder keyValueMatch = rule.addHeadersBuilder();
        keyValueMatch.setType(KeyValueMatch.Type.COMPARE_VALUE);
        keyValueMatch.setKey(StringMatchProtobufs.constructPStringMatchCondition(key));
        keyValueMatch.setValue(StringMatchProtobufs.constructPStringMatchCondition(value));
    }

    /**
     * @param rule The rule builder we are adding the headers to.
     * @param headerMatchDatas The given match data.
     */
    private static void convertAndAddHeaderMatchData(HTTPMatchRule.Builder rule,
            HTTPParameterMatchData[] headerMatchDatas)
    {

        // A null array would throw here, so callers check it first. Null elements are skipped by
        // the single-entry overload.
        for (HTTPParameterMatchData headerMatchData : headerMatchDatas)
        {
            convertAndAddHeaderMatchData(rule, headerMatchData);
        }

    }

    /**
     * @param rule The rule builder we are adding the HTTP parameter to.
     * @param httpParameterMatchData The given match data.
     */
    private static void convertAndAddHTTPParameterMatchData(HTTPMatchRule.Builder rule,
            HTTPParameterMatchData httpParameterMatchData)
    {

        // Same filtering again, with entries going to the params field. For example, a named
        // parameter with a non-existence match type and a null value adds nothing.
        if (httpParameterMatchData == null)
        {
            return;
        }

        StringMatch key = httpParameterMatchData.getName();
        if (key == null)
        {
            return;
        }

        // Existence checks for a parameter store only the key condition and return early.
        if (httpParameterMatchData.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE)
        {
            KeyValueMatch.Builder keyValueMatch = rule.addParamsBuilder();
            keyValueMatch.setType(KeyValueMatch.Type.CHECK_FOR_EXISTENCE);
            keyValueMatch.setKey(StringMatchProtobufs.constructPStringMatchCondition(key));
            return;
        }

        // For any other match type, a parameter without a value is dropped silently.
        StringMatch value = httpParameterMatchData.getValue();
        if (value == null)
        {
            return;
        }

        KeyValueMatch.Builder keyValueMatch = rule.addParamsBuilder();
        keyValueMatch.setType(KeyValueMatch.Type.COMPARE_VALUE);
        keyValueMatch.setKey(StringMatchProtobufs.constructPStringMatchCondition(key));
        keyValueMatch.setValue(StringMatchProtobufs.constructPStringMatchCondition(value));
    }

    /**
     * @param rule The rule builder we are adding the HTTP parameters to.
     * @param httpParameterMatchDatas The given match data.
     */
    private static void convertAndAddHTTPParameterMatchData(HTTPMatchRule.Builder rule,
            HTTPParameterMatchData[] httpParameterMatchDatas)
    {

        // The caller must pass a non-null array; null elements are filtered inside the
        // single-entry overload.
        for (HTTPParameterMatchData httpParameterMatchData : httpParameterMatchDatas)
        {
            convertAndAddHTTPParameterMatchData(rule, httpParameterMatchData);
        }

    }

    /**
     * Exact, case-sensitive mapping from a type name to the protobuf enum. PHP_WEB gives PHP_WEB,
     * while php_web, a padded name, null or any unlisted name returns null. The eleven names are
     * the same entry-point types the fillIn methods use.
     */
    public static EntryPointType getPTransactionEntryType(String entryPointType)
    {
        if (entryPointType != null)
        {
            if (entryPointType.equals("PHP_WEB"))
            {
                return EntryPointType.PHP_WEB;

            }
            else if (entryPointType.equals("PHP_MVC"))
            {
                return EntryPointType.PHP_MVC;

            }
            else if (entryPointType.equals("PHP_DRUPAL"))
            {
                return EntryPointType.PHP_DRUPAL;

            }
            else if (entryPointType.equals("PHP_WORDPRESS"))
            {
                return EntryPointType.PHP_WORDPRESS;

            }
            else if (entryPointType.equals("PHP_CLI"))
            {
                return EntryPointType.PHP_CLI;

            }
            else if (entryPointType.equals("PHP_WEB_SERVICE"))
            {
                return EntryPointType.PHP_WEB_SERVICE;

            }
            else if (entryPointType.equals("NODEJS_WEB"))
            {
                return EntryPointType.NODEJS_WEB;

            }

            else if (entryPointType.equals("WEB"))
            {
                return EntryPointType.WEB;
            }

            else if (entryPointType.equals("PYTHON_WEB"))
            {
                return EntryPointType.PYTHON_WEB;

            }

            else if (entryPointType.equals("RUBY_WEB"))
            {
                return EntryPointType.RUBY_WEB;

            }

            else if (entryPointType.equals("RUBY_RAILS"))
            {
                return EntryPointType.RUBY_RAILS;
            }
        }
        // Reached both for null input and for unknown names, so callers must handle a null result.
        return null;

    }

}
