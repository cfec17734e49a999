/*
 * Polls a Spring Boot actuator on localhost over HTTP and reports each metric statistic to an
 * aggregator. run first fetches metric names from the configured actuator path plus "/metrics". It
 * hands that list to SpringActuatorUtils.setMetrics when the list is longer than the stored set,
 * then requests every stored name and reports each measurement through
 * SpringActuatorMetricReporter. Both requests build the path through prepareQueryPath, go through
 * the shared client in SpringActuatorUtils, treat any status other than 200 as a failure, and
 * close the response in a finally block. Failures are logged and turn into an empty list or null
 * instead of propagating.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

@Singleton
public class SpringActuatorRequestTask implements IAgentRunnable {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringActuatorRequestTask");

	/**
	 * Appended to the actuator base path to form the metrics listing URL.
	 */
	public static final String ACTUATOR_METRICS_ENDPOINT = "/metrics";

	private final SpringActuatorMetricReporter springActuatorMetricReporter;

	private final SpringActuatorConfiguration springActuatorConfiguration;

	@Inject
	public SpringActuatorRequestTask(
			SpringActuatorMetricReporter springActuatorMetricReporter,
			SpringActuatorConfiguration springActuatorConfiguration) {
		this.springActuatorMetricReporter = springActuatorMetricReporter;
		this.springActuatorConfiguration = springActuatorConfiguration;
	}

	@Override
	public void run() {
		// One mapper is created per run and shared by the name query and every value query of that
		// pass.
		ObjectMapper objectMapper = new ObjectMapper();
		ArrayList<String> metrics = queryMetricNames(objectMapper);
		// The stored names change only when this fetch found more names than are stored. A failed
		// fetch returns an empty list, so with 12 stored and 0 fetched the 12 are kept.
		if (SpringActuatorUtils.getMetrics().size()
			< metrics.size()) {
			SpringActuatorUtils.setMetrics(metrics);
		}

		// Iterates the stored names rather than the fresh list, so a run whose name query failed
		// still polls the metrics known from earlier runs.
		for (String metricName : SpringActuatorUtils.getMetrics().keySet()) {

			SpringActuatorResponse response = queryMetricValues(metricName, objectMapper);
			// A null response means the request, the status check or the JSON parsing failed in
			// queryMetricValues.
			if (response != null && response.getMeasurements() != null) {
				for (Measurement measurement : response.getMeasurements()) {
					// Each statistic of a metric gets its own aggregator; the value is truncated
					// to long, so 0.9 reports as 0.
					// The reporter returns null for a metric it refused; the others are still
					// reported.
					IMetricAggregator aggregator = springActuatorMetricReporter
							.getMetricAggregator(metricName,
							measurement.getStatistic());
					if (aggregator != null) {
						aggregator.report(measurement.getValue().longValue());
					}
				}
			} else {
				logger.warn("Unable to get value for metric " + metricName);
			}
		}
	}

	/**
	 * Reads the "names" array of the metrics listing. It returns an empty list when that field is
	 * absent or when any step before the loop throws.
	 */
	ArrayList<String> queryMetricNames(ObjectMapper objectMapper) {
		ArrayList<String> metrics = new ArrayList<>();
		CloseableHttpResponse response = null;
		String queryPath = null;
		try {
			// Assigned outside the call chain so the error log can show it; it stays null if
			// building the path itself fails.
			queryPath = prepareQueryPath(springActuatorConfiguration.getActuatorPath());
			response = execute(queryPath);
			checkStatus(response, queryPath);
			String data = EntityUtils.toString(response.getEntity());
			JsonNode node = objectMapper.readTree(data).get("names");
			// JsonNode.get returns null when the field is missing or when the root is not a JSON
			// object.
			if (node == null) {
				logger.warn("No metric names found from Spring Actuator and this is the query path used: " +
						queryPath);
				return metrics;
			}
			for (int i = 0; i < node.size(); i++) {
				metrics.add(node.get(i).asText());
			}
		} catch (Exception e) {
			logger.error("Error occurred fetching metric names using query path: " + queryPath, e);
			return metrics;
		} finally {
			// Runs on every exit, including both early returns, so the response is always
			// released.
			close(response);
		}
		return metrics;
	}

	@VisibleForTesting
	String prepareQueryPath(String path) {
		if (path == null || path.isEmpty()) {
			logger.warn("Actuator configured path is empty; defaulting to /actuator");
			path = "/actuator";
		}
		if (path.endsWith("/")) {
			// remove the trailing slash
			path = path.substring(0, path.length() - 1);
		}
		return path + ACTUATOR_METRICS_ENDPOINT;
	}

	/**
	 * The name is appended as is: "/actuator/metrics" and "jvm.memory.used" give
	 * "/actuator/metrics/jvm.memory.used".
	 */
	private String addMetricNameToPath(String metricName, String path) {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		path = path + metricName;
		return path;
	}

	private CloseableHttpResponse execute(String queryPath) throws IOException {
		// A path such as "manage/metrics" becomes "/manage/metrics" so it joins the port
		// correctly.
		if (queryPath != null && !queryPath.startsWith("/")) {
			queryPath = "/" + queryPath;
		}
		HttpGet httpget = new HttpGet("http://localhost:"
				+ springActuatorConfiguration.getPort() + queryPath);
		// Every request from this task carries this Source header.
		httpget.addHeader("Source", "singularity-agent");
		return SpringActuatorUtils.getHttpClient().execute(httpget);
	}

	/**
	 * Returns null on any failure; run then logs that the metric's value could not be read.
	 */
	SpringActuatorResponse queryMetricValues(String metricName,
	                                         ObjectMapper objectMapper) {
		SpringActuatorResponse springActuatorResponse = null;
		CloseableHttpResponse response = null;

		try {
			String queryPath = prepareQueryPath(springActuatorConfiguration.getActuatorPath());
			queryPath = addMetricNameToPath(metricName, queryPath);
			response = execute(queryPath);
			checkStatus(metricName, response, queryPath);

			springActuatorResponse = objectMapper
					.readValue(EntityUtils.toString(response.getEntity()), SpringActuatorResponse.class);

		} catch (Exception e) {
			logger.error("Error in request for metrics", e);
			return null;
		} finally {
			close(response);
		}
		return springActuatorResponse;
	}

	/**
	 * Turns any non-200 status into an exception so the caller's catch handles it like other
	 * failures. When the status line is missing, the check is skipped.
	 */
	private static void checkStatus(String metricName, CloseableHttpResponse response, String queryPath) throws Exception {
		if (response.getStatusLine() != null) {
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new Exception("Received non-OK response code " +
						status + " for metric " + metricName + " from Spring Actuator at path: " + queryPath);
			}
		}
	}

	/**
	 * Same check as the metric-specific overload, with a message that has no metric name; used for
	 * the names query.
	 */
	private static void checkStatus(CloseableHttpResponse response, String queryPath) throws Exception {
		if (response.getStatusLine() != null) {
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new Exception("Received non-OK response code " +
						status + " from Spring Actuator at path: " + queryPath);
			}
		}
	}

	/**
	 * Close errors are logged, not thrown, so they cannot replace the method's result or its
	 * original exception.
	 */
	private static void close(CloseableHttpResponse response) {
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				logger.error("Error closing response", e);
			}
		}
	}

	/**
	 * Cleanup is delegated entirely to the reporter.
	 */
	public void clean() {
		springActuatorMetricReporter.clean();
	}

}
