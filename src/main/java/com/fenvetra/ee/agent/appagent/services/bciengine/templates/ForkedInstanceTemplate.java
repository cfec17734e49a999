package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import com.fenvetra.ee.agent.appagent.boot.intf.IForkedInstanceTemplate;

/**
 * The members that NewImplementationTransformationRule copies into a class to make it an
 * {@link IForkedInstanceTemplate}: a field for the transaction context and its accessors.
 */
public class ForkedInstanceTemplate implements IForkedInstanceTemplate {

    /**
     * Volatile, so a context set by one thread is seen by any other thread that reads it.
     */
    private volatile Object _fenvetraForkedTic;

    public Object getTic() {
        return _fenvetraForkedTic;
    }

    public void setTic(Object tic) {
        _fenvetraForkedTic = tic;
    }
}
