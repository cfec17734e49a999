package com.fenvetra.ee.agent.appagent.boot;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the parts of the agent that care whether the current thread runs inside a transaction.
 * The transaction monitor sets the state when a thread's transaction begins and ends; listeners
 * hear of every change of a thread's state, on that thread.
 */
public class ThreadInterceptorStateChangeNotifier {

    /**
     * Hears of the changes of a thread's transaction state, on the thread itself.
     */
    public interface IListener {
        void transactionStateChanged(boolean inTransaction);
    }

    private static final ThreadInterceptorStateChangeNotifier INSTANCE = new ThreadInterceptorStateChangeNotifier();

    /**
     * A one-element array per thread lets the flag be flipped in place without another set call.
     * It starts false.
     */
    private final ThreadLocal<boolean[]> state = new ThreadLocal<boolean[]>() {
        @Override
        protected boolean[] initialValue() {
            return new boolean[1];
        }
    };
    /**
     * The list is copy-on-write, so listeners can be added or removed during a notification; each
     * loop sees the list as it was when the loop began.
     */
    private final CopyOnWriteArrayList<IListener> listeners = new CopyOnWriteArrayList<IListener>();

    private ThreadInterceptorStateChangeNotifier() {
    }

    public static ThreadInterceptorStateChangeNotifier getInstance() {
        return INSTANCE;
    }

    public void addListener(IListener listener) {
        // Registering the same listener twice leaves one entry, so it hears each change once.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets whether the current thread runs inside a transaction; listeners hear only of real
     * changes.
     */
    public void setTransactionStateForThread(boolean inTransaction) {
        boolean[] current = state.get();
        if (current[0] == inTransaction) {
            return;
        }
        // The state is stored before any listener runs, so a listener that asks
        // isTransactionActiveForThread sees the new value. A throwing listener stops the later
        // ones, and the state stays changed.
        current[0] = inTransaction;
        for (IListener listener : listeners) {
            listener.transactionStateChanged(inTransaction);
        }
    }

    public boolean isTransactionActiveForThread() {
        return state.get()[0];
    }
}
