/*
 * Reports client chunk-cache changes to PhotonWaterRenderer. After a chunk is replaced with packet
 * data, the chunk that the original method returns goes to chunkLoaded. After a chunk is dropped,
 * the argument-free geometryChanged is called, unlike the block-level hook in
 * ShadowBlockUpdateMixin, which passes a position and a state.
 */
package dev.brimevo.mixin;

import dev.brimevo.PhotonWaterRenderer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientChunkCache.class)
public class PhotonChunkChangeMixin {
    @Inject(method = "replaceWithPacketData", at = @At("RETURN"))
    private void loaded(CallbackInfoReturnable<LevelChunk> ci) {
        PhotonWaterRenderer.chunkLoaded(ci.getReturnValue());
    }

    @Inject(method = "drop", at = @At("RETURN"))
    private void unloaded(CallbackInfo ci) {
        PhotonWaterRenderer.geometryChanged();
    }
}
