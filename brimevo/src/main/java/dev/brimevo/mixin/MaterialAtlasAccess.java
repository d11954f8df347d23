/*
 * Reads a texture atlas's private map from identifier to sprite, so callers can look up an atlas
 * sprite by its identifier.
 */
package dev.brimevo.mixin;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureAtlas.class)
public interface MaterialAtlasAccess {
    @Accessor("texturesByName")
    Map<Identifier, TextureAtlasSprite> nahr$sprites();
}
