// Stand-in for Fabric Loader's FabricLoader: the config folder of this run and the ids of the mods found.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path configDir = Path.of("config");
    private Set<String> modIds = Set.of();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }

    /** Set by the stand-in launcher at each start. */
    public void setUp(Path configDir, Set<String> modIds) {
        this.configDir = configDir;
        this.modIds = Set.copyOf(modIds);
    }
}
