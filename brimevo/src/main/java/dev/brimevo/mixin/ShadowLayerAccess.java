/*
 * Reads the private render setup stored in a render type, which the type draws with.
 */
package dev.brimevo.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface ShadowLayerAccess {
    @Accessor("state")
    RenderSetup blazma$setup();
}
