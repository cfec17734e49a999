package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOEntryPointDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Java agent's entry point delegates, built by the injector.
 */
@Singleton
public class EntryPointDelegateContainer
{
    private final List<IEntryPointDelegate> entryPointDelegates;

    @Inject
    public EntryPointDelegateContainer(ServletEntryPointDelegate servletEntryPointDelegate, POJOEntryPointDelegate pojoEntryPointDelegate)
    {
        List<IEntryPointDelegate> list = new ArrayList<IEntryPointDelegate>();
        add(list, servletEntryPointDelegate, "SERVLET");
        add(list, pojoEntryPointDelegate, "POJO");
        // Unmodifiable list in the order servlet, then POJO. A null delegate leaves a shorter
        // list.
        this.entryPointDelegates = Collections.unmodifiableList(list);
    }

    private static void add(List<IEntryPointDelegate> list, IEntryPointDelegate delegate, String type)
    {
        if (delegate != null)
        {
            // A type string the delegate already has wins. The given type only fills in a missing
            // one, and only on AEntryPointDelegate.
            if (delegate.getEntryPointTypeString() == null && delegate instanceof com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate)
            {
                ((com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate) delegate).setEntryPointTypeString(type);
            }
            list.add(delegate);
        }
    }

    public List<IEntryPointDelegate> getEntryPointDelegates()
    {
        return entryPointDelegates;
    }
}
