package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Proxy subclass for the {@link RequestCounter}  This provides the capability to reset counters in the proxy.
 * </p>
 * Each reset increments a version; a decrement is applied only if it carries the current version,
 * so decrements belonging to counts from before a reset are ignored.
 */
public class ProxyRequestCounter extends RequestCounter {
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProxyRequestCounter");
	private volatile long currentVersion;

	public ProxyRequestCounter(Type type) {
		super(type);
	}
	
	public long getCurrentVersion() {
		return currentVersion;
	}
	
	/**
	 * Decrements only if the given version matches the current reset version.
	 */
	public void decrement(long capiRequestId, long version){
		// Checked once without the lock for speed, then again under the lock, because resetCounter
		// may bump the version between the two checks.
		if(version == getCurrentVersion()){
			synchronized(this){
				if(version == getCurrentVersion()){
					this.total.decrementAndGet();
					this.rch.getIDCounter(capiRequestId).decrementAndGet();
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(getCurrentStatus(capiRequestId));
		}
	}
	
	/**
	 * Increments the reset version and then calls reset.
	 */
	@Override
	protected void resetCounter(){
		// Bumping the version and resetting under the same lock as decrement keeps a stale-version
		// decrement from landing on freshly reset counters.
		synchronized(this){
			currentVersion++;
			super.resetCounter();
		}
	}

}
