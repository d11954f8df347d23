/*
 * Tints portal particles once they are constructed, only while the camera is eligible for the End
 * environment. It uses the same name-based color choice as the breath and end rod hooks.
 */
package dev.brimevo.mixin;

import dev.brimevo.EndEnvironment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.PortalParticle;
import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PortalParticle.class)
public class EndParticleMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void chroma(CallbackInfo ci) {
        if (!EndEnvironment.eligible(Minecraft.getInstance().gameRenderer.mainCamera())) return;
        if ((Object)this instanceof SingleQuadParticle p) {
            // The name PortalParticle matches neither check, so it gets the last color (.40, .48,
            // .94). Subclasses are matched by their own simple names.
            String name = p.getClass().getSimpleName();
            if (name.contains("EndRod")) p.setColor(.64f, .58f, 1f);
            else if (name.contains("DragonBreath")) p.setColor(.62f, .25f, .94f);
            else p.setColor(.40f, .48f, .94f);
        }
    }
}
