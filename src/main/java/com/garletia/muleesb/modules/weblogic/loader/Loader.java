/*
 * Builds an isolated class loader from the jar files under a Mule home directory and drives a Mule
 * container through reflection. getInstance reads the mule.home system property, collects every
 * .jar in four lib folders and wraps them in a URLClassLoader whose parent is the system loader's
 * parent. The constructor loads the container class in that loader and creates it with an empty
 * argument array. start and stop call the container's methods reflectively, and runInContext runs
 * callbacks on new threads that use the Mule loader as their context class loader.
 */
package com.garletia.muleesb.modules.weblogic.loader;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Loader {

    public interface RunnableInContext {
        public void run(Loader loader);
    }

    /**
     * Folders under the Mule home, searched in this order; because a URLClassLoader checks its
     * URLs in order, a class present in several jars resolves from the earliest folder.
     */
    protected static final String[] JAR_FOLDERS = new String[] { "lib/boot", "lib/user", "lib/mule", "lib/opt" };
    protected static final String MULE_HOME = "mule.home";

    private static Loader instance = null;

    /**
     * Builds the single Loader lazily on the first call, and synchronization stops concurrent
     * first calls from creating two containers. A failure throws before instance is assigned, so a
     * later call tries again.
     */
    public static synchronized Loader getInstance() {
        if (instance == null) {
            String home = getMuleHome();
            URL[] classPath = classLoaderUrls(home, JAR_FOLDERS);
            final ClassLoader classLoader = createClassLoader(classPath);
            instance = new Loader(classLoader);
        }
        return instance;
    }

    private static final Logger logger = Logger.getLogger(Loader.class.getName());

    protected final Class<?> muleContainerClass;
    protected final Object muleContainer;
    protected final ClassLoader classLoader;

    protected Loader(final ClassLoader classLoader) {
        try {
            this.classLoader = classLoader;
            // Passing true runs the container class's static initializers now, inside the Mule
            // loader.
            this.muleContainerClass = Class.forName("org.mule.module.launcher.MuleContainer", true, classLoader);
            this.muleContainer = createMuleContainer();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void start() {
        try {
            // Looks up start(boolean) and passes true.
            Method startMethod = this.muleContainerClass.getMethod("start", boolean.class);
            startMethod.invoke(this.muleContainer, true);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        try {
            Method stopMethod = this.muleContainerClass.getMethod("stop");
            stopMethod.invoke(this.muleContainer);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns once the thread has started, and the task runs asynchronously. The lock only
     * serialises thread creation, not the tasks themselves.
     */
    public synchronized void runInContext(final RunnableInContext task) {

        final Loader loader = this;

        // Run the task on a new thread whose context class loader is the Mule class loader
        final Thread dispatchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                task.run(loader);
            }
        });
        dispatchThread.setContextClassLoader(this.classLoader);
        dispatchThread.start();
    }

    protected static URL[] classLoaderUrls(String muleHome, String[] jarFolders) {
        ArrayList<URL> urls = new ArrayList<URL>();

        final FileFilter jarExtensionFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".jar");
            }
        };

        for (String folder : jarFolders) {
            String path = Paths.get(muleHome, folder).toString();

            // Get all the jar files
            for (File file : new File(path).listFiles(jarExtensionFilter)) {
                try {
                    urls.add(new URL("file://" + file.getAbsolutePath()));
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return urls.toArray(new URL[0]);
    }

    protected static ClassLoader createClassLoader(final URL[] classpathUrls) {
        logger.log(Level.INFO, String.format("Mule: loading classpath (%d urls)", classpathUrls.length));
        for (final URL url : classpathUrls) {
            logger.log(Level.FINE, "-> " + url.toString());
        }

        //Use the appropriate method to get the java home classloader
        final ClassLoader javaExtClassLoader = ClassLoader.getSystemClassLoader().getParent();
        return new URLClassLoader(classpathUrls, javaExtClassLoader);
    }

    protected static String getMuleHome() {
        String home = System.getProperty(MULE_HOME);

        logger.log(Level.INFO, String.format("Mule: loading runtime from %s = %s", MULE_HOME, home));

        // Fails fast when the property is missing or names something that is not a directory.
        if (home == null || !(new File(home).isDirectory())) {
            String message = String.format("System property %s is undefined or does not point to a valid directory",
                    MULE_HOME);
            throw new RuntimeException(message);
        }
        return home;
    }

    protected Object createMuleContainer() {
        try {
            // The empty array serves as the container's command-line arguments. args.getClass()
            // selects the String[] constructor, and wrapping args in Object[] keeps varargs
            // newInstance from spreading it.
            final String[] args = new String[0];
            final Constructor<?> constructor = this.muleContainerClass.getConstructor(args.getClass());
            final Object[] params = { args };
            return constructor.newInstance(params);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

}
