/*
 * Redacts sensitive values before agent data is reported: key/value maps, JVM "-D" arguments,
 * URLs, URIs, query parameters, JMX MBean attributes and error messages. Filters come from two
 * sources: lists installed from parsed XML through parseAndSetFiltersFromXml or the setters, and
 * node-property lists read lazily from a SensitiveDataConfiguration taken from the
 * LifeCycleManager injector. Most entry points first call createIfNullSensitiveDataConfiguration
 * and then setNodePropertyFiltersConfig, and then merge the configured and node-property filters
 * into a fresh list, configured ones first. Message filters are instead held in one map keyed by
 * error type, and node-property message filters are added into that same map. Every redacted part
 * becomes the fixed mask "*****".
 */
package com.fenvetra.ee.agent.util.scrub;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.RedactedMessageErrorObjectWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.RedactedThrowableErrorObjectWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADHashSet;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SensitiveDataScrubber implements ISensitiveDataScrubber
{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SensitiveDataScrubber");



    /**
     * Text written in place of every redacted value, path segment and parameter value.
     */
    public static final String SENSITIVE_PROPERTY_VALUE = "*****";

    /**
     * Only array entries starting with this prefix are treated as key=value properties; all other
     * entries pass through unchanged.
     */
    private static final String SYSTEM_PROPERTY_PREFIX = "-D";
    
    /**
     * Limit passed to the split of a system property, so only the first '=' separates the key from
     * the value.
     */
    private static final int KV_STRING_SPLIT_LIMIT = 2;
    /**
     * A property that does not yield exactly two tokens, such as "-Dflag" with no '=', is returned
     * unchanged.
     */
    private static final int KV_STRING_SPLIT_TOKENS_LENGTH = 2;

    private static final String PARSE_ERROR = "Parsed {0} filters from {1} section";
    
    private static final String EQUALS_REGEX = "=";
    private static final String AND_REGEX = "&";
    /**
     * Used only with indexOf, so it is matched as a literal character and not as a regex.
     */
    private static final String QUESTION_REGEX = "?";

    /**
     * Replaced as a whole list by setDataFilters; a null argument leaves the current list in
     * place.
     */
    private List<SensitiveDataConfig> dataFilters; 
    private List<SensitiveURLConfig> urlFilters; 
    /**
     * Entries only accumulate: setMessageFilters adds to the per-type sets and nothing here
     * removes from them.
     */
    private ADConcurrentHashMap<ErrorType,Set<SensitiveMessageConfig>> messageFilters; 
    
    /**
     * These node-property lists are replaced by reference whenever the configuration returns a
     * different list object.
     */
    private volatile List<SensitiveDataConfig> nodePropertyDataFilters = CollectionHelper.emptySerializableList();
    private volatile List<SensitiveURLConfig> nodePropertyUrlFilters = CollectionHelper.emptySerializableList();
    private volatile List<SensitiveMessageConfig> nodePropertyMessageFilters = CollectionHelper.emptySerializableList();
    /**
     * Stays null until the injector is available; until then only the configured filters take
     * part.
     */
    private SensitiveDataConfiguration sensitiveDataConfiguration;
    
    /**
     * Starts with empty filter lists, so any scrub call made before configuration returns its
     * input unchanged.
     */
    @Inject
    public SensitiveDataScrubber()
    {
        dataFilters = CollectionHelper.emptySerializableList();
        urlFilters = CollectionHelper.emptySerializableList();
        messageFilters = new ADConcurrentHashMap<ErrorType, Set<SensitiveMessageConfig>>();
    }

    /*
     *  Scrubs the values of the map in place, using the data filters that
     *  apply to the given data type and match the key.
     */
    public void scrubDataMap(Map<String, String> dataMap, SensitiveDataConfig.Type dataType)
    {
        // A null map is ignored.
        if (dataMap == null)
            return;

        // make sure the key set doesn't get modified while iterating if another thread modifies the map
        for (String key : new ADHashSet<String>(dataMap.keySet()))
        {
            String originalValue = dataMap.get(key);
            // Null values stay in the map as they are.
            if (originalValue == null)
            {
                continue; // no need to modify
            }

            String scrubbedValue = getScrubbedDataValue(key, originalValue, dataType);

            // Only changed values are written back; entries that pass through unchanged are never
            // rewritten.
            if (!originalValue.equals(scrubbedValue))
            {
                dataMap.put(key, scrubbedValue);                
            }
        }
    }

    /**
     * The first filter that applies to the data type and matches the lowercased key decides the
     * result, so filter order matters. For example, a filter with no redaction pattern whose match
     * accepts "db_password" turns key "DB_Password" with value "x" into "*****". With a redaction
     * pattern, only the pattern's matches inside the value are masked. A null key returns the
     * value unchanged.
     */
    public String getScrubbedDataValue(String key, String value, SensitiveDataConfig.Type dataType)
    {
        if (key == null)
            return value;

        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();
        List<SensitiveDataConfig> allDataFilters = new ArrayList<SensitiveDataConfig>();
        allDataFilters.addAll(dataFilters);
        allDataFilters.addAll(nodePropertyDataFilters);

        for (SensitiveDataConfig filter : allDataFilters)
        {
            // Filters whose appliesTo set lacks this data type are skipped.
            if (!filter.getAppliesTo().contains(NullableTypeUtil.getNonNullableValue(dataType)))
            {
                continue;
            }

            // Keys are lowercased before matching, so filter match patterns see only lowercase
            // keys.
            String lowerCaseKey = key.toLowerCase();
            if (!filter.getStringMatch().matchString(lowerCaseKey))
                continue; // no match, get the next filter

            String newValue;

            // No redaction pattern means the whole value is masked; otherwise only the matched
            // parts are masked.
            if (filter.getRedactionPattern() == null)
            {
                newValue = SENSITIVE_PROPERTY_VALUE;
            }
            else
            {
                newValue = redactString(value, filter.getRedactionPattern());
            }

            logger.debugParams("Filtering data with key = [{}], scrubbed value = [{}]", new Object[]{key, newValue});

            return newValue;
        }

        return value; // fall back to the original value

    }

    /**
     * Rewrites the array in place. Every filter that applies to SYSTEM_PROPERTIES runs over every
     * entry, so later filters see the output of earlier ones. For example, "-Dapi.key=abc" with a
     * filter matching "api.key" becomes "-Dapi.key=*****".
     */
    @Override
    public void scrubSystemProperties(String[] dataArray)
    {
        if (dataArray == null || dataArray.length == 0)
        {
            logger.debug("Properties array empty, nothing to scrub");
            return;
        }

        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();
        List<SensitiveDataConfig> allDataFilters = new ArrayList<SensitiveDataConfig>();
        allDataFilters.addAll(dataFilters);
        allDataFilters.addAll(nodePropertyDataFilters);

        for ( SensitiveDataConfig filter : allDataFilters)
        {
            if (!filter.getAppliesTo().contains(SensitiveDataConfig.Type.SYSTEM_PROPERTIES))
            {
                continue;
            }
            
            for(int i=0; i<dataArray.length; i++)
            {
                dataArray[i] = getScrubbedPrefixKVString(dataArray[i], SYSTEM_PROPERTY_PREFIX, EQUALS_REGEX, filter);
            }
        }
    }

    /*
     * Performs redaction of Delimiter segments and alternatively marked
     * QueryParams values in the URL. No scrubbing applied on the URI.
     */
    public String scrubURL(String url)
    {
        return scrubUrlOrUri(getMatchingUrlFilters(url), url, true);
    }
    
    /*
     * Performs redaction of Delimiter segments in the URI,
     * using the filters that match the URL.
     */
    public String scrubURI(String url, String uri)
    {
        return scrubUrlOrUri(getMatchingUrlFilters(url), uri, false);
    }
    
    /**
     * Returns null when the url is null or no filters exist at all, and an empty list when filters
     * exist but none matches; callers treat both results as "no redaction". The url is matched as
     * given, without lowercasing.
     */
    public List<SensitiveURLConfig> getMatchingUrlFilters(String url)
    {
        if (url == null)
        {
            logger.debug("Input url is null, no redaction will be done.");
            return null;
        }
        
        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();
        // configured and node property filters
        List<SensitiveURLConfig> allUrlFilters = new ArrayList<SensitiveURLConfig>();
        allUrlFilters.addAll(urlFilters);
        allUrlFilters.addAll(nodePropertyUrlFilters);
        
        if (allUrlFilters.isEmpty())
        {
            logger.trace("There are no url filters, no redaction will be done.");
            return null;
        }

        List<SensitiveURLConfig> matchingFilters = new ArrayList<SensitiveURLConfig>();
        for (SensitiveURLConfig filter : allUrlFilters)
        {
            if (filter.getUrlMatchFilter().matchString(url))
            {
                matchingFilters.add(filter);
            }
        }
        return matchingFilters;
    }
    
    /**
     * Applies each matching filter in order, passing one filter's output to the next: first
     * segment masking, then query-parameter masking. complete is true for a full URL and false for
     * a URI, which shifts segment numbering in scrubSegments. Query parameters are always parsed
     * from the first '?', so a URI without '?' gets no parameter masking.
     */
    private String scrubUrlOrUri(List<SensitiveURLConfig> filters, String urlOrUri, boolean complete)
    {

        if ((filters == null) || filters.isEmpty())
            return urlOrUri;

        if ((urlOrUri == null) || urlOrUri.isEmpty())
        {
            logger.debug("The url/uri is null/empty, returning it.");
            return urlOrUri;
        }

        for (SensitiveURLConfig filter : filters)
        {
            String delimiter = filter.getDelimiter();

            // A string equal to the delimiter, such as "/", has no segments to mask.
            if (urlOrUri.equals(delimiter))
            {
                logger.debug("The url/uri is equal to delimiter for this matched filter, so checking next filter..");
                continue;
            }

            String segmentFilterOutput = urlOrUri;

            Set<Integer> filterSegments = filter.getSegments();
            if (!filterSegments.isEmpty())
            {
                segmentFilterOutput = scrubSegments(urlOrUri, delimiter, filterSegments, complete);
            }

            String finalOutput = segmentFilterOutput;
            Pattern filterQueryParamPattern = filter.getQueryParamPattern();
            if (filterQueryParamPattern != null)
            {
                finalOutput = scrubQueryParams(segmentFilterOutput, filterQueryParamPattern);
            }
            urlOrUri = finalOutput;
        }

        if (logger.isDebugEnabled())
        {
            logger.debugParams("Scrubbed URL/URI: Scrubbed output was [{}]", new Object[]{urlOrUri});
        }
        return urlOrUri;
    }

    private String scrubSegments(String urlOrUri, String delimiter, Set<Integer> segmentSet, boolean complete)
    {
        StringBuilder builder = new StringBuilder();

        // keep a leading delimiter or http(s) scheme out of the segments
        int startPos = 0;
        if (urlOrUri.startsWith(delimiter))
        {
            builder.append(delimiter);
            startPos = delimiter.length();
        }
        else if (urlOrUri.startsWith("https://"))
        {
            builder.append("https://");
            startPos = "https://".length();
        }
        else if (urlOrUri.startsWith("http://"))
        {
            builder.append("http://");
            startPos = "http://".length();
        }
        
        String quotedDelimiter = Pattern.quote(delimiter);

        String[] segments = StringRegexOperations.split(urlOrUri.substring(startPos), quotedDelimiter);

        // If the split yields no segments, the input is returned unchanged, prefix included.
        if (segments.length == 0)
        {
            logger.debug("url/uri does not contain any delimiter.");
            return urlOrUri;
        }
        // A URI lacks the host segment, so numbering is shifted by one. With the same filter,
        // "/users/123/profile" splits into [users, 123, profile], index 1 maps to 1+1+1 = 3, and
        // "123" is masked, just as it is in the full URL.
        int offset = 1;
        if(complete)
        {
            offset = 0;
        }
        
        for (int index = 0; index < segments.length; index++)
        {
            // configured segment numbers are 1-based
            if (segmentSet.contains(index + 1 + offset))
            {
                builder.append(SENSITIVE_PROPERTY_VALUE);
            }
            else
            {
                builder.append(segments[index]);
            }
            if (index < segments.length-1)
            {
                builder.append(delimiter);
            }
        }
        // The loop puts delimiters only between segments, so a trailing delimiter is restored
        // here.
        if(urlOrUri.endsWith(delimiter))
        {
            builder.append(delimiter);
        }
        return builder.toString();
    }

    /**
     * Resolves the matching URL filters from the url and then masks the values of the named
     * parameter.
     */
    public String[] getOriginalOrScrubbedParamValues(String url, String name, String[] values)
    {
        return getOriginalOrScrubbedParamValues(getMatchingUrlFilters(url), name, values);
    }

    /**
     * If any filter's query pattern matches the whole parameter name, a new array of the same
     * length filled with the mask is returned; for example, name "token" with values [a, b] gives
     * ["*****", "*****"]. The input array is never modified. Null or empty inputs, or no filters,
     * return values as given.
     */
    private String[] getOriginalOrScrubbedParamValues(List<SensitiveURLConfig> filters, String name, String[] values)
    {
        if ((name == null) || (values == null) || (values.length == 0))
        {
            return values;
        }

        if ((filters == null) || filters.isEmpty())
        {
            return values;
        }
        
        for (SensitiveURLConfig filter : filters)
        {
            Pattern filterQueryParamPattern = filter.getQueryParamPattern();
            if ((filterQueryParamPattern != null) && filterQueryParamPattern.matcher(name).matches())
            {
                String[] parameterValues = new String[values.length];
                for (int i = 0; i < values.length; i++)
                {
                    parameterValues[i] = SENSITIVE_PROPERTY_VALUE;
                }
                return parameterValues;
            }
        }
        return values;
    }

    /**
     * Treats the input as a full URL, so parameters are read only after its first '?'.
     */
    public String scrubQueryParams(String scrubbedURL, Pattern queryParamPattern)
    {
        return scrubQueryParams(scrubbedURL, queryParamPattern, SENSITIVE_PROPERTY_VALUE, true);
    }
    
   /**
    * Picks filters by url and applies each filter's query pattern in turn to a bare query string
    * with no '?'. Filters without a query pattern are skipped.
    */
   public String scrubQueryParamsWithoutUrl(String url ,String queryString)
   {
      if ((queryString == null) || (queryString.length() == 0))
      {
          logger.debug("The QueryString is null/empty, returning it.");
          return queryString;
      }

      List<SensitiveURLConfig> matchedFilters = getMatchingUrlFilters(url);
      String reDactedQueryString = queryString;
      if ((matchedFilters == null) || (matchedFilters.isEmpty()))
         return queryString;

      for (SensitiveURLConfig filter : matchedFilters)
      {
         Pattern filterQueryParamPattern = filter.getQueryParamPattern();
         if (filterQueryParamPattern == null)
         {
            continue;
         }
         reDactedQueryString = scrubQueryParams(reDactedQueryString, filterQueryParamPattern, SENSITIVE_PROPERTY_VALUE, false);
      }

      return reDactedQueryString;

   }
    
   public String scrubQueryParams(String scrubbedURL, Pattern queryParamPattern, String value, boolean complete)
	{
	    int questionMarkIndex;
	    if(complete)
	    {
	    	questionMarkIndex = scrubbedURL.indexOf(QUESTION_REGEX);
	    }
	    else
	    {
	    	// A bare query string has no '?', so parsing starts at its first character.
	    	questionMarkIndex = -1;
	    }
	    // If a full URL has no '?', or the '?' is the last character, there are no parameters to scrub.
	    if ((complete && questionMarkIndex == -1) || questionMarkIndex == (scrubbedURL.length() - 1))
	    {
	        return scrubbedURL;
	    }
	
	    // Keeps everything up to and including the '?' unchanged.
	    StringBuilder sb = new StringBuilder(scrubbedURL.substring(0, questionMarkIndex + 1));
	
	    String allQueryParams = scrubbedURL.substring(questionMarkIndex + 1);
	
	    String[] queryParams = StringRegexOperations.split(allQueryParams, AND_REGEX);
	
	    for (int index = 0; index < queryParams.length; index++)
	    {
	        if (index > 0)
	        {
	            sb.append(AND_REGEX);
	        }
	        String queryParam = queryParams[index];
	        String[] keyVal = StringRegexOperations.split(queryParam, EQUALS_REGEX);
	
	        // params without a value are kept as they are
	        if ((keyVal.length > 1)
	                && ((queryParamPattern == null) || queryParamPattern.matcher(keyVal[0]).matches()))
	        {
	            sb.append(keyVal[0]).append(EQUALS_REGEX).append(value);
	        }
	        else
	        {
	            sb.append(queryParam);
	        }
	    }
	
	    return sb.toString();
	}

    /**
     * Parses and installs data, URL and message filters in that order, logging each count at info
     * level. An IllegalArgumentException from a later parser, such as a message filter without
     * message-type, leaves the earlier lists already installed and the message filters unchanged.
     * Any other exception propagates to the caller.
     */
    public void parseAndSetFiltersFromXml(Element rootNode)
    {
        try
        {
            List<SensitiveDataConfig> sensitiveDataConfig = SensitiveDataConfigParser.parse(rootNode);
            setDataFilters(sensitiveDataConfig);

            logger.info(MessageFormat.format(PARSE_ERROR, sensitiveDataConfig.size(),
                    "<sensitive-data-filters>"));

            List<SensitiveURLConfig> sensitiveURLConfig = SensitiveURLConfigParser.parse(rootNode);
            setUrlFilters(sensitiveURLConfig);
            logger.info(MessageFormat.format(PARSE_ERROR, sensitiveURLConfig.size(),
                    "<sensitive-url-filters>"));

            List<SensitiveMessageConfig> sensitiveMessageConfig = SensitiveMessageConfigParser.parse(rootNode);
            setMessageFilters(sensitiveMessageConfig);
            logger.info(MessageFormat.format(PARSE_ERROR, sensitiveMessageConfig.size(),
                    "<sensitive-message-filters>"));

        }
        catch (IllegalArgumentException e)
        {
            logger.warn("Failed to parse sensitive data filters", e);
        }
    }
    
    /**
     * Merges configured and node-property data filters, then hands the masking of the attribute to
     * SensitiveDataScrubberHelper.
     */
    public void scrubJMXMBean(MBeanAttribute mBeanAttribute)
    {
        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();
        List<SensitiveDataConfig> allDataFilters = new ArrayList<SensitiveDataConfig>();
        allDataFilters.addAll(dataFilters);
        allDataFilters.addAll(nodePropertyDataFilters);
    	SensitiveDataScrubberHelper.scrubJMXMBean(mBeanAttribute,allDataFilters,logger);
    }
    
    /**
     * Passing an empty list clears the configured data filters; passing null does not.
     */
    public void setDataFilters(List<SensitiveDataConfig> dataFilters)
    {
        if (dataFilters != null)
        {
            this.dataFilters = dataFilters;
        }
    }
    
    public void setUrlFilters(List<SensitiveURLConfig> urlFilters)
    {
        if (urlFilters != null)
        {
            this.urlFilters = urlFilters;
        }
    }
    
    /**
     * Adds each config to the set for its message type, creating the set on first use. Repeated
     * calls accumulate, and duplicates collapse only as far as SensitiveMessageConfig equality
     * allows. The per-type sets are plain HashSets stored inside the concurrent map.
     */
    public void setMessageFilters(List<SensitiveMessageConfig> messageFilters)
    {
        if (messageFilters != null)
        {
           for (SensitiveMessageConfig errorConfig : messageFilters)
           {
               Set<SensitiveMessageConfig> configlist=  this.messageFilters.get(errorConfig.getMessageType());
               if(configlist ==null)
               {
                  configlist = new HashSet<SensitiveMessageConfig>();
                  configlist.add(errorConfig);
                  this.messageFilters.put(errorConfig.getMessageType(), configlist);                 
               }
               else
               {
                  configlist.add(errorConfig);
               }
           }
        }
    }
      
    /**
     * The error object is never modified; when any filter matches, it is wrapped instead.
     * Throwable errors get the throwable wrapper and all others get the message wrapper, both
     * carrying the matching filters.
     */
    public IErrorObject maskErrorObjectIfSensitive(IErrorObject errorObject)
    {
        // get all matching filters for object
        Set<SensitiveMessageConfig> sensitiveMessageConfig = getFiltersForObject(errorObject);
        if ((sensitiveMessageConfig == null) || sensitiveMessageConfig.size() == 0)
            return errorObject;
        
        if(errorObject instanceof IThrowableErrorObject)
        {
            return new RedactedThrowableErrorObjectWrapper(errorObject,sensitiveMessageConfig);
        }
        else
        {
            return new RedactedMessageErrorObjectWrapper(errorObject,sensitiveMessageConfig);
        }
    }
    
    /**
     * A filter matches when its string match accepts either the event detail or the event summary.
     * Returns an empty set, not null, when nothing matches. This path does not refresh
     * node-property filters, so node-property message filters appear here only after another entry
     * point has merged them.
     */
    public Set<SensitiveMessageConfig> getFiltersForObject(IErrorObject errorObject)
    {
        ErrorType errorType = NullableTypeUtil.getNonNullableValue(errorObject.getType());
      
        Set<SensitiveMessageConfig> filters = messageFilters.get(errorType);
        Set<SensitiveMessageConfig> matchingFilters = new HashSet<SensitiveMessageConfig>();
        if(filters != null)
        {
            String eventDetail = errorObject.getEventDetail();
            String eventSummary = errorObject.getEventSummary();
            
            for (SensitiveMessageConfig filter : filters)
            {
                if ((filter.getStringMatchForMessageFilter().matchString(eventDetail)) || (filter.getStringMatchForMessageFilter().matchString(eventSummary)))
                {
                    matchingFilters.add(filter);
                }
            
            }
        }
           
        return matchingFilters;
    }
    
    /**
     * Applies the message filters of each listed type in turn to the running message. A null or
     * empty message, or a null type list, is returned unchanged. Refreshing node-property filters
     * first adds any new node-property message filters to the map.
     */
    public String scrubMessage(String message, List<ErrorType> types)
    {
        if ( StringOperations.isEmpty(message) || (types == null))
        {
            logger.debug("Message or types is empty, nothing to scrub");
            return message;
        }

        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();
  
        for (ErrorType errorType : types)
        {
            Set<SensitiveMessageConfig> allMessageFilters = messageFilters.get(errorType);
            if (allMessageFilters != null)
                message = scrubMessageUsingMessageFilters(message,allMessageFilters);
        }
        return message;
    }
    
    /**
     * Each filter is tested against the current message, which may already be masked by earlier
     * filters. A redaction regex runs over the message padded with one space on each side, and
     * that padding stays in the returned text. Without a regex, the filter's match pattern is
     * passed to StringRegexOperations.replaceAll.
     */
    private String scrubMessageUsingMessageFilters(String message, Set<SensitiveMessageConfig> allMessageFilters)
    {
        for (SensitiveMessageConfig filter : allMessageFilters)
        {
            if (!filter.getStringMatchForMessageFilter().matchString(message)) continue;
            Pattern redactPattern =  filter.getRedactionRegex();
            if(redactPattern != null)
            {
                Matcher matcher = redactPattern.matcher(" " + message + " ");
                message =  matcher.replaceAll(SENSITIVE_PROPERTY_VALUE);
            }
            else
            {
                String matchPattern= filter.getStringMatchForMessageFilter().getMatchPattern();
                message = StringRegexOperations.replaceAll(message, matchPattern, SENSITIVE_PROPERTY_VALUE);
            }
        }
  
        return message;
    }
    
    /**
     * Replaces every match of the pattern in the input with the mask.
     */
    private String redactString(String input, Pattern redactPattern)
    {
        final Matcher match = redactPattern.matcher(input);
        return match.replaceAll(SENSITIVE_PROPERTY_VALUE);
    }

    /**
     * Example: "-Ddb.password=secret" splits into [db.password, secret]. If the lowercased key
     * matches the filter, the result is "-Ddb.password=*****", with the key in its original case.
     * Null entries, entries without the prefix and entries that do not split into two tokens are
     * returned unchanged.
     */
    private String getScrubbedPrefixKVString(String kv, String prefix, String delimiter, SensitiveDataConfig filter)
    {
        if (kv == null)
            return kv;
        
        if (!kv.startsWith(prefix))
            return kv;
        
        // remove the prefix
        String[] tokens = StringRegexOperations.split(kv.substring(prefix.length()), delimiter, KV_STRING_SPLIT_LIMIT);
        if (tokens.length != KV_STRING_SPLIT_TOKENS_LENGTH)
            return kv;

        String dataKey = tokens[0];
        String lowerCaseDataKey = null;
        if (dataKey != null)
        {
            lowerCaseDataKey = dataKey.toLowerCase();
        }

        if (filter.getStringMatch().matchString(lowerCaseDataKey))
        {
            logger.debug(MessageFormat.format("Filtering data with key = [{0}]", dataKey));
            // still have to put back the prefix
            return MessageFormat.format("{0}{1}={2}", prefix, dataKey, SENSITIVE_PROPERTY_VALUE);
        }
        else
        {
            return kv;
        }
    }
  
    /**
     * Keeps the first non-null configuration it gets; while the injector is null, the lookup is
     * repeated on every call.
     */
    private void createIfNullSensitiveDataConfiguration()
    {
        if(sensitiveDataConfiguration == null)
        {
            ServiceComponent injector = LifeCycleManager.getInjector();
            if(injector != null)
            {
            sensitiveDataConfiguration = injector.sensitiveDataConfiguration();
            }
        }
    }
  
    /**
     * Node-property lists are compared by reference and copied only when the configuration returns
     * a different object. Message lists are merged into messageFilters only on such a change, so
     * an unchanged list is not added again on every call.
     */
    private void setNodePropertyFiltersConfig()
    {
        if(sensitiveDataConfiguration != null)
        {
            if(sensitiveDataConfiguration.getNodePropertyDataFilters() != null)
            {
                if(nodePropertyDataFilters != sensitiveDataConfiguration.getNodePropertyDataFilters())
                    nodePropertyDataFilters =  sensitiveDataConfiguration.getNodePropertyDataFilters();
            }
            if(sensitiveDataConfiguration.getNodePropertyUrlFilters() != null)
            {
                if(nodePropertyUrlFilters != sensitiveDataConfiguration.getNodePropertyUrlFilters())
                    nodePropertyUrlFilters =  sensitiveDataConfiguration.getNodePropertyUrlFilters();
            }
            if(sensitiveDataConfiguration.getNodePropertyMessageFilters() != null)
            {
                if(nodePropertyMessageFilters != sensitiveDataConfiguration.getNodePropertyMessageFilters())
                {
                    nodePropertyMessageFilters =  sensitiveDataConfiguration.getNodePropertyMessageFilters();
                    setMessageFilters(nodePropertyMessageFilters);
                }
                
            }
        }
    }
}
