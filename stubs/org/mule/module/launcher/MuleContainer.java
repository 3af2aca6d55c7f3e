/*
 * Each member only logs a fixed message; args and the shutdown-hook flag are ignored, whereas
 * Mule's container actually starts and stops the runtime.
 */
package org.mule.module.launcher;

import java.util.logging.Logger;

/**
 * Stand-in for the Mule runtime's container, which can't be had here: only the members that
 * Loader calls, each logging what happened.
 */
public class MuleContainer {

    private static final Logger logger = Logger.getLogger(MuleContainer.class.getName());

    public MuleContainer(String[] args) {
        logger.info("Mule container created");
    }

    public void start(boolean registerShutdownHook) {
        logger.info("Mule started");
    }

    public void stop() {
        logger.info("Mule stopped");
    }

}
