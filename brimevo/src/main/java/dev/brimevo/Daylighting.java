/*
 * Computes the shared daylight state once per frame and uploads it to each shader program that
 * declares the daylight uniforms. frame() fills static fields (sun direction, day weight, moon
 * phase loss, palette colors) and bind() reads them, so frame() must run before the binds of a
 * frame. The externally set inWorld flag zeroes the day and night weights for programs bound
 * outside the world. reset() drops the cached uniform locations and resets the meteor uniforms.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;
import dev.brimevo.compat.ShaderProgram;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;

import org.lwjgl.opengl.GL20;

/** Binds daylight uniforms, blended with moon colors for the shadow receiver at night. */
public final class Daylighting {
    /**
     * Uniform locations per GL program id, in the order of the names array in bind; -1 marks an
     * uniform the program lacks.
     */
    private static final Map<Integer, int[]> cache = new HashMap<>();
    private static final float[] colors = new float[9];
    /**
     * Laid out like DaylightPalette.sample output: sun, sky and ground RGB triples.
     */
    private static final float[] moon = {0.06528f, 0.09216f, 0.14976f, 0.08f, 0.101f, 0.141f, 0.02625f, 0.04125f, 0.07125f};
    private static float weight, sx, sy, moonPhaseLoss;
    public static boolean inWorld; public static int binds;

    public static void reset() { cache.clear(); MeteorEvents.resetUniforms(); }

    public static void frame() {
        MeteorEvents.frame();
        Minecraft mc = Minecraft.getInstance(); weight = 0f; moonPhaseLoss = 0f; if (mc.level == null) return;
        // A full moon size of 1 gives zero loss.
        moonPhaseLoss = 1f - Environment.moonSize(mc.level);
        float delta = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false), a = Environment.skyAngle(mc.level, delta) * (float) Math.PI * 2f;
        // A sky angle of 0 gives sx=0, sy=1 (sun straight up); 0.25 gives sx=-1, sy=0 (sun on the
        // horizon).
        sx = -(float) Math.sin(a); sy = (float) Math.cos(a);
        // Unless every condition holds, weight stays at the 0 set above, so daylight is off in
        // fluids or non-normal skies.
        if (WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.daylightLighting && Environment.normalSky(mc.level)
                && mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.NONE) weight = DaylightPalette.strength(sy);
        if (mc.player != null && (mc.player.hasEffect(MobEffects.BLINDNESS) || mc.player.hasEffect(MobEffects.DARKNESS)))
            weight = 0f;
        DaylightPalette.sample(sy, mc.level.getRainLevel(delta), mc.level.getThunderLevel(delta), colors);
    }

    public static void bind(ShaderProgram shader) {
        // The tone and meteor binders run even for programs that get no daylight uniforms.
        LumaNight.bindTone(shader); MeteorEvents.bind(shader.getGlRef(), inWorld); int id = shader.getGlRef(); if (id <= 0) return;
        int[] u = cache.computeIfAbsent(id, k -> { String[] names={"NahrDayWeight","NahrDaySun","NahrDayDirect","NahrDaySky","NahrDayGround","NahrNightWeight","NahrMoonPhaseLoss"};
            int[] a = new int[names.length]; for (int i = 0; i < a.length; i++) a[i] = GL20.glGetUniformLocation(k, names[i]); return a; });
        // A program without NahrDayWeight gets none of the other daylight uniforms.
        if (u[0] < 0) return; if (u[6] >= 0) GL20.glUniform1f(u[6], moonPhaseLoss);
        GL20.glUniform1f(u[0], inWorld ? weight : 0f); if (u[5] >= 0) GL20.glUniform1f(u[5], inWorld ? LumaNight.weight() : 0f);
        if (inWorld && weight > 0f) binds++;
        if (u[1] >= 0) GL20.glUniform3f(u[1], sx, sy, 0f);
        // Only the shadow resolve shader blends toward moon colors; all other shaders use the daylight colors.
        float night = inWorld ? LumaNight.weight() : 0f;
        // Share of night in the blend, e.g. weight .25 and night .75 give .75; the floor avoids
        // dividing by zero when both are 0.
        float ratio = night / Math.max(weight + night, .0001f); boolean receiver = shader.getName().equals("nahr_shadow_resolve");
        for (int i = 2; i < 5; i++) if (u[i] >= 0) {
            // Slots 2, 3 and 4 map to color offsets 0, 3 and 6: sun for direct, then sky, then
            // ground.
            int j = (i - 2) * 3; float k = receiver ? ratio : 0f;
            GL20.glUniform3f(u[i], colors[j] * (1 - k) + moon[j] * k, colors[j + 1] * (1 - k) + moon[j + 1] * k, colors[j + 2] * (1 - k) + moon[j + 2] * k);
        }
    }

    public static float weight() { return weight; }
}
