/*
 * Records one agent operation of a given kind, such as a deep size, an object content summary or
 * dump, a log upload or a thread dump. It holds the operation's ids, start time and duration, plus
 * fields updated while the operation runs: the last size and a done flag. Each constructor fills a
 * different subset of fields, so a field a constructor skips keeps its default (0, -1, false or
 * null). GUIDs, the policy id and logger levels are set afterwards through setters. The done flag
 * is volatile so one thread can mark completion while another polls it.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.util.Map;

public class OperationInfo extends OperationInfoConstants {
	public enum OperationType {
		DEEP_SIZE, OBJECT_CONTENT_SUMMARY, OBJECT_CONTENT_DUMP, UPLOAD_LOGS, THREAD_DUMP
	}

	private AppAgentOperation _operation;
	private long startTime = 0L;
	private long durationInMillis = 0L;
	private long addId;

	private final long operationId;
	private final OperationType type;

	/**
	 * Starts at -1 and changes only through setLastSize.
	 */
	private long lastSize = -1L;
	private volatile boolean done = false;
	private Map<String, ADLevel> loggerName = null;
	private String actionGUID;
	private String eventGuid;
	private String rsdGuid;
	private String policyId;

	public boolean isJustZipAndUploadLogs() {
		return justZipAndUploadLogs;
	}

	private boolean justZipAndUploadLogs = false;
	
	public OperationInfo(long addId, long startTime, long durationInMillis,
			OperationType type, long operationId) {
		this.addId = addId;
		this.startTime = startTime;
		this.durationInMillis = durationInMillis;
		this.type = type;
		this.operationId = operationId;
	}

	/**
	 * Used for log-only uploads: addId, start time and duration stay 0, and the operation and
	 * action GUID stay null. Only this constructor sets justZipAndUploadLogs to true.
	 */
	public OperationInfo(OperationType type, long operationId) {
		this.type = type;
		this.operationId = operationId;
		this.justZipAndUploadLogs = true;
	}
	
	/**
	 * Calls getActionGUID on the operation, so operation must be non-null; a null action GUID
	 * leaves the field null until setActionGUID.
	 */
	public OperationInfo(long startTime, long durationInMillis,
			OperationType type, long operationId,AppAgentOperation operation) {
		this.startTime = startTime;
		this.durationInMillis = durationInMillis;
		this.type = type;
		this.operationId = operationId;
		this._operation = operation;
		if(operation.getActionGUID() !=null){
			this.actionGUID = operation.getActionGUID();
		}
	}

	public String getActionGUID(){
		return actionGUID;
	}
	public void setActionGUID(String actionGUID){
		this.actionGUID = actionGUID;
	}

	public String getEventGuid(){
		return this.eventGuid;
	}
	public void setEventGuid(String eventGuid){
		this.eventGuid = eventGuid;
	}
	public String getRsdGuid(){
		return this.rsdGuid;
	}

	public void setRsdGuid(String rsdGuid){
		this.rsdGuid = rsdGuid;
	}

	public String getPolicyId(){
		return this.policyId;
	}

	public void setPolicyId(String policyId){
		this.policyId = policyId;
	}

	public Map<String,ADLevel> getLoggerNames(){
			return this.loggerName;
	} 

	public void setLoggerNames(Map<String, ADLevel> loggerName){
		this.loggerName = loggerName;
	}

	public AppAgentOperation getAppAgentOperation() {
		return _operation;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getDurationInMillis() {
		return durationInMillis;
	}

	public long getAddId() {
		return addId;
	}

	public long getOperationId() {
		return operationId;
	}

	public OperationType getType() {
		return type;
	}

	public long getLastSize() {
		return lastSize;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public void setLastSize(long lastSize) {
		this.lastSize = lastSize;
	}

	/**
	 * Prints only addId, operationId and type, e.g. "addId: 0 operationId: 7 operationType:
	 * THREAD_DUMP" for an object from the log-only constructor.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("addId: ").append(addId).append(" ");
		sb.append("operationId: ").append(operationId).append(" ").append(
				"operationType: ").append(type);
		return sb.toString();
	}

}
