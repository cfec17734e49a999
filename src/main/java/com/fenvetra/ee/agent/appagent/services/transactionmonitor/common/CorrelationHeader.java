/*
 * Builds and parses the agent's correlation header, a string of attribute=value pairs joined by
 * "*", such as "appId=5*btid=7". The constructor picks one of two modes. The constructors taking a
 * header string parse it into a map, which is read through getHeader and getAllHeaders. The other
 * constructors append pairs to a StringBuilder through addHeader, and the result is read through
 * getHeaderString. Both modes consult the transaction monitor: the parsing mode asks whether to
 * split comma-joined values, and the building mode asks for the size limit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderOverSizedException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.HashMap;
import java.util.Map;

public class CorrelationHeader
{

    public static final String CORRELATION_GLOBAL_HEADER = "singularityheader";
    public static final String W3C_BAGGAGE_HEADER = "baggage";
    /**
     * Baggage entries use the same key as the standalone header, so CorrelationHeaders looks the
     * header value up inside W3C baggage under this name.
     */
    public static final String W3C_BAGGAGE_CORRELATION_KEY = CORRELATION_GLOBAL_HEADER;
    private static final Object[] CORRELATION_HEADER_OBJECT_ARRAY = {CORRELATION_GLOBAL_HEADER};

    public static final String MUST_TAKE_SNAPSHOT = "appdynamicssnapshotenabled";
    public static final String DEV_MODE_ENABLED = "devmodeenabled";
    public static final String APPLICATION_ID = "appId";
    public static final String BUSINESS_TRANSACTION_NAME_HEADER = "btname";
    public static final String BUSINESS_TRANSACTION_ID_HEADER = "btid";
    public static final String ENTRY_POINT_TYPE_HEADER = "bttype";
    public static final String ENTRY_POINT_TYPE_HEADER_STRING = "bttypestr";
    
	public static final String BT_COMPONENT_MAPPING_HEADER = "btcomp";

	public static final String SNAPSHOT_ENABLE_HEADER = "snapenable";

    public static final String REQUEST_GUID_HEADER = "guid";

    public static final String EXIT_POINT_GUID_HEADER = "exitguid";
    public static final String COMPONENT_ID_FROM_HEADER = "cidfrom";
    public static final String COMPONENT_ID_TO_HEADER = "cidto";
    public static final String EXIT_CALL_TYPE_ORDER = "etypeorder";
    public static final String EXIT_CALL_SUBTYPE = "esubtype";
    public static final String CID_IS_APPID_PREFIX = "A";
    public static final String CID_IS_FEDERATED_APPID_PREFIX = "Ex";
    public static final String ASYNC_CALL = "async";

    public static final String UNRESOLVED_EXIT_ID_HEADER = "unresolvedexitid";
    public static final String MATCH_CRITERIA_TYPE_HEADER = "mctype";
    public static final String MATCH_CRITERIA_VALUE_HEADER = "mcvalue";

    public static final String ORIGIN_TIMESTAMP = "ts";
    public static final String DISABLE_TRANSACTION_DETECTION_HEADER = "notxdetect";

    public static final String HEADER_SEPARATOR = "*";
    public static final String ATTRIBUTE_VALUE_SEPARATOR = "=";
    public static final char VALUE_DELIMITER = ',';

    /**
     * Yields "notxdetect=true", a complete pair in the header's own attribute=value form.
     */
    public static final String DISABLING_HEADER = DISABLE_TRANSACTION_DETECTION_HEADER + ATTRIBUTE_VALUE_SEPARATOR + "true";
    public static final String THREAD_CALL_CHAIN_FOR_OUT_OF_PROCESS = "tcop";
    public static final String THREAD_CALL_CHAIN_FOR_IN_PROCESS = "tcip";

    public static final String MATCH_CRITERIA_TYPE_DISCOVERED = "auto";
    public static final String MATCH_CRITERIA_TYPE_CUSTOM = "custom";
    public static final String DONOTRESOLVE = "donotresolve";
    /**
     * Yields "*donotresolve=true" with its own leading separator, so it can be appended straight
     * onto an existing header string, as CorrelationHeaders does for values taken from baggage.
     */
    public static final String APPEND_DONOTRESOLVE_TRUE = HEADER_SEPARATOR + DONOTRESOLVE + ATTRIBUTE_VALUE_SEPARATOR + "true";
    
    public static final String ACCOUNT_GUID = "acctguid";

    public static final String CONTROLLER_GUID = "ctrlguid";
    
    public static final String NODE_ID = "nodeid";

    private static final int INITIAL_CAPACITY = 100;

    /**
     * Protected so a subclass can build with another separator, and addHeader counts its length in
     * the size check. Parsing always splits on HEADER_SEPARATOR, whatever this field holds.
     */
    protected String headerSeparator = HEADER_SEPARATOR;

    /**
     * Filled only by the constructors that take a header string. The building constructors leave
     * it null, while the parsing constructors leave stringBuilder null.
     */
    private Map<String, String> headers;
    
    private StringBuilder stringBuilder;
    
    /**
     * Transaction monitor
     */
    private final ITransactionMonitor txMonitor;

    public CorrelationHeader()
    {
    	this.stringBuilder = new StringBuilder(INITIAL_CAPACITY);
    	this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
    }

    /**
     * Appends to the caller's builder, so any text already in it counts toward the size limit and
     * causes a separator before the first new pair.
     */
    public CorrelationHeader(StringBuilder stringBuilder)
    {
		this.stringBuilder = stringBuilder;
		this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
    }

    public CorrelationHeader(String header)
    {
      this(header, TransactionMonitoringService.getTransactionMonitor());
    }

    /**
     * Creates a <code>CorrelationHeader</code> from the specified <code>header</code> string.
     */
    public CorrelationHeader(String header,ITransactionMonitor txMonitor)
    {
        // txMonitor must be assigned before parseHeaders runs, because sanitizeHeader asks it
        // whether correlation split is disabled.
        headers = new HashMap<String, String>();
        this.txMonitor=txMonitor;
        parseHeaders(header);
    }
    
    public CorrelationHeader(ITransactionMonitor txMonitor) {
    	this.stringBuilder = new StringBuilder(INITIAL_CAPACITY);
    	this.txMonitor = txMonitor;
	}

    /**
     * Returns the same one-element array, holding the header name, on every call.
     */
    public static Object[] getCorrelationHeaderObjectArray()
    {
        return CORRELATION_HEADER_OBJECT_ARRAY;
    }

    /**
     * Splits the sanitized header on "*" into pairs, then each pair on "=". For
     * "appId=5*btid=7*notxdetect" the map gets appId to 5, btid to 7 and notxdetect to an empty
     * string, because a pair without a value is stored as "". A repeated attribute keeps its last
     * value, since put overwrites the earlier one.
     */
    private void parseHeaders(String aggregateHeader)
    {
        aggregateHeader = sanitizeHeader(aggregateHeader);

        IStringTokenizer headerTokenizer = StringOperations.createStringTokenizer(aggregateHeader, HEADER_SEPARATOR);

        while (headerTokenizer.hasMoreTokens())
        {
            final String header = headerTokenizer.nextToken();
            final IStringTokenizer valueTokenizer = StringOperations.createStringTokenizer(header, ATTRIBUTE_VALUE_SEPARATOR);
            final String attribute = valueTokenizer.nextToken();
            if (valueTokenizer.hasMoreTokens())
            {
                headers.put(attribute, valueTokenizer.nextToken());
            }
            else
            {
                headers.put(attribute, "");
            }
        }
    }

    /**
     * When correlation split is enabled, a header made of several values separated by ", "
     * is reduced to its last value.
     *
     * @param aggregateHeader The header value received
     * @return the header value to parse
     */
    private String sanitizeHeader(final String aggregateHeader)
    {

        if (isCorrelationSplitDisabled() )
        {
            return aggregateHeader;
        }
        String header = aggregateHeader;

        // Example: "appId=1*btid=2, appId=3*btid=4" splits into two parts, and only the last,
        // "appId=3*btid=4", is kept for parsing.
        final String[] headers = StringRegexOperations.split(header, VALUE_DELIMITER + " ");
        if (headers != null)
        {
            header = headers[headers.length - 1];
        }
        return header;
    }

    protected boolean isCorrelationSplitDisabled()
    {
        return txMonitor.isCorrelationSplitDisabled();
    }

    public Map<String, String> getAllHeaders()
    {
        return headers;
    }

    public String getHeader(final String attribute)
    {
        return headers.get(attribute);
    }

	/**
	 * Checks the size before touching the builder, so an oversized pair leaves the builder
	 * unchanged; the exception carries the current contents and the rejected pair. Example: with
	 * "appId=5" (length 7) already built, adding btid=12 needs 7 + 1 separator + 4 + 1 + 2 = 15
	 * characters, so a limit of 14 throws. The first pair adds no separator.
	 */
	public void addHeader(final String headerAttribute, final String headerValue)
			throws CorrelationHeaderOverSizedException {
		int previousLength = stringBuilder.length();
		int expectedSizeAfterAppend = 
				previousLength + 
				(previousLength!=0?headerSeparator.length():0) +
				headerAttribute.length() + ATTRIBUTE_VALUE_SEPARATOR.length() +
				headerValue.length();
		if(expectedSizeAfterAppend > txMonitor.getMaxCorrelationHeaderSize()){
			throw new CorrelationHeaderOverSizedException(
											stringBuilder.toString(),
											headerAttribute+ATTRIBUTE_VALUE_SEPARATOR+headerValue);
		}
		if(previousLength!=0){
			stringBuilder.append(headerSeparator);
		}
		stringBuilder.append(headerAttribute).append(ATTRIBUTE_VALUE_SEPARATOR).append(headerValue);
	}


	public void addHeader(final String headerAttribute, final StringBuilder headerValue)
			throws CorrelationHeaderOverSizedException {
		addHeader(headerAttribute, headerValue.toString());
	}

	/**
	 * Gets the header message. Not sanitized.
	 * @return String header, as is.
	 */
	public String getHeaderString() {
		return stringBuilder.toString();
	}


}
