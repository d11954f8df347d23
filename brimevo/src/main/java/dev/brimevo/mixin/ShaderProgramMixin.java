/*
 * Ties the mod's per-program state to the shader program lifecycle. Just before a program unbinds,
 * the end-portal, material-atlas and sprite-bounds helpers receive the program's OpenGL reference.
 * After a bind, a fixed series of helpers applies its state to the program. When the water
 * renderer is in its reflection pass and the bound program is the water program, blending and
 * depth writes are then turned off.
 */
package dev.brimevo.mixin;

import dev.brimevo.AtlasSpriteBounds;
import dev.brimevo.CinematicMaterials;
import dev.brimevo.Daylighting;
import dev.brimevo.EndEnvironment;
import dev.brimevo.EndPortalDesign;
import dev.brimevo.HorizonAtmosphere;
import dev.brimevo.LocalReceiverMask;
import dev.brimevo.MaterialAtlas;
import dev.brimevo.NetherEnvironment;
import dev.brimevo.PortalOptics;
import dev.brimevo.RainRipples;
import dev.brimevo.RenderCompat21;
import dev.brimevo.SunDisk;
import dev.brimevo.WaterRenderer;
import dev.brimevo.WaterRipples;
import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderProgram.class)
public abstract class ShaderProgramMixin {
    @Inject(method = "unbind", at = @At("HEAD"))
    private void nahr$restoreMaterialMaps(final CallbackInfo ci) {
        // The hook runs at the head, so the original unbind body has not run yet when these three
        // cleanups see the program.
        final int program = ((ShaderProgram) (Object) this).getGlRef();
        EndPortalDesign.unbind(program);
        MaterialAtlas.unbind(program);
        AtlasSpriteBounds.unbind(program);
    }

    /** Applies the mod's per-program state after a shader program is bound. */
    @Inject(method = "bind", at = @At("RETURN"))
    private void nahr$applyProgramState(final CallbackInfo ci) {
        RenderCompat21.bind((ShaderProgram) (Object) this);
        LocalReceiverMask.bind((ShaderProgram) (Object) this);
        Daylighting.bind((ShaderProgram) (Object) this);
        CinematicMaterials.bind((ShaderProgram) (Object) this);
        EndEnvironment.bind((ShaderProgram) (Object) this);
        NetherEnvironment.bind((ShaderProgram) (Object) this);
        PortalOptics.bind((ShaderProgram) (Object) this);
        EndPortalDesign.bind((ShaderProgram) (Object) this);
        HorizonAtmosphere.bindFogUniform((ShaderProgram) (Object) this);
        WaterRipples.bind((ShaderProgram) (Object) this);
        RainRipples.bind((ShaderProgram) (Object) this);
        SunDisk.apply((ShaderProgram) (Object) this);
        // This check comes after every helper, so the blend and depth-mask changes here are the
        // last state changes of the bind. Other programs, and the water program outside the
        // reflection pass, keep whatever the helpers left.
        if (WaterRenderer.isReflectionPass()
            && (Object) this == WaterRenderer.program()) {
            RenderSystem.disableBlend();
            RenderSystem.depthMask(false);
        }
    }
}
