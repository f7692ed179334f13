/*
 * Supplies the JUnit runner for the Robolectric tests: it changes how the sandbox loads classes
 * and swaps in a lifecycle that resets the app before every test.
 */
package com.dorvarix.android.text;

import org.junit.runners.model.FrameworkMethod;
import org.robolectric.DefaultTestLifecycle;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Method;

/**
 * The one runner of every Robolectric test: android-all carries a few stray org.apache.http classes that
 * would win over httpclient's inside the sandbox, so that package is left to the application class loader.
 * Each test starts as a new process of the app would (AppHost.newProcess).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's default configuration and only adds org.apache.http. as a
        // package the sandbox does not load itself.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return NewProcess.class;
    }

    /** Runs inside the sandbox before each test. */
    public static class NewProcess extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            // Runs after the default lifecycle's own preparation, inside each test's sandbox.
            AppHost.newProcess();
        }
    }
}
