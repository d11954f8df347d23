/*
 * Computes, once per frame, the camera-relative head, tail, colour and intensity of the current
 * meteor and uploads them to GL programs. frame() must run each frame before any bind(): it zeroes
 * power first, so every early return leaves the meteor dark, and it bumps the revision that bind()
 * compares against to skip repeated uploads. Per-cycle parameters come from MeteorTrack, while the
 * world-space anchor is chosen here on the first visible frame and kept in static fields shared by
 * both methods.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL20;

/**
 * Night meteor clock and shader state.
 *
 * <p>Events are deterministic functions of the world clock: each 720-tick cycle holds
 * one meteor whose track is derived from a hash of {@code cycle}. The track is anchored
 * on its first visible frame, well above both the camera and the cloud layer. Running
 * the clock backwards drops the current event and rebuilds it.
 */
public final class MeteorEvents {
    /**
     * Per GL program, five uniform locations, then the revision and layer flag of the last upload;
     * the revision slot starts at Integer.MIN_VALUE, so the first bind always uploads.
     */
    private static final Map<Integer, int[]> uniforms = new HashMap<>();
    private static int revision;

    /**
     * The level seen on the previous frame, compared by identity so that a level change discards
     * the track and the anchor.
     */
    private static Object world;
    private static MeteorTrack track;
    private static boolean anchored;
    /**
     * The world-space anchor of the current track, fixed once and reused until the track changes,
     * so the meteor stays put while the camera moves.
     */
    private static double ax, ay, az;
    private static double lastClock = Double.NaN;
    /**
     * The clock value when the anchor was set; power ramps in over the 3 ticks after it.
     */
    private static double attached;
    private static float ox, oy, oz;
    /**
     * The head and tail positions relative to the camera; ox, oy and oz hold the camera position
     * itself.
     */
    private static float hx, hy, hz, tx, ty, tz;
    private static float r, g, b, power, headScale;

    /** Forget all cached uniform locations. */
    public static void resetUniforms() { uniforms.clear(); }

    /** Continuous game-time clock; callers supply the render partial-tick fraction. */
    private static double clock(float partial) {
        return (double) Minecraft.getInstance().level.getGameTime() + partial;
    }

    /** Update (or disable) the one active event. */
    public static void frame() {
        revision++;
        Minecraft mc = Minecraft.getInstance();
        power = 0f;
        if (mc.level == null) {
            world = null;
            track = null;
            anchored = false;
            return;
        }

        double now = clock(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // A new level, or a clock more than one tick below the last frame, drops the track; jitter
        // of less than one tick does not.
        if (world != mc.level || (Double.isFinite(lastClock) && now < lastClock - 1.0)) {
            world = mc.level;
            track = null;
            anchored = false;
        }
        lastClock = now;

        // Example: now = 1500.4 gives cycle 2, whose meteor starts somewhere between ticks 1500
        // and 2000.
        long cycle = (long) Math.floor(now / 720.0);
        if (track == null || track.cycle != cycle) {
            track = new MeteorTrack(cycle);
            anchored = false;
        }

        WaterConfig c = WaterConfig.INSTANCE;
        Camera camera = mc.gameRenderer.mainCamera();
        // Meteors need the custom night sky and an open-air camera.
        boolean eligible = c.enabled && c.meteors && c.lumaNight && LumaNight.ready()
                && c.daylightLighting && Environment.normalSky(mc.level)
                && camera.getFluidInCamera() == FogType.NONE;
        if (mc.player != null
                && (mc.player.hasEffect(MobEffects.BLINDNESS)
                || mc.player.hasEffect(MobEffects.DARKNESS))) {
            eligible = false;
        }
        Vec3 camPos = camera.position();
        ox = (float) camPos.x;
        oy = (float) camPos.y;
        oz = (float) camPos.z;

        double envelope = track.envelope(now);
        // When the camera is ineligible or the time is outside the event, power stays at the zero
        // set above.
        if (!eligible || envelope <= 0.0) return;

        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float night = (float) Math.cos(Environment.skyAngle(mc.level, partial) * Math.PI * 2.0);
        night = 1f - DaylightPalette.smooth(-0.18f, 0.10f, night);
        float rain = mc.level.getRainLevel(partial);
        // Rain counts squared: at rain 0.5 with no thunder, visibility is the night factor times
        // 0.25.
        double visibility = night * Math.pow(1f - rain, 2.0)
                * (1f - mc.level.getThunderLevel(partial));
        if (visibility <= 0.001) return;

        // The anchor is placed range blocks away along azimuth, at the higher of 280 above the
        // camera and 160 above the cloud top; for example, clouds at 192, thickness 40 and camera
        // y 70 give max(350, 416) = 416.
        if (!anchored) {
            ax = camPos.x + Math.cos(track.azimuth) * track.range;
            az = camPos.z + Math.sin(track.azimuth) * track.range;
            float clouds = Environment.cloudHeight(mc.level);
            if (!Float.isFinite(clouds)) clouds = 192f;
            double fixedMin = camPos.y + 280d;
            double movingFloor = clouds + Math.max(64f, CloudEvolution.currentThickness) + 160f;
            ay = Math.max(fixedMin, movingFloor);
            attached = now;
            anchored = true;
        }

        // Motion counts from track.start, not from anchoring, so a meteor anchored mid-event
        // appears partway along its path.
        double elapsedSeconds = (now - track.start) / 20.0;
        double dx = Math.cos(track.heading);
        double dz = Math.sin(track.heading);
        double distance = elapsedSeconds * track.speed;
        double headX = ax + dx * distance;
        double headY = ay - track.drop * distance;
        double headZ = az + dz * distance;
        // The tail grows with distance up to 95 blocks and points back along the heading and up
        // the descent slope; at speed 100 it is already capped after 1 s.
        double tailLength = Math.min(95d, Math.max(0d, distance));
        hx = (float) (headX - camPos.x);
        hy = (float) (headY - camPos.y);
        hz = (float) (headZ - camPos.z);
        tx = (float) (headX - dx * tailLength - camPos.x);
        ty = (float) (headY + track.drop * tailLength - camPos.y);
        tz = (float) (headZ - dz * tailLength - camPos.z);
        r = track.red;
        g = track.green;
        b = track.blue;
        headScale = (float) (0.55 + track.brightness * 0.30);
        // The final smooth term rises from 0 to 1 over the 3 ticks after anchoring, so a newly
        // anchored meteor does not appear at full strength.
        power = (float) (envelope * visibility * c.meteorStrength * track.brightness
                * MeteorTrack.smooth(0, 3, now - attached));
    }

    /** Upload one solid color/intensity value to a terrain or entity program. */
    public static void bind(int program, boolean entityLayer) {
        if (program <= 0) return;
        int[] locations = uniforms.computeIfAbsent(program, id -> {
            String[] names = {"NahrMeteorHead", "NahrMeteorTail", "NahrMeteorLight",
                    "NahrMeteorOrigin", "NahrMeteorRadius"};
            int[] loaded = new int[7];
            for (int i = 0; i < 5; i++) loaded[i] = GL20.glGetUniformLocation(id, names[i]);
            loaded[5] = Integer.MIN_VALUE;
            return loaded;
        });
        // Programs without the light uniform receive nothing.
        if (locations[2] < 0) return;

        int entity = entityLayer ? 1 : 0;
        // The upload is skipped when this program already holds this frame's values for the same
        // layer.
        if (locations[5] == revision && locations[6] == entity) return;
        locations[5] = revision;
        locations[6] = entity;
        // Terrain receives only the colour with zero intensity; head, tail, origin and radius go
        // only to the entity layer, and only while power is positive.
        GL20.glUniform4f(locations[2], r, g, b, entityLayer ? power : 0f);
        if (power <= 0f || !entityLayer) return;
        if (locations[0] >= 0) GL20.glUniform3f(locations[0], hx, hy, hz);
        if (locations[1] >= 0) GL20.glUniform3f(locations[1], tx, ty, tz);
        if (locations[3] >= 0) GL20.glUniform3f(locations[3], ox, oy, oz);
        if (locations[4] >= 0) GL20.glUniform1f(locations[4], headScale);
    }
}
