// Stand-in for Minecraft's TextureManager (host class): textures by id, loaded from resources into GL on first use.
package net.minecraft.client.renderer.texture;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class TextureManager implements AutoCloseable {
    private final ResourceProvider resources;
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public TextureManager(ResourceProvider resources) {
        this.resources = resources;
    }

    /**
     * The texture registered under the id; otherwise the PNG at that id is read from the
     * resources and uploaded (a magenta-black missing texture when it can't be). Needs a current GL context.
     */
    public AbstractTexture getTexture(Identifier location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = load(location);
            byPath.put(location, texture);
        }
        return texture;
    }

    /** Puts a texture under an id (closing the one it replaces), e.g. the block atlas. */
    public void register(Identifier location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier location) {
        AbstractTexture old = byPath.remove(location);
        if (old != null) old.close();
    }

    private AbstractTexture load(Identifier location) {
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                return new SimpleTexture(location.toString(), image);
            } catch (Exception e) {
                System.err.println("[TextureManager] could not load " + location + ": " + e);
            }
        }
        try (NativeImage image = TextureAtlas.missingImage()) {
            return new SimpleTexture("missing " + location, image);
        }
    }

    @Override
    public void close() {
        for (AbstractTexture texture : byPath.values()) texture.close();
        byPath.clear();
    }
}
