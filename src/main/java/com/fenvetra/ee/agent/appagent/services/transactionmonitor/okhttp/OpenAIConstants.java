/*
 * Collects the string names used to instrument an OpenAI Java client through reflection. These
 * cover method and field names read from its request and result objects, fully qualified class
 * names to match, and error codes and keys. They also include the labels for the cost, token,
 * call, error and moderation metrics. Class names are kept as strings, so this package compiles
 * without the client library on the classpath.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

/**
 * Every member is protected and static, so the constants are reachable within this package and
 * from subclasses without an instance.
 */
public class OpenAIConstants {
	
	// Method Names
	protected static final String GET_TOTAL_TOKENS = "getTotalTokens";
	protected static final String GET_PROMPT_TOKENS = "getPromptTokens";
	protected static final String GET_COMPLETION_TOKENS = "getCompletionTokens";
	/**
	 * Both paths are dotted strings that share the prefix source.upstream.originalCall and differ
	 * only in their last segment, requestFactory or args.
	 */
	protected static final String REQUEST_FACTORY_GETTER = "source.upstream.originalCall.requestFactory";
	protected static final String CALL_ARGUMENTS_GETTER = "source.upstream.originalCall.args";
	
	// Reflection Class Names
	protected static final String COMPLETION_REQ_CLASS = "com.theokanning.openai.completion.CompletionRequest";
	/**
	 * Nothing checks these names at compile time, so if the client renames or moves a class,
	 * matching against these strings silently finds nothing.
	 */
	protected static final String CHAT_COMPLETION_REQ_CLASS = "com.theokanning.openai.completion.chat.ChatCompletionRequest";
	protected static final String MODERATION_REQ_CLASS = "com.theokanning.openai.moderation.ModerationRequest";
	protected static final String MODERATION_RES_CLASS = "com.theokanning.openai.moderation.ModerationResult";
	protected static final String COMPLETION_RES_CLASS = "com.theokanning.openai.completion.CompletionResult";
	protected static final String CHAT_COMPLETION_RES_CLASS = "com.theokanning.openai.completion.chat.ChatCompletionResult";
	protected static final String OPENAIHTTP_EXCEPTION_CLASS = "com.theokanning.openai.OpenAiHttpException";

	// Error codes
	protected static final String MODEL_NOT_FOUND_CODE = "model_not_found";
	/**
	 * MODEL_NOT_FOUND_CODE and INVALID_REQUEST_ERROR are values, while ERROR_CODE, ERROR_TYPE and
	 * PARAM_FIELD are the key names paired with such values.
	 */
	protected static final String INVALID_REQUEST_ERROR = "invalid_request_error";
	protected static final String ERROR_CODE = "code";
	protected static final String ERROR_TYPE = "type";
	protected static final String PARAM_FIELD = "param";

	// Fields that are reflected upon
	protected static final String BASE_URL = "baseUrl";
	/**
	 * Names for the scheme, host and port of a URL, kept alongside baseUrl and relativeUrl.
	 */
	protected static final String URL_SCHEME = "scheme";
	protected static final String URL_HOST = "host";
	protected static final String URL_PORT = "port";
	protected static final String RELATIVE_URL = "relativeUrl";
	/**
	 * Field names for the usage, model and choices data of a result object.
	 */
	protected static final String USAGE_FIELD = "usage";
	protected static final String MODEL_FIELD = "model";
	protected static final String CHOICES_FIELD = "choices";
	
	// Method names for the function the instrumentator instruments
	protected static final String OPENAI_EXECUTE_METHOD = "execute";
	
	// Openai services class names to filter for
	protected static final String OPENAI_SERVICE_CLASS = "com.theokanning.openai.service.OpenAiService"; 
	
	// Cost metric name
	protected static final String COST_METRIC_NAME = "Cost";
	// Token metric name
	protected static final String TOKENS_METRIC_NAME = "Tokens";
	// Calls per minute metric name
	protected static final String CALLS_METRIC_NAME = "Calls per minute";
	// Errors per minute metric name 
	protected static final String ERROR_METRIC_NAME = "Errors per minute";
	// All models string
	protected static final String ALL_MODELS_STRING = "All Models";
	
	// String matching constants
	protected static final String OPENAI = "OpenAI";
	/**
	 * Holds the same text as OPENAI plus " - ", but as a separate literal, so editing one leaves
	 * the other unchanged.
	 */
	protected static final String OPENAI_PREFIX = "OpenAI - ";
	
	// Moderation constants
	protected static final String[] MODERATION_CATEGORIES = {"hate", "hateThreatening", "selfHarm", "sexual", "sexualMinors", "violence", "violenceGraphic"};
	protected static final String FLAGGED_CALLS_BY_CATEGORY = "Flagged Calls by category";
	protected static final String FLAGGED_QUERIES = "Flagged queries";
	protected static final String TOTAL_QUERIES = "Total queries";
	protected static final String MODERATIONS_STRING = "moderations";

}
