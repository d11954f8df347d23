/*
 * Brackets each level render with the native passes. At the start, NativePasses.begin receives the
 * camera's view rotation, the projection converted by DepthState.legacy and the game renderer's
 * main camera. When render returns, NativePasses.finish runs.
 */
package dev.brimevo.mixin;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.NativePasses;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class World12111Mixin {
    @Inject(method = "render", at = @At("HEAD"))
    private void begin(
        final GraphicsResourceAllocator allocator,
        final boolean renderBlockOutline,
        final CameraRenderState camera,
        final GpuBufferSlice levelFog,
        final Vector4f blockBreakingProgress,
        final boolean renderSky,
        final boolean advanceTicks,
        final CallbackInfo ci
    ) {
        final Minecraft mc = Minecraft.getInstance();
        NativePasses.begin(camera.viewRotationMatrix, DepthState.legacy(camera.projectionMatrix), mc.gameRenderer.mainCamera());
    }

    /**
     * A RETURN hook fires on each normal return but not when render throws, so in that case begin
     * has no matching finish.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void finish(final CallbackInfo ci) {
        NativePasses.finish();
    }
}
