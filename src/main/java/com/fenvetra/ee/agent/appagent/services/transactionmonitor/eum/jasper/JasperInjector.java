package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.EUMMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Writes one static html chunk of a Jasper JSP split at the header or footer point, with the
 * browser agent's script between the two parts, through the page's JspWriter.
 */
public class JasperInjector implements EUMMethodInterceptorDelegatorBoot.Injector
{
    private final String first;
    private final String second;

    /**
     * splitIndex must lie within 0 to html.length(), or substring throws. For example,
     * "<head></head>" split at 6 gives "<head>" and "</head>".
     */
    public JasperInjector(String html, int splitIndex)
    {
        this.first = html.substring(0, splitIndex);
        this.second = html.substring(splitIndex);
    }

    private static void write(Object writer, String str) throws ReflectionException
    {
        ReflectionUtility.invokeMethod(writer, "write", new Class[]{String.class}, new Object[]{str});
    }

    @Override
    public void injectHeader(Object parentObj, byte[] modifiedHtmlBytes, String modifiedHtml, Object parent)
    {
        try
        {
            // The first part is always written, so the page keeps its text even when no header
            // goes in.
            write(parentObj, first);
            IEndUserDataContext context = TransactionMonitoringService.getTransactionMonitor().getEUMContext();
            // hasInjectedHeader keeps the header to at most one per context.
            if (context != null && !context.hasInjectedHeader())
            {
                String header = context.generateHeader();
                if (header != null)
                {
                    write(parentObj, header);
                    // The context is marked only after the header was written. A null header
                    // leaves the flag clear, so a later point can still inject.
                    context.notifyInjectedHeader();
                }
            }
            write(parentObj, second);
        }
        catch (Throwable e)
        {
            // Any failure, a failed write included, is rethrown as RuntimeException naming the
            // parent's class.
            throw new RuntimeException("Error during injecting EUM header " + (parent == null ? "" : parent.getClass()), e);
        }
    }

    @Override
    public void injectFooter(Object parentObj, byte[] modifiedHtmlBytes, String modifiedHtml, Object parent)
    {
        try
        {
            write(parentObj, first);
            IEndUserDataContext context = TransactionMonitoringService.getTransactionMonitor().getEUMContext();
            if (context != null && !context.hasInjectedFooter())
            {
                StringBuilder builder = new StringBuilder();
                // The context is told before the footer is generated, and marked injected only
                // after the write.
                context.notifyAboutToInjectFooter();
                context.generateFooter(builder);
                write(parentObj, builder.toString());
                context.notifyInjectedFooter();
            }
            write(parentObj, second);
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Error during injecting EUM footer " + (parent == null ? "" : parent.getClass()), e);
        }
    }
}
