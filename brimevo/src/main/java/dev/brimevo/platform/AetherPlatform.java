/*
 * Wraps Fabric loader queries for the config directory and loaded-mod checks behind one shared
 * instance.
 */
package dev.brimevo.platform;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class AetherPlatform {
    /**
     * Built once at class load, so getInstance always returns this object.
     */
    private static final AetherPlatform INSTANCE = new AetherPlatform();

    public static AetherPlatform getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    public boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }
}
