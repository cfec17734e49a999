package com.fenvetra.ee.agent.appagent.services.bciengine.inline.template;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Retransforms the classes named in a node property (a comma-separated list) whenever the property
 * changes, so that an operator can have classes loaded before their rules were in place rewritten.
 * Creating this singleton registers it for node property changes.
 */
@Singleton
@NodePropertyListener(id = "InlineRetransformationHelper")
public class InlineRetransformationHelper {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.InlineRetransformationHelper");

    private static final String RETRANSFORM_CLASSES = "retransform-classes";
    private static volatile IBCIEngineService bciEngine;

    @Inject
    public InlineRetransformationHelper(IConfigManager configManager, IBCIEngineService bciEngineService) {
        bciEngine = bciEngineService;
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = RETRANSFORM_CLASSES,
            description = "comma-separated names of classes to retransform",
            defaultValue = "")
    public static void setRetransformClasses(String classNames) {
        IBCIEngineService engine = bciEngine;
        String[] names = parse(classNames);
        if (engine == null || names.length == 0) {
            return;
        }
        logger.info("Retransforming classes " + classNames);
        try {
            engine.retransformClassNames(names);
        } catch (UnableToRetransformException e) {
            e.sendError(logger, InlineRetransformationHelper.class.getSimpleName() + ".setRetransformClasses()");
        }
    }

    static String[] parse(String classNames) {
        List<String> names = new ArrayList<String>();
        if (classNames != null) {
            for (String name : classNames.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names.toArray(new String[0]);
    }
}
