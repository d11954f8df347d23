package dev.brimevo.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.SkyRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the sky renderer's private render target for reading and replacement. */
@Mixin(SkyRenderer.class)
public interface SkyTargetMixin {
    /**
     * Mutable lets the final render target field be replaced after construction.
     */
    @Accessor("renderTarget")
    RenderTarget blazma$target();

    @Accessor("renderTarget")
    @Mutable
    void blazma$target(RenderTarget target);
}
