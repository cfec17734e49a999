/*
 * Provides one shared continuing SnapshotTrigger; isContinuingTrigger compares by reference, so
 * only the instance returned by getContinuingTrigger matches, never an equal new one.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;

public final class ProxySnapshotTriggers {

	private static SnapshotTrigger continuingTrigger = new SnapshotTrigger(true, null);
	
	public static SnapshotTrigger getContinuingTrigger() {
		return continuingTrigger;
	}
	
	public static boolean isContinuingTrigger(SnapshotTrigger snapshotTrigger) {
		return snapshotTrigger == continuingTrigger;
	}
	
	
	
	private ProxySnapshotTriggers() {
	}
}
