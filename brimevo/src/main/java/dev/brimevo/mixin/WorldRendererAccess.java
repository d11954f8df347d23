/*
 * Returns the level renderer's view area of chunk render sections and its sky renderer.
 * SkyTargetMixin can then reach that sky renderer's render target.
 */
package dev.brimevo.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes private level renderer state. */
@Mixin(LevelRenderer.class)
public interface WorldRendererAccess {
    @Accessor("viewArea")
    ViewArea nahr$chunks();

    @Accessor("skyRenderer")
    SkyRenderer blazma$sky();
}
