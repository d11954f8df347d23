// Stand-in for Minecraft's RenderSetup (host class): the textures a render type binds, by sampler name.
package net.minecraft.client.renderer.rendertype;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RenderSetup {
    /** Sampler name (e.g. "Sampler0") to texture id. */
    public final Map<String, TextureBinding> textures;

    public RenderSetup(Map<String, TextureBinding> textures) {
        this.textures = Collections.unmodifiableMap(new LinkedHashMap<>(textures));
    }

    public record TextureBinding(Identifier location) {}

    @Override
    public String toString() { return textures.toString(); }
}
