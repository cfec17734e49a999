package com.fenvetra.ee.agent.appagent.java9;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * {@link IJava9Util} through the agent's Instrumentation (Instrumentation.redefineModule). Without
 * an Instrumentation that can modify modules the operations do nothing.
 */
public class Java9Util implements IJava9Util {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.Java9Util");

    private final Instrumentation instrumentation;

    public Java9Util(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public Object getModuleForClass(Class<?> cls) {
        return cls == null ? null : cls.getModule();
    }

    public void addExportsToAll(Object module, String[] packages) {
        // Unnamed modules already export every package. Modules the Instrumentation cannot modify
        // are left as they are.
        if (!(module instanceof Module) || packages == null || !canModify((Module) module)) {
            return;
        }
        Set<Module> targets = unnamedModules((Module) module);
        Map<String, Set<Module>> exports = new HashMap<String, Set<Module>>();
        for (String pkg : packages) {
            // Every package maps to the same target set.
            exports.put(pkg, targets);
        }
        redefine((Module) module, exports, Collections.<String, Set<Module>>emptyMap());
    }

    public void addOpensToAgent(Class<?> cls) {
        Module module = cls.getModule();
        Module agentModule = Java9Util.class.getModule();
        // Only calls redefineModule when something changes: not for the agent's own module, and
        // not when the package is already open to it.
        if (module == agentModule || !canModify(module) || module.isOpen(cls.getPackageName(), agentModule)) {
            return;
        }
        Map<String, Set<Module>> opens = new HashMap<String, Set<Module>>();
        opens.put(cls.getPackageName(), Collections.singleton(agentModule));
        redefine(module, Collections.<String, Set<Module>>emptyMap(), opens);
    }

    public void addReadsToAgent(Object module) {
        Module agentModule = Java9Util.class.getModule();
        // Skips the agent's own module and modules that already read it, so only real changes are
        // redefined.
        if (!(module instanceof Module) || module == agentModule || ((Module) module).canRead(agentModule)
                || !canModify((Module) module)) {
            return;
        }
        try {
            instrumentation.redefineModule((Module) module, Collections.singleton(agentModule),
                    Collections.<String, Set<Module>>emptyMap(), Collections.<String, Set<Module>>emptyMap(),
                    Collections.<Class<?>>emptySet(), Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
        } catch (RuntimeException e) {
            logger.warn("Could not let module " + ((Module) module).getName() + " read the agent", e);
        }
    }

    private boolean canModify(Module module) {
        // The null check comes first, so a missing Instrumentation never reaches
        // isModifiableModule.
        return instrumentation != null && module.isNamed() && instrumentation.isModifiableModule(module);
    }

    private static Set<Module> unnamedModules(Module module) {
        Set<Module> targets = new HashSet<Module>();
        // Targets are the agent's module, the system loader's unnamed module, and the module's own
        // loader's unnamed module.
        targets.add(Java9Util.class.getModule());
        targets.add(ClassLoader.getSystemClassLoader().getUnnamedModule());
        ClassLoader loader = module.getClassLoader();
        // A null loader means the bootstrap loader, which has no ClassLoader object to ask for an
        // unnamed module.
        if (loader != null) {
            targets.add(loader.getUnnamedModule());
        }
        return targets;
    }

    private void redefine(Module module, Map<String, Set<Module>> exports, Map<String, Set<Module>> opens) {
        try {
            instrumentation.redefineModule(module, Collections.<Module>emptySet(), exports, opens,
                    Collections.<Class<?>>emptySet(), Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
        } catch (RuntimeException e) {
            // A failed redefinition is only logged, so callers never see the exception.
            logger.warn("Could not change the access of module " + module.getName(), e);
        }
    }
}
