package com.fenvetra.ee.agent.appagent.services.resources.spi;

/**
 * A thread pool transactions run on; the time they spend on it is reported per pool.
 */
public interface IThreadPoolResource extends IResource {
}
