/*
 * Clears the wind terrain tags after the level extractor is given a new level or told that
 * everything changed.
 */
package dev.brimevo.mixin;

import dev.brimevo.TerrainTags;

import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
public class TerrainTagWorldMixin {
    @Inject(method = {"setLevel", "allChanged"}, at = @At("RETURN"))
    private void clear(CallbackInfo ci) { TerrainTags.clearWind(); }
}
