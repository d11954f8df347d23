package dev.brimevo.mixin;

import dev.cynevo.CloudConfig;
import dev.cynevo.CloudRenderer;
import dev.brimevo.CloudDetail;
import dev.brimevo.CloudEvolution;
import dev.brimevo.CloudLighting;
import dev.brimevo.StormWeather;
import dev.brimevo.compat.DepthShader;

import org.joml.Matrix4f;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Patches CyneVo's cloud renderer: edge smoothing, detail resolution and steps, the
 * extended cloud shader source, and per-frame evolution, storm, lighting and detail uniforms.
 */
@Mixin(value = CloudRenderer.class, remap = false)
public class CloudEvolutionMixin {

    /** Lets {@link CloudDetail} decide whether edge smoothing is used. */
    @Redirect(method = "render",
            at = @At(value = "FIELD", target = "Ldev/cynevo/CloudConfig$StyleSettings;edgeAA:Z", opcode = Opcodes.GETFIELD))
    private static boolean smoothClouds(CloudConfig.StyleSettings settings) {
        // The style's own edgeAA flag is passed through, so the flag still decides unless
        // CloudDetail overrides it.
        return CloudDetail.smooth(settings.edgeAA);
    }

    /** Treats the style as part of the smooth family when {@link CloudDetail} asks for it. */
    @Redirect(method = "render",
            at = @At(value = "INVOKE", target = "Ljava/lang/String;startsWith(Ljava/lang/String;)Z"))
    private static boolean smoothFamily(String style, String prefix) {
        return style.startsWith(prefix) || CloudDetail.smooth(false);
    }

    /**
     * Resolution divisor and step count go through CloudDetail, so detail settings can change
     * quality without editing the stored style.
     */
    @Redirect(method = "render",
            at = @At(value = "FIELD", target = "Ldev/cynevo/CloudConfig$StyleSettings;resolutionDivisor:I", opcode = Opcodes.GETFIELD))
    private static int detailResolution(CloudConfig.StyleSettings settings) {
        return CloudDetail.divisor(settings.resolutionDivisor);
    }

    @Redirect(method = "render",
            at = @At(value = "FIELD", target = "Ldev/cynevo/CloudConfig$StyleSettings;steps:I", opcode = Opcodes.GETFIELD))
    private static int detailSteps(CloudConfig.StyleSettings settings) {
        return CloudDetail.steps(settings.steps);
    }

    /** Extends the cloud shader source and adapts it for depth before it is compiled. */
    @ModifyArg(method = "shader",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL32C;glShaderSource(ILjava/lang/CharSequence;)V"),
            index = 1)
    private static CharSequence extend(CharSequence source) {
        // Order matters: evolution code is added first, then the depth adaptation runs on the full
        // source.
        return DepthShader.adapt(CloudEvolution.extend(source.toString()));
    }

    /** Binds the cloud shader and applies evolution, storm, lighting and detail state before the first draw. */
    @Inject(method = "render",
            at = @At(value = "INVOKE", target = "Ldev/brimevo/compat/DepthShader;drawArrays(III)V", ordinal = 0))
    private static void evolve(Matrix4f view, Matrix4f projection, float cloudTime, double cameraX, double cameraY, double cameraZ, CallbackInfoReturnable<Boolean> ci) {
        DepthShader.bindCloud();
        CloudEvolution.apply(cloudTime);
        StormWeather.apply(cloudTime);
        CloudLighting.apply(cloudTime);
        CloudDetail.apply();
    }
}
