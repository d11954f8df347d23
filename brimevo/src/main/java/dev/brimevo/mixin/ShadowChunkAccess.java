/*
 * Calls the view area's private lookup for the chunk render section that holds a given block
 * position, and exposes it to mod code.
 */
package dev.brimevo.mixin;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ViewArea.class)
public interface ShadowChunkAccess {
    @Invoker("getRenderSectionAt")
    SectionRenderDispatcher.RenderSection nahr$chunk(BlockPos pos);
}
