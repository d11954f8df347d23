/*
 * Returns the location of the texture bound as Sampler0 in a render type's setup, or empty when
 * there is none.
 */
package dev.brimevo.compat;

import dev.brimevo.mixin.ShadowLayerAccess;

import java.util.Optional;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public final class LayerTextures {
	public static Optional<Identifier> id(RenderType layer) {
		var texture = ((ShadowLayerAccess) layer).blazma$setup().textures.get("Sampler0");
		return texture == null ? Optional.empty() : Optional.of(texture.location());
	}
}
