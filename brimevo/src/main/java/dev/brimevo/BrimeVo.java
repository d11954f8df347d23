/*
 * Holds the shared logger and the client start-up hook, which loads WaterConfig before logging
 * readiness.
 */
package dev.brimevo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrimeVo {
    public static final Logger LOG = LoggerFactory.getLogger("BrimeVo");

    public static void initializeClient() {
        WaterConfig.load();
        LOG.info("Nahr Water: standalone renderer initialized; no shader-loader mods required.");
    }
}
