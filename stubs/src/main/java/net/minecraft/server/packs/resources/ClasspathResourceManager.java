// Stand-in for the host's resource loading: one pack made of the class path's assets/<namespace>/<path> files.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

public class ClasspathResourceManager implements ResourceManager {
    private final ClassLoader loader;
    private final PackResources pack;

    public ClasspathResourceManager(ClassLoader loader, String packId) {
        this.loader = loader;
        this.pack = () -> packId;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        URL url = loader.getResource(path);
        if (url == null) return Optional.empty();
        return Optional.of(new Resource(pack, () -> loader.getResourceAsStream(path)));
    }

    /**
     * Always one pack, unlike Minecraft's manager, where a later pack's file hides an earlier
     * pack's.
     */
    @Override
    public Stream<PackResources> listPacks() {
        return Stream.of(pack);
    }
}
