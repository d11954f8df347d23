/*
 * Drives a client-side pre-rain effect and feeds it to shaders. Each bind runs update, which polls
 * the integrated server's weather at most every 20 ticks, converts it to ticks-until-rain for a
 * PreludeCycle, and anchors storm cells once the effect appears. bind then writes strength, cell
 * positions and flashes into per-program uniforms. All state is static and is wiped whenever the
 * client level changes.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRules;

import org.lwjgl.opengl.GL20;

public final class RainPrelude {
    private record Forecast(Object token, long tick, int remaining, boolean raining) {}
    /**
     * Written on the server thread and read on the client thread; token ties it to the level that
     * asked for it.
     */
    private static volatile Forecast forecast;
    /**
     * Stays true while a server task is queued, so only one query is in flight; finally clears it
     * even if the task throws.
     */
    private static final AtomicBoolean pending = new AtomicBoolean();
    private static Object world;
    private static PreludeCycle cycle = new PreludeCycle();
    private static long polled = Long.MIN_VALUE;
    private static boolean anchored;
    private static double anchorX, anchorZ, start;
    private static final HashMap<Integer, int[]> uniforms = new HashMap<>();

    public static float strength;
    public static int remaining = -1;

    // a fixed flash value overriding the pulse, or NaN to use the computed pulse
    public static double testPulse = Double.NaN;

    public static void reset() { uniforms.clear(); }

    public static void update(float delta) {
        var mc = Minecraft.getInstance();
        var w = mc.level;
        if (world != w) { world = w; forecast = null; pending.set(false); cycle = new PreludeCycle(); polled = Long.MIN_VALUE; anchored = false; strength = 0; remaining = -1; }
        if (w == null) return;
        long tick = w.getGameTime();
        var cp = mc.gameRenderer.mainCamera().position();
        boolean eligible = WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.preRainClouds && Environment.normalSky(w);
        var here = BlockPos.containing(cp);
        if (eligible) eligible = w.getBiome(here).value().getPrecipitationAt(here, 63) == Biome.Precipitation.RAIN;
        var server = mc.getSingleplayerServer();
        // Polls only in single-player, at most every 20 ticks, or at once if game time went
        // backwards.
        if (eligible && server != null && (polled == Long.MIN_VALUE || tick - polled >= 20 || tick < polled) && pending.compareAndSet(false, true)) {
            polled = tick;
            var token = w;
            var key = w.dimension();
            server.execute(() -> {
                try {
                    var sw = server.getLevel(key);
                    if (sw != null) {
                        var p = sw.getWeatherData();
                        boolean raining = p.isRaining();
                        forecast = new Forecast(token, sw.getGameTime(), PreludeCycle.remaining(sw.getGameRules().get(GameRules.ADVANCE_WEATHER), raining, p.getClearWeatherTime(), p.getRainTime()), raining);
                    }
                } finally { pending.set(false); }
            });
        }
        var f = forecast;
        // A forecast counts only for the same level, from 40 ticks before to 79 ticks after its
        // snapshot.
        boolean valid = f != null && f.token == w && tick >= f.tick - 40 && tick - f.tick < 80;
        // Counts down from the snapshot and never goes below 1; for example, 500 taken 30 ticks
        // ago gives 470.
        remaining = valid && f.remaining > 0 ? Math.max(1, f.remaining - (int) Math.max(0, tick - f.tick)) : -1;
        boolean raining = valid && f.raining;
        double value = cycle.advance(tick + delta, remaining, raining, eligible && server != null && valid);
        strength = eligible ? (float) value : 0;
        // Anchors at the centre of the 512-block square holding the camera (x = 700 gives 768) and
        // records the start tick used for drift.
        if (strength > 0.001 && !anchored) {
            anchored = true;
            anchorX = Math.floor(cp.x / 512) * 512 + 256;
            anchorZ = Math.floor(cp.z / 512) * 512 + 256;
            start = tick;
        }
        if (strength <= 0.001) anchored = false;
    }

    public static void bind(int program, float delta) {
        update(delta);
        // Uniform locations are cached per program id, and reset empties this cache.
        var u = uniforms.computeIfAbsent(program, p -> new int[] {
                GL20.glGetUniformLocation(p, "NahrPreludeStrength"),
                GL20.glGetUniformLocation(p, "NahrPreludeCells[0]"),
                GL20.glGetUniformLocation(p, "NahrPreludeFlash") });
        if (u[0] < 0) return;
        GL20.glUniform1f(u[0], strength);
        if (strength <= 0.001) return;
        var w = Minecraft.getInstance().level;
        double now = (double) w.getGameTime() + delta, seconds = now / 20.0, age = (now - start) / 20.0;
        float[] data = new float[12];
        float[] flash = new float[3];
        double[] offsets = { 0.5, 2.8, 4.7 };
        for (int i = 0; i < 3; i++) {
            // The low 4 bits of the dimension id's hash rotate all three cells by up to 1.05
            // radians.
            double angle = offsets[i] + (w.dimension().identifier().hashCode() & 15) * 0.07;
            // Cells sit 420, 530 and 640 blocks from the anchor and drift 2.4 and 0.8 blocks per
            // second of age toward negative x and z.
            data[i * 4] = (float) (anchorX + Math.cos(angle) * (420 + i * 110) - age * 2.4);
            data[i * 4 + 1] = (float) (anchorZ + Math.sin(angle) * (420 + i * 110) - age * 0.8);
            // Holds the inverse squared radius, for example 1/72900 for the first cell; the fourth
            // value weights the middle cell at 0.78.
            data[i * 4 + 2] = 1f / ((270 + i * 35) * (270 + i * 35));
            data[i * 4 + 3] = i == 1 ? 0.78f : 1f;
            double gate = rainingWeight(w.getRainLevel(delta), remaining);
            flash[i] = (float) (Double.isFinite(testPulse) ? testPulse : PreludeCycle.pulse(seconds, i) * gate);
        }
        GL20.glUniform4fv(u[1], data);
        GL20.glUniform3f(u[2], flash[0], flash[1], flash[2]);
    }

    /**
     * Full weight while rain falls; otherwise 1 at 250 ticks or fewer, easing to 0 at 1000, so 625
     * gives smooth(0.5) = 0.5.
     */
    private static double rainingWeight(float rain, int remaining) {
        return rain > 0.01 ? 1.0 : remaining > 0 ? 1.0 - PreludeCycle.smooth((remaining - 250) / 750.0) : 0.0;
    }
}
