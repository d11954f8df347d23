/*
 * Overrides fog color and range for the horizon atmosphere, Nether, End and underwater cases.
 * computeFogColor runs each eligible case in order, with later ones replacing the color and
 * underwater last, then stores RenderSystem's fog start and end. updateBuffer swaps those stored
 * values into its first two float arguments only when some case applied.
 */
package dev.brimevo.mixin;

import dev.brimevo.EndEnvironment;
import dev.brimevo.HorizonAtmosphere;
import dev.brimevo.NetherEnvironment;
import dev.brimevo.WaterConfig;
import dev.brimevo.compat.Environment;
import dev.brimevo.compat.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FogRenderer.class)
public class Fog12111Mixin {
    /**
     * This is reset at each computeFogColor call, so a frame where no case applies leaves
     * updateBuffer's arguments unchanged.
     */
    @Unique private boolean blazma$custom;
    @Unique private float blazma$start;
    @Unique private float blazma$end;

    @Inject(method = "computeFogColor", at = @At("RETURN"))
    private void color(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                       float skyDarken, Vector4f color, CallbackInfo ci) {
        float[] rgb = {color.x, color.y, color.z};
        blazma$custom = false;
        // Render distance counts 16-block chunks, so 12 chunks gives 192 blocks.
        float blocks = renderDistance * 16;
        if (HorizonAtmosphere.eligible(camera)) {
            rgb = HorizonAtmosphere.horizonColor(camera, level, partialTick, color.x, color.y, color.z);
            HorizonAtmosphere.terrainRange(camera, blocks, false, partialTick);
            blazma$custom = true;
        }
        if (NetherEnvironment.eligible(camera)) {
            // The Nether fog starts from the current rgb, so it builds on the horizon color if
            // that case also ran.
            rgb = NetherEnvironment.fog(rgb[0], rgb[1], rgb[2]);
            NetherEnvironment.range(blocks);
            blazma$custom = true;
        }
        if (EndEnvironment.eligible(camera)) {
            rgb = new float[]{.045f, .035f, .085f};
            EndEnvironment.range(blocks);
            blazma$custom = true;
        }
        if (WaterConfig.INSTANCE.enabled && camera.getFluidInCamera() == FogType.WATER
                && (!(camera.entity() instanceof LivingEntity living)
                || (!living.hasEffect(MobEffects.BLINDNESS) && !living.hasEffect(MobEffects.DARKNESS)))) {
            float sky = level.getBrightness(LightLayer.SKY, BlockPos.containing(camera.position())) / 15f;
            float angle = Environment.skyAngle(level, partialTick) * (float) Math.PI * 2f;
            // Worked: full sky light, skyAngle 0 and no rain give day = .10 + .90 = 1.0, so the
            // color is (.09, .48, .52). Full rain scales the second term by .35, giving .415. At
            // night the cosine is clamped to 0, leaving .10.
            float day = .10f + .90f * Math.max(0f, (float) Math.cos(angle)) * sky * (1f - level.getRainLevel(partialTick) * .65f);
            rgb = new float[]{.09f * day, .48f * day, .52f * day};
            // At 192 blocks, this puts fog start at 768 and end at 784.
            RenderSystem.setShaderFogStart(blocks * 4f);
            RenderSystem.setShaderFogEnd(blocks * 4f + 16f);
            blazma$custom = true;
        }
        // These are read after every case above has run, so updateBuffer later gets whatever start
        // and end RenderSystem holds at this point.
        blazma$start = RenderSystem.getShaderFogStart();
        blazma$end = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogColor(rgb[0], rgb[1], rgb[2], 1f);
        // Only rgb is replaced; alpha keeps vanilla's value.
        color.set(rgb[0], rgb[1], rgb[2], color.w);
    }

    @ModifyVariable(method = "updateBuffer(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float environmentStart(float value) { return blazma$custom ? blazma$start : value; }

    @ModifyVariable(method = "updateBuffer(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private float environmentEnd(float value) { return blazma$custom ? blazma$end : value; }
}
