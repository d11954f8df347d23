package dev.brimevo.mixin;

import dev.brimevo.TerrainTags;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Wraps the quad output passed to each renderBlock call while a section is compiled.
 */
@Mixin(SectionCompiler.class)
public class TerrainTagSectionMixin {
    /**
     * Each block's quads go through TerrainTags on their way into the section mesh, so they carry
     * the block's kind marker and wind sections are recorded.
     */
    @ModifyArg(method = "compile", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/chunk/SectionCompiler;renderBlock(Lnet/minecraft/client/renderer/block/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/client/renderer/block/BlockQuadOutput;)V"), index = 3)
    private BlockQuadOutput tag(BlockAndTintGetter level, BlockState state, BlockPos pos, BlockQuadOutput output) {
        // Index 3 is the output argument. Level, state and position come from the same call and go
        // to renderBlock unchanged.
        return TerrainTags.output(output, state, pos);
    }
}
