/*
 * Elapsed-time logger. Call start, then stop; stop writes the wall-clock milliseconds since start
 * at debug level to the "util" logger.
 */
package com.pelvemex.util;

import org.apache.log4j.Logger;

/**
 * Measures the time between start and stop and logs it under the timer's name.
 */
public class PerformanceTimer {
    private static final Logger logger = Logger.getLogger("util");

    private String name;
    private long startTimeInMs;

    public PerformanceTimer(String name) {
        this.name = name;
    }

    public void start() {
        startTimeInMs = System.currentTimeMillis();
    }

    /**
     * Can be called more than once; each call measures from the most recent start.
     */
    public void stop() {
        logger.debug(name + " took " + (System.currentTimeMillis() - startTimeInMs) + " ms");
    }
}
