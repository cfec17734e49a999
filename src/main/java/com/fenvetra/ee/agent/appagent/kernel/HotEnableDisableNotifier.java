package com.fenvetra.ee.agent.appagent.kernel;

import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tells its observers when the agent is switched off and on while running: each observer's
 * update receives {@code Boolean.FALSE} on a hot disable and {@code Boolean.TRUE} on a hot enable.
 */
@Singleton
public class HotEnableDisableNotifier extends Observable {

    @Inject
    public HotEnableDisableNotifier() {
    }

    public void registerHotEnableDisableObserver(Observer observer) {
        addObserver(observer);
    }

    public void deregisterEnableDisableListeners(Observer observer) {
        deleteObserver(observer);
    }

    public void notifyHotDisable() {
        notifyAll(Boolean.FALSE);
    }

    public void notifyHotEnable() {
        notifyAll(Boolean.TRUE);
    }

    private void notifyAll(Boolean enabled) {
        // Observable.notifyObservers does nothing unless changed is set, and it clears the flag
        // afterwards. Observers run on the calling thread.
        setChanged();
        notifyObservers(enabled);
    }
}
