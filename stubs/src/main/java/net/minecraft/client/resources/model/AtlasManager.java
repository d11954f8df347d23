// Stand-in for Minecraft's AtlasManager (host class): the texture atlases by id.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public AtlasManager() {}

    public void register(TextureAtlas atlas) { atlases.put(atlas.location(), atlas); }

    /** The atlas with that id; throws when there is none. */
    public TextureAtlas getAtlasOrThrow(Identifier location) {
        TextureAtlas atlas = atlases.get(location);
        if (atlas == null) throw new IllegalArgumentException("No atlas " + location);
        return atlas;
    }
}
