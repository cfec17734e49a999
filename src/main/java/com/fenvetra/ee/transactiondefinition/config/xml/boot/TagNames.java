package com.fenvetra.ee.transactiondefinition.config.xml.boot;

/**
 * Tag and attribute names of the transaction (entry point) configuration XML that the agent
 * receives from the controller and keeps in transactions.xml.
 */
public interface TagNames {

    String TRANSACTION_DEFINITION = "transaction-definition";
    String CUSTOM_MATCH_POINT_DEFINITION = "custom-match-point-definition";
    String EXCLUDE_RULE = "exclude-rule";
    String ENTRY_POINT_TYPE = "entry-point-type";
    String BUSINESS_TRANSACTION_NAME = "business-transaction-name";
    /**
     * name and value serve both as property attributes and as child tags of parameter, header and
     * cookie entries.
     */
    String NAME = "name";
    String VALUE = "value";

    // common parts of a match rule
    String ENABLED = "enabled";
    String PRIORITY = "priority";
    /**
     * These common rule names are camel case, unlike the hyphenated names around them. The parser
     * must use the same spelling.
     */
    String RULE_ID = "ruleId";
    String EXCLUDED = "excluded";
    String OVERRIDE_LOCKDOWN = "overrideLockdown";

    // match rules
    String SERVLET_RULE = "servlet-rule";
    String WEB_RULE = "web-rule";
    String POJO_RULE = "pojo-rule";

    // a string match: <tag filter-type="STARTSWITH" filter-value="/shop" inverse="false"/>
    String FILTER_TYPE = "filter-type";
    String FILTER_VALUE = "filter-value";
    String INVERSE = "inverse";

    // HTTP conditions
    String URI = "uri";
    String HTTP_METHOD = "http-method";
    String HOST = "host";
    String PORT = "port";
    /**
     * Used as a child tag of a servlet rule and also as an attribute of split-config.
     */
    String CLASS_NAME = "class-name";
    String PARAMETERS = "parameters";
    String PARAMETER = "parameter";
    String HEADERS = "headers";
    String HEADER = "header";
    String COOKIES = "cookies";
    String COOKIE = "cookie";
    /**
     * An attribute of each parameter, header or cookie entry, separate from the filter-type of its
     * name and value matches.
     */
    String MATCH_TYPE = "match-type";
    String PROPERTIES = "properties";
    String PROPERTY = "property";
    String SPLIT_CONFIG = "split-config";
    String SPLIT_OPERATION = "split-operation";
    String SPLIT_OPERATION_TYPE = "split-operation-type";
    String PARAMETER_INDEX = "parameter-index";
    String METHOD_NAME = "method-name";

    // POJO conditions
    String MATCH_CLASS_TYPE = "match-class-type";
    String CLASS_MATCH = "class-match";
    String METHOD_MATCH = "method-match";
    String DISPLAY_NAME = "display-name";
    String BACKGROUND = "background";
}
