/*
 * Recolors each dragon breath particle at the end of its constructor while the camera is eligible
 * for the End environment. The tint is picked from the particle's runtime class name.
 */
package dev.brimevo.mixin;

import dev.brimevo.EndEnvironment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.DragonBreathParticle;
import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DragonBreathParticle.class)
public class EndBreathMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void chroma(CallbackInfo ci) {
        if (!EndEnvironment.eligible(Minecraft.getInstance().gameRenderer.mainCamera())) return;
        if ((Object)this instanceof SingleQuadParticle p) {
            // getClass gives the runtime class, so a subclass whose simple name lacks both
            // "EndRod" and "DragonBreath" falls through to the last color (.40, .48, .94).
            String name = p.getClass().getSimpleName();
            if (name.contains("EndRod")) p.setColor(.64f, .58f, 1f);
            else if (name.contains("DragonBreath")) p.setColor(.62f, .25f, .94f);
            else p.setColor(.40f, .48f, .94f);
        }
    }
}
