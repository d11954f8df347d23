/*
 * Collects per-frame shared inputs for terrain and shadow shaders, namely wind origin, time and
 * strength, material response, block warmth and a sun-or-moon light direction and colour, and runs
 * the atlas and daylight helpers' per-frame work first. bind accepts six named programs, lets
 * MaterialAtlas and AtlasSpriteBounds set their own uniforms, then uploads these values through
 * locations cached per program id. reset clears that cache and resets the helpers, and frame must
 * run before bind.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;
import dev.brimevo.compat.ShaderProgram;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL20;

/** Shared per-frame inputs for cinematic foliage and block response. */
public final class CinematicMaterials {
    private static final Map<Integer, int[]> uniforms = new HashMap<>();
    private static float windTime, windStrength, strength, warm, lx, ly, solar;
    private static double x, y, z;

    public static void reset() {
        uniforms.clear();
        Daylighting.reset();
        MaterialAtlas.reset();
        AtlasSpriteBounds.reset();
    }

    public static void frame() {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Prunes terrain tags once every 200 player ticks.
        if (mc.player != null && mc.player.tickCount % 200 == 0) TerrainTags.prune();
        MaterialAtlas.frame();
        AtlasSpriteBounds.frame();
        CleanImage.filterAtlas();
        Daylighting.frame();
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        x = camera.x; y = camera.y; z = camera.z;
        WaterConfig c = WaterConfig.INSTANCE;
        boolean active = c.enabled;
        boolean air = mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.NONE;
        windTime = StormWeather.windTime(
            mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        boolean plantWind = active && c.plantWind;
        // Disabled features upload zero; material response is also zero while the camera is inside
        // a fluid.
        windStrength = plantWind ? c.windStrength * StormWeather.windPower() : 0;
        strength = active && air && c.materialResponse ? c.materialStrength : 0;
        warm = active && c.coloredLights ? 0.18F : 0F;
        float angle = Environment.skyAngle(mc.level,
            mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) * (float) Math.PI * 2;
        // Light comes from the sun by day and from the moon by night.
        float sign = Math.cos(angle) < 0 ? -1 : 1; lx = -(float) Math.sin(angle) * sign;
        ly = (float) Math.cos(angle) * sign;
        // Intensity is 0.65 by day or 0.045 times moon size by night, reduced by up to 85 percent
        // in rain and zero outside a normal sky.
        solar = Environment.normalSky(mc.level) ? (1 - mc.level.getRainLevel(
            mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) * 0.85F)
            * (sign > 0 ? .65F : .045F * Environment.moonSize(mc.level))
            * DirectionalLight.presence((float) Math.cos(angle)) : 0;
    }

    public static void bind(ShaderProgram shader) {
        String name = shader.getName();
        if (!name.equals("rendertype_solid") && !name.equals("rendertype_cutout")
            && !name.equals("rendertype_cutout_mipped")
            && !name.equals("nahr_planar_terrain")
            && !name.equals("nahr_shadow_depth")
            && !name.equals("nahr_local_shadow")) return;
        MaterialAtlas.bind(shader);
        AtlasSpriteBounds.bind(shader);
        int[] u = uniforms.computeIfAbsent(shader.getGlRef(), id -> {
            String[] names = {"NahrWindOrigin", "NahrWindTime", "NahrWindStrength",
                "NahrMaterialStrength", "NahrBlockWarmth",
                "NahrSunDirection", "NahrSunColor", "NahrEye"};
            int[] a = new int[names.length];
            for (int i = 0; i < a.length; i++) a[i] = GL20.glGetUniformLocation(id, names[i]);
            return a;
        });
        double ox = x, oy = y, oz = z;
        // Shadow passes take the wind origin from their own anchor instead of the camera.
        if (name.equals("nahr_shadow_depth")) {
            ox = SunShadows.anchorX; oy = SunShadows.anchorY; oz = SunShadows.anchorZ;
        }
        if (name.equals("nahr_local_shadow")) {
            ox = LocalLightShadows.windX; oy = LocalLightShadows.windY; oz = LocalLightShadows.windZ;
        }
        // Taking x and z modulo 4096 keeps them small for float precision, for example 10000.5
        // becomes 1808.5; negative values stay negative, as -5000 becomes -904.
        if (u[0] >= 0) GL20.glUniform3f(u[0], (float) (ox % 4096), (float) oy, (float) (oz % 4096));
        if (u[1] >= 0) GL20.glUniform1f(u[1], windTime);
        if (u[2] >= 0) GL20.glUniform1f(u[2], windStrength);
        if (u[3] >= 0) GL20.glUniform1f(u[3], strength);
        if (u[4] >= 0) GL20.glUniform1f(u[4], warm);
        if (u[5] >= 0) GL20.glUniform3f(u[5], lx, ly, 0);
        // The tint is warmer, with green at 97 percent and blue at 91 percent of red.
        if (u[6] >= 0) GL20.glUniform3f(u[6], solar, solar * .97F, solar * .91F);
        // For planar terrain y is twice the plane height minus camera height, so a plane at 62 and
        // camera at 70 gives -16.
        if (u[7] >= 0) GL20.glUniform3f(u[7], 0, name.equals("nahr_planar_terrain") ? 2 * (PlanarRenderer.plane() - (float) y) : 0, 0);
    }
}
