/*
 * Waits for a metric flush. As an Observer of timeslice reports, it prints each reported start
 * timestamp. It releases a caller-held CountDownLatch once the target timeslice arrives or a cycle
 * budget runs out.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

public class FlushMetricsObserver implements Observer {

		private final CountDownLatch flushMetricsLatch;
		private final Date targetTimeslice;
		
		private int counter;
		
		public FlushMetricsObserver(CountDownLatch latch, Date target, int maxCycleLimit){
			this.flushMetricsLatch = latch;
			this.targetTimeslice = target;
			this.counter = maxCycleLimit;
		}
		public void update(Observable o, Object arg) {
			try {
				MetricsForTimeslice timeslice = (MetricsForTimeslice)arg;
				Console.out().println("Metric reported: " + timeslice.getTimesliceStartTimestamp());
				
				
				// counter starts at maxCycleLimit and drops by one per report. With a limit of 3,
				// the third report counts the latch down even if no start timestamp equals the
				// target. Every later report counts down again.
				if (--counter <= 0||targetTimeslice.equals(timeslice.getTimesliceStartTimestamp())){
					flushMetricsLatch.countDown();
				}
			} catch (Exception e) {
				ThreadUtil.printStackTrace(e);
			}
		}
}
