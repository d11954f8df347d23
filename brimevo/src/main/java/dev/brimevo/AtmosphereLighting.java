/*
 * Computes the atmosphere state once per frame: sky light at the camera eased over time, sun
 * direction, a daylight factor, mist density, ambient and sun colours, and an inverse
 * view-projection with translation removed. bind uploads these to any program exposing the NahrAir
 * uniforms, caching their locations per program id. frame must run before bind for values to be
 * current; reset clears the cache and makes the next frame snap sky light instead of easing it.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;
import dev.brimevo.compat.ShaderProgram;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

/** Per-frame atmosphere state uploaded to shaders as uniforms. */
public final class AtmosphereLighting {
    private static final Map<Integer, int[]> uniforms = new HashMap<>();
    private static final Matrix4f inverse = new Matrix4f();
    private static final float[] matrix = new float[16];
    private static float height, density, sunX, sunY, day, sky = 1;
    private static final float[] ambient = new float[3];
    private static final float[] solar = new float[3];
    private static long last;
    private static ClientLevel previous;

    public static void frame(Camera camera, Matrix4f view, Matrix4f projection) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = System.nanoTime();
        // Frame time in seconds capped at 0.25; the first frame after reset uses 1.
        float dt = last == 0 ? 1 : Math.min(.25F, (now - last) * 1e-9F); last = now;
        float target = mc.level.getBrightness(LightLayer.SKY, camera.blockPosition()) / 15F;
        // A new level snaps sky light; otherwise it eases at rate 5 per second, so a 0.016 s frame
        // moves about 7.7 percent of the way, since 1 minus e to the power -0.08 is about 0.077.
        if (previous != mc.level) { previous = mc.level; sky = target; }
        else sky += (target - sky) * (1 - (float) Math.exp(-dt * 5));
        height = (float) camera.position().y;
        float delta = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float angle = Environment.skyAngle(mc.level, delta) * (float) Math.PI * 2;
        // Angle 0 gives sunX 0 and sunY 1, the sun overhead; a quarter turn gives sunX -1 and sunY
        // 0.
        sunX = -(float) Math.sin(angle);
        sunY = (float) Math.cos(angle);
        day = DaylightPalette.smooth(-.06F, 0.18F, sunY);
        float rain = mc.level.getRainLevel(delta), storm = mc.level.getThunderLevel(delta);
        float warm = 1 - DaylightPalette.smooth(0.15F, 0.80F, sunY);
        // With day 1, warm 0 and clear weather this is 0.004; full rain adds 0.003 and full
        // thunder 0.001.
        density = (.004F + .003F * warm) * (.3F + .7F * day) + .003F * rain + .001F * storm;
        Vec3 a = SkyColours.enabled(mc.level) ? SkyColours.sky(mc.level,delta) : Environment.skyColor(mc.level, camera.position(), delta);
        Vec3 b = SkyColours.enabled(mc.level) ? SkyColours.horizon(mc.level,delta) : a;
        for (int k=0; k<3; k++) {
            float ac = (float)(k==0?a.x:k==1?a.y:a.z), bc = (float)(k==0?b.x:k==1?b.y:b.z);
            // The floor keeps every ambient channel at least 0.01 before desaturation.
            ambient[k] = Math.max(.01F, ac * .54F + bc * .34F);
        }
        // Rec. 709 luma weights; the next line blends 62 percent of this grey with 38 percent of
        // the colour.
        float neutral = ambient[0] * .2126F + ambient[1] * .7152F + ambient[2] * .0722F;
        for (int k=0; k<3; k++) ambient[k] = neutral * .62F + ambient[k] * .38F;
        // Sunlight turns warmer as the sun nears the horizon.
        solar[0] = .99F; solar[1] = .96F - .16F * warm; solar[2] = .91F - .31F * warm;
        // Applied after density is computed, so density uses the undimmed daylight; full rain
        // leaves 8 percent of it.
        day *= 1 - rain * .92F; day *= 1 - storm * .55F;
        // Zeroing the view's translation makes the inverse map clip coordinates to world
        // directions relative to the camera.
        inverse.set(projection).mul(new Matrix4f(view).m30(0).m31(0).m32(0)).invert().get(matrix);
    }

    public static boolean enabled() {
        return WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.airMist
            && WaterConfig.INSTANCE.atmosphericLighting && HorizonAtmosphere.active();
    }

    public static void bind(ShaderProgram shader) {
        bind(shader.getGlRef(), height);
    }

    public static void bind(int id, float cameraHeight) {
        var u = uniforms.computeIfAbsent(id, k -> {
            String[] names = {"NahrAirState", "NahrAirSun", "NahrAirAmbient", "NahrAirSolar", "NahrAirInverseVP", "NahrAirViewport"};
            int[] a = new int[names.length];
            for (int i=0;i<a.length;i++) a[i] = GL20.glGetUniformLocation(k, names[i]);
            return a;
        });
        if (u[0] < 0) return;
        // The first component is the enable flag; the ShaderProgram overload passes this frame's
        // camera height, while other callers may supply their own.
        GL20.glUniform4f(u[0], enabled() ? 1 : 0, density, cameraHeight, sky);
        if (u[1] >= 0) GL20.glUniform4f(u[1], sunX, sunY, 0, day);
        if (u[2] >= 0) GL20.glUniform3f(u[2], ambient[0], ambient[1], ambient[2]);
        if (u[3] >= 0) GL20.glUniform3f(u[3], solar[0], solar[1], solar[2]);
        if (u[4] >= 0) GL20.glUniformMatrix4fv(u[4], false, matrix);
        if (u[5] >= 0) {
            var mc = Minecraft.getInstance();
            // The first two components are zero; the last two are the reciprocals of the window's
            // width and height in pixels.
            GL20.glUniform4f(u[5], 0, 0, 1F / mc.getWindow().getWidth(), 1F / mc.getWindow().getHeight());
        }
    }

    /**
     * Clearing previous makes the next frame snap sky light, and clearing last restarts the frame
     * timer.
     */
    public static void reset() { uniforms.clear(); last = 0; previous = null; }
}
