/*
 * Holds diagnostic data that has been registered successfully at least once, in a bounded queue
 * created with a limit of 200. Every method delegates directly to that queue.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ADDSuccessfulPool {
    /**
     * Passed as the queue's bound; add and addAll return the queue's own boolean answer.
     */
    private static final int POOL_UPPER_LIMIT = 200;

    // this is all the ADD that has been registered successfully atleast once.
    private BoundedConcurrentLinkedQueue<ApplicationDiagnosticData> validADDs;

    @Inject
    public ADDSuccessfulPool() {
        // The queue is created once per pool instance and never replaced.
        validADDs = new BoundedConcurrentLinkedQueue<>(POOL_UPPER_LIMIT);
    }

    public boolean addAll(List<ApplicationDiagnosticData> data) {
        return validADDs.addAll(data);
    }

    public boolean add(ApplicationDiagnosticData data) {
        return validADDs.add(data);
    }

    public boolean remove(ApplicationDiagnosticData remove) {
        return validADDs.remove(remove);
    }

    public ApplicationDiagnosticData poll() {
        return validADDs.poll();
    }

    public boolean isEmpty() {
        return validADDs.isEmpty();
    }

    public boolean contains(ApplicationDiagnosticData data) {
        return validADDs.contains(data);
    }
}
