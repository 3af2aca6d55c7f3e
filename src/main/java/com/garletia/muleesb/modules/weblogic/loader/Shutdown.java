/*
 * Command-line entry point that gets the shared Loader and stops its Mule container on a dispatch
 * thread that uses the Mule class loader.
 */
package com.garletia.muleesb.modules.weblogic.loader;

import java.util.logging.Logger;

public class Shutdown {

    private static final Logger logger = Logger.getLogger(Loader.class.getName());

    /**
     * Application entry point.
     */
    public static void main(String[] args) {
        logger.info("Stopping Mule...");
        // main returns right away, and the non-daemon dispatch thread keeps the JVM alive until
        // stop completes.
        final Loader loader = Loader.getInstance();
        loader.runInContext(new Loader.RunnableInContext() {
            @Override
            public void run(Loader loader) {
                loader.stop();
            }
        });
    }

}
