/*
 * Tests the Loader that builds an isolated class loader from the jar folders under mule.home and
 * drives the Mule container through it. A handler on the container's logger copies each log
 * message into a shared queue, so each step can check which container calls ran, and in what
 * order, by polling that queue. The steps share the single Loader and its container: step2 creates
 * and starts it, step3 stops it, and step4 reuses it to check the context class loader. The
 * URL-order test sorts before step1 and doesn't touch the shared Loader.
 */
package com.garletia.muleesb.modules.weblogic.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The Loader instance lives once per JVM, so the steps run in name order: the failing
 * getInstance calls before Startup builds it, Shutdown after.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoaderTest {

    /**
     * Also the name of the container's logger, since it logs under its own class name;
     * Logger.getLogger returns the same instance for a name, so the handler below sees those
     * records.
     */
    private static final String CONTAINER = "org.mule.module.launcher.MuleContainer";
    private static final Logger containerLogger = Logger.getLogger(CONTAINER);
    /**
     * Unbounded and shared by all steps; each message is taken once, so the steps must read the
     * messages in the order the container logs them.
     */
    private static final BlockingQueue<String> containerLog = new LinkedBlockingQueue<String>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void catchContainerLog() {
        // Added once per class run; step1 relies on the queue still being empty at that point.
        containerLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                containerLog.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private static String nextContainerLog() throws InterruptedException {
        // Returns null after ten seconds with nothing logged, so a missing call fails the
        // assertEquals instead of hanging the test.
        return containerLog.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void classLoaderUrlsListsJarsInFolderOrder() throws Exception {
        // The folders are created out of order, and a non-jar file is included, so the result's
        // order and filtering come from classLoaderUrls, not from creation order.
        for (String name : new String[] { "opt/o.jar", "mule/m.jar", "user/u.jar", "boot/b.jar", "boot/notes.txt" }) {
            File file = new File(folder.getRoot(), "lib/" + name);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        URL[] urls = Loader.classLoaderUrls(folder.getRoot().getPath(), Loader.JAR_FOLDERS);
        // notes.txt is absent: only .jar files count, and the folders come boot, user, mule, opt.
        String[] expected = { "boot/b.jar", "user/u.jar", "mule/m.jar", "opt/o.jar" };
        assertEquals(expected.length, urls.length);
        for (int i = 0; i < expected.length; i++) {
            // Compares URI paths so file separators and escaping match on every platform.
            assertEquals(new File(folder.getRoot(), "lib/" + expected[i]).toURI().getPath(), urls[i].getPath());
        }
    }

    @Test
    public void step1GetInstanceRejectsMissingOrInvalidMuleHome() throws Exception {
        // Covers both failures: the property is unset, then it points to a regular file rather
        // than a folder.
        System.clearProperty(Loader.MULE_HOME);
        assertGetInstanceFails();
        System.setProperty(Loader.MULE_HOME, folder.newFile("not-a-folder").getPath());
        assertGetInstanceFails();
        // Non-blocking poll: any message here would mean a container was built despite the error.
        assertNull("no container is built", containerLog.poll());
    }

    private static void assertGetInstanceFails() {
        try {
            Loader.getInstance();
            fail("getInstance accepted an invalid mule.home");
        } catch (RuntimeException e) {
            assertEquals("System property mule.home is undefined or does not point to a valid directory",
                    e.getMessage());
        }
    }

    @Test
    public void step2StartupCreatesAndStartsContainer() throws Exception {
        System.setProperty(Loader.MULE_HOME, "target/mule-home");
        Startup.main(new String[0]);
        assertEquals("Mule container created", nextContainerLog());
        assertEquals("Mule started", nextContainerLog());
    }

    @Test
    public void step3ShutdownStopsTheSameContainer() throws Exception {
        Shutdown.main(new String[0]);
        assertEquals("Mule stopped", nextContainerLog());
    }

    @Test
    public void step4RunInContextRunsTaskOnThreadWithMuleClassLoader() throws Exception {
        final Loader loader = Loader.getInstance();
        final BlockingQueue<Thread> ran = new LinkedBlockingQueue<Thread>();
        loader.runInContext(new Loader.RunnableInContext() {
            @Override
            public void run(Loader given) {
                ran.add(Thread.currentThread());
            }
        });
        Thread thread = ran.poll(10, TimeUnit.SECONDS);
        assertNotSame(Thread.currentThread(), thread);
        assertSame(loader.classLoader, thread.getContextClassLoader());
        // initialize=false loads the class without running its static initialisers.
        Class.forName(CONTAINER, false, thread.getContextClassLoader());
        try {
            // The test's own loader must not find the container class, so the earlier success came
            // from the Mule class loader alone.
            Class.forName(CONTAINER, false, getClass().getClassLoader());
            fail("the stand-in container is on the test class path");
        } catch (ClassNotFoundException expected) {
        }
    }

}
