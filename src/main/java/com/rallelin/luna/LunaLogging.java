/*
 * Keeps one shared java.util.logging logger for the package; the private constructor prevents
 * instances.
 */
package com.rallelin.luna;

import java.util.logging.Logger;

/**
 * The provider's java.util.logging logger, "com.rallelin.luna".
 */
public final class LunaLogging {
    private static final Logger LOGGER = Logger.getLogger("com.rallelin.luna");

    private LunaLogging() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
