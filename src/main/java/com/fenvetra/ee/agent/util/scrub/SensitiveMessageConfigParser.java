/*
 * Turns the <sensitive-message-filters> section of an XML element into SensitiveMessageConfig
 * objects. parse finds that section directly under the top element and calls parseFilter for each
 * <sensitive-message-filter> child. parseFilter reads the required message-type attribute, a
 * string match and an optional redaction regex, then builds one config per distinct error type. A
 * missing section gives an empty list, while a filter without message-type throws
 * IllegalArgumentException, which ends the whole parse.
 */
package com.fenvetra.ee.agent.util.scrub;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.xml.AgentXMLParseUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.collections.ADHashSet;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SensitiveMessageConfigParser 
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.SensitiveMessageConfigParser");
    private static final String SENSITIVE_MESSAGE_FILTERS = "sensitive-message-filters";
    private static final String SENSITIVE_MESSAGE_FILTER = "sensitive-message-filter";
    private static final String MESSAGE_TYPE = "message-type";
    private static final String THROWABLE = "throwable";
    private static final String LOGGERMSG = "logger-message";
    private static final String LOGRECORD = "log-record";
    /**
     * This token expands to all three error types.
     */
    private static final String ALL = "all";
    
    /**
     * A null top element yields an empty list rather than an error.
     */
    public static List<SensitiveMessageConfig> parse(Element topElement)
    {
        List<SensitiveMessageConfig> configs = new ArrayList<SensitiveMessageConfig>();
        
        if (topElement == null)
            return configs;

        Element filtersElement = XMLParseUtility.getFirstDirectChildUnderWithName(topElement, SENSITIVE_MESSAGE_FILTERS);
        if (filtersElement == null)
        {
            logger.info("No <sensitive-message-filters> element present, error scrubbing disabled.");
            return  configs;
        }
        
        List<Element> filters = XMLParseUtility.getListOfDirectSiblingsUnderWithName(filtersElement, SENSITIVE_MESSAGE_FILTER);
        
        for (Element filter : filters)
        {
            configs.addAll(parseFilter(filter));
        }
        
        return configs;
    }

    /**
     * Example: message-type="throwable, log-record" yields two configs that share the same
     * StringMatch and redaction regex. A filter whose types are all unrecognized yields no
     * configs.
     */
    protected static List<SensitiveMessageConfig> parseFilter(Element filterElement)
    {
         //mandatory
         String errorTypes = filterElement.getAttribute(MESSAGE_TYPE);
         
         if (StringOperations.isEmpty(errorTypes))
         {
            throw new IllegalArgumentException(String.format("<%s> tag must have \"%s\" attribute", SENSITIVE_MESSAGE_FILTER, MESSAGE_TYPE));
         }

         Set<ErrorType> msgTypesSet = parseMessageTypes(errorTypes);

         StringMatch stringMatchForMessageFilter = AgentXMLParseUtility.parseStringMatch(filterElement);
         
         //optional
         String redactionRegex = AgentXMLParseUtility.parseRedactionRegex(filterElement);
         
        
         List<SensitiveMessageConfig> filterConfigs = new ArrayList<SensitiveMessageConfig>();
         for(ErrorType errortype: msgTypesSet)
         {
             SensitiveMessageConfig sensitiveMessageFilterConfig = new SensitiveMessageConfig(errortype,stringMatchForMessageFilter,redactionRegex);
             filterConfigs.add(sensitiveMessageFilterConfig);
         }
         
         return filterConfigs;

    }
  
    /**
     * Tokens are split on commas, then lowercased and trimmed, so " Throwable " is accepted. "all"
     * adds the three types and stops reading any later tokens. Unknown tokens are logged and
     * dropped, and repeated types collapse in the set.
     */
    private static Set<ErrorType> parseMessageTypes(String msgTypes)
    {
        Set<ErrorType> msgTypesSet = new ADHashSet<ErrorType>();
        for (String token : StringRegexOperations.split(msgTypes, ","))
        {
            String type = token.toLowerCase().trim();
            if(type.equals(ALL))
            {
                msgTypesSet.add(ErrorType.THROWABLE);
                msgTypesSet.add(ErrorType.LOGGER_MESSAGE);
                msgTypesSet.add(ErrorType.LOG_RECORD);
                break;
            }
            ErrorType error = NullableTypeUtil.getNonNullableValue(getErrorType(type));
            if(error == ErrorType.UNKNOWN)
            {
                logger.warn("Unrecognized type SensitiveMessage type received: " + type);
            }
            else
            {
                msgTypesSet.add(error);
            }
          
        }
        return msgTypesSet;
    }
    
    /**
     * Expects a lowercased, trimmed token and compares it exactly; any other text gives UNKNOWN.
     */
    private static ErrorType getErrorType(String type)
    {
        if(THROWABLE.equals(type))
        {
            return ErrorType.THROWABLE;
        }
        else if(LOGGERMSG.equals(type))
        {
            return ErrorType.LOGGER_MESSAGE;
        }
        else if(LOGRECORD.equals(type))
        {
            return ErrorType.LOG_RECORD;
        }
        return ErrorType.UNKNOWN;
   
    }

}
