/*
 * Tags fluid vertices by kind in the alpha byte of their color. tesselate records a per-thread
 * marker for water, lava or any other fluid, each vertex call rewrites its color's top byte with
 * it, and the marker is removed when tesselate returns.
 */
package dev.brimevo.mixin;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FluidRenderer.class)
public class FluidRendererMixin {
    /**
     * Because this is a ThreadLocal, each thread keeps its own marker. The default of 255 applies
     * to any vertex call made outside a tesselate.
     */
    @Unique private final ThreadLocal<Integer> blazma$marker = ThreadLocal.withInitial(() -> 255);

    @Inject(method = "tesselate", at = @At("HEAD"))
    private void identify(BlockAndTintGetter level, BlockPos pos, FluidRenderer.Output output,
                          BlockState state, FluidState fluid, CallbackInfo ci) {
        blazma$marker.set(fluid.is(FluidTags.WATER) ? 254 : fluid.is(FluidTags.LAVA) ? 246 : 255);
    }

    @ModifyVariable(method = "vertex", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int marker(int color) { return (color & 0x00ffffff) | (blazma$marker.get() << 24); }

    @Inject(method = "tesselate", at = @At("RETURN"))
    private void clear(CallbackInfo ci) { blazma$marker.remove(); }
}
