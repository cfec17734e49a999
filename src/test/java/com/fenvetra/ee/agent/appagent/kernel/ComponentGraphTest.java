package com.fenvetra.ee.agent.appagent.kernel;

import dagger.Lazy;
import dagger.Module;
import dagger.Provides;

import org.junit.Test;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/**
 * The kernel component's object graph follows Dagger's rules: provider methods first, scoped
 * objects once per graph, unscoped ones anew, Provider and Lazy resolved only when asked.
 */
public class ComponentGraphTest {

    interface Greeting {
        String text();
    }

    @Module
    public static class TestModule {
        int provided;

        @Provides
        @Singleton
        public Greeting greeting() {
            provided++;
            return new Greeting() {
                @Override
                public String text() {
                    return "hello";
                }
            };
        }
    }

    /**
     * Static because Dagger calls the constructors, not the test; both counters are reset after
     * the graphs are built.
     */
    static int created;
    static int lazyCreated;

    public static class OnDemand {
        @Inject
        public OnDemand() {
            lazyCreated++;
        }
    }

    @Singleton
    public static class Shared {
        @Inject
        public Shared() {
            created++;
        }
    }

    public static class PerUse {
        final Shared shared;
        final Provider<Greeting> greeting;
        final Lazy<Shared> lazyShared;
        final Provider<OnDemand> onDemand;
        @Inject
        Greeting injectedField;

        @Inject
        public PerUse(Shared shared, Provider<Greeting> greeting, Lazy<Shared> lazyShared, Provider<OnDemand> onDemand) {
            this.shared = shared;
            this.greeting = greeting;
            this.lazyShared = lazyShared;
            this.onDemand = onDemand;
        }
    }

    @Test
    public void scopesProvidersAndMembersFollowDagger() {
        TestModule module = new TestModule();
        DaggerAgentKernelComponent.Graph parent = new DaggerAgentKernelComponent.Graph(null, module);
        // The child graph is built on the parent, so a @Singleton resolved through the child is
        // the parent's instance.
        DaggerAgentKernelComponent.Graph child = new DaggerAgentKernelComponent.Graph(parent);
        created = 0;
        lazyCreated = 0;

        PerUse a = child.get(PerUse.class);
        PerUse b = child.get(PerUse.class);

        assertNotSame(a, b);
        assertSame(a.shared, b.shared);
        assertSame(a.shared, parent.get(Shared.class));
        assertEquals(1, created);
        assertEquals("hello", a.greeting.get().text());
        // The Provider and the field injection must yield the same Greeting because its provider
        // method is @Singleton.
        assertSame(a.greeting.get(), b.injectedField);
        assertEquals(1, module.provided);
        assertSame(a.shared, a.lazyShared.get());
        // Injecting Provider<OnDemand> must not construct OnDemand.
        assertEquals(0, lazyCreated);
        // OnDemand is unscoped, so each get() builds a new one, bringing the count to 2.
        assertNotSame(a.onDemand.get(), a.onDemand.get());
        assertEquals(2, lazyCreated);
    }
}
