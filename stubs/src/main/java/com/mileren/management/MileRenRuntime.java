/* Stand-in for the data space client API, which can't be had here: the client runtime. The in-memory spaces outlive it, as a real space outlives its clients. */
package com.mileren.management;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MileRenRuntime {
    private static final Logger log = LogManager.getLogger(MileRenRuntime.class);

    public static void shutdown() {
        log.info("space client runtime shut down");
    }
}
