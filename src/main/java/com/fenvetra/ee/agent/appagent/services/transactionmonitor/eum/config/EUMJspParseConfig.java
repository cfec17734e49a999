package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.JspRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMJspServiceMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper.JasperJspParser;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;

/**
 * How the generated class of a JSP is instrumented for script injection: which classes and method
 * (the service method), which writer calls carry static html ("write" with "string" and/or
 * "bytes" arguments), the writer class and the argument holding the html, and the instructions
 * handler that splits the html.
 */
public class EUMJspParseConfig
{
    public static final String JSP_SERVICE_METHOD = "_jspService";

    private ClassMethodFilter classMethodFilter;
    private String injectionMethod;
    private String injectionTypes;
    private String writerClass;
    private String writerMethod;
    private int htmlArgumentIndex;
    private Class<?> instructionsHandler;

    /**
     * A configuration for the JSPs a parser rule names (by generated class name); they are parsed
     * like Jasper's.
     */
    public static EUMJspParseConfig parse(EUMParserRule parserRule, IJava9Util java9Util)
    {
        EUMJspParseConfig config = new EUMJspParseConfig();
        config.setClassMethodFilter(new MatchClassNameFilter(StringMatchConverter.convertToStringMatchBoot(parserRule.getJspMatch()),
                new MethodInfo(JSP_SERVICE_METHOD)));
        config.setInjectionOptions("write", "string");
        config.setParseOptions("javax/servlet/jsp/JspWriter", "write", 0);
        config.setInstructionsHandler(JasperJspParser.class);
        return config;
    }

    public void setClassMethodFilter(ClassMethodFilter classMethodFilter)
    {
        this.classMethodFilter = classMethodFilter;
    }

    public ClassMethodFilter getClassMethodFilter()
    {
        return classMethodFilter;
    }

    public void setInjectionOptions(String method, String types)
    {
        this.injectionMethod = method;
        this.injectionTypes = types;
    }

    public String getInjectionMethod()
    {
        return injectionMethod;
    }

    public boolean injectsType(String type)
    {
        if (injectionTypes == null)
        {
            return false;
        }
        for (String t : injectionTypes.split(","))
        {
            if (t.trim().equalsIgnoreCase(type))
            {
                return true;
            }
        }
        return false;
    }

    public void setParseOptions(String writerClass, String writerMethod, int htmlArgumentIndex)
    {
        this.writerClass = writerClass;
        this.writerMethod = writerMethod;
        this.htmlArgumentIndex = htmlArgumentIndex;
    }

    public String getWriterClass()
    {
        return writerClass;
    }

    public String getWriterMethod()
    {
        return writerMethod;
    }

    public int getHtmlArgumentIndex()
    {
        return htmlArgumentIndex;
    }

    public void setInstructionsHandler(Class<?> instructionsHandler)
    {
        this.instructionsHandler = instructionsHandler;
    }

    public Class<?> getInstructionsHandler()
    {
        return instructionsHandler;
    }

    public JspRule createRule()
    {
        return new JspRule(classMethodFilter, EUMJspServiceMarkerInterceptor.class, this);
    }
}
