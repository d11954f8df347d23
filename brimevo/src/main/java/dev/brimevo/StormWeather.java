/*
 * Drives weather-dependent cloud shader uniforms. update() samples rain and thunder once per
 * distinct game time and advances a WeatherMotion, which is replaced whenever the client level
 * changes. windTime, windPower and vortex read those cached values, and apply() pushes them into
 * whichever GL program is current. Uniform locations are cached per program id until reload()
 * clears them.
 */
package dev.brimevo;

import dev.cynevo.CloudConfig;
import dev.brimevo.compat.Environment;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public final class StormWeather {
  private static WeatherMotion motion = new WeatherMotion();
  private static Object world;
  /**
   * Game time of the last update; NaN forces the next update to run.
   */
  private static double last = Double.NaN;
  private static double cx;
  private static double cz;
  private static float rain;
  private static float thunder;
  private static double seconds;
  private static final Map<Integer, int[]> locations = new HashMap<>();
  public static boolean testVortex;

  public static void reload() {
    locations.clear();
  }

  public static void update(float delta) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) return;
    if (world != mc.level) {
      world = mc.level;
      motion = new WeatherMotion();
      last = Double.NaN;
      Vec3 p = mc.gameRenderer.mainCamera().position();
      // The storm centre is the middle of the 2048-block cell that holds the camera when the level
      // changes, e.g. x=3000 gives 3072; it stays fixed until the next level change.
      cx = Math.floor(p.x / 2048.0) * 2048.0 + 1024.0;
      cz = Math.floor(p.z / 2048.0) * 2048.0 + 1024.0;
    }
    double now = mcTime(delta);
    if (now == last) return;
    last = now;
    rain = mc.level.getRainLevel(delta);
    thunder = mc.level.getThunderLevel(delta);
    seconds = now / 20.0;
    motion.advance(now, rain, thunder, enabled());
  }

  public static boolean enabled() {
    Minecraft mc = Minecraft.getInstance();
    return WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.weatherMotion
        && mc.level != null && Environment.normalSky(mc.level);
  }

  public static float windTime(float delta) {
    update(delta);
    // Wrapping at 1024 seconds keeps the float value small.
    return (float) ((enabled() ? motion.windSeconds(seconds) : seconds) % 1024.0);
  }

  public static float windPower() {
    return enabled() ? (float) WeatherMotion.windPower(rain, thunder) : 1f + 0.25f * rain;
  }

  public static double vortex() {
    return !enabled() || !WaterConfig.INSTANCE.stormVortices ? 0
        : testVortex ? WeatherMotion.smooth(thunder) : WeatherMotion.vortex(last, thunder);
  }

  private static double mcTime(float delta) {
    return (double) Minecraft.getInstance().level.getGameTime() + delta;
  }

  public static void apply(float delta) {
    update(delta);
    int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    int[] uni = locations.computeIfAbsent(program, p -> new int[] {
        GL20.glGetUniformLocation(p, "time"),
        GL20.glGetUniformLocation(p, "NahrStormFlow"),
        GL20.glGetUniformLocation(p, "cloudThickness"),
        GL20.glGetUniformLocation(p, "cloudCoverage"),
        GL20.glGetUniformLocation(p, "pixelDensity")
    });
    // NahrStormFlow is set even when disabled; vortex() then returns 0, so the shader warp passes
    // points through unchanged. A slow sine swings the strength between 85% and 100%.
    if (uni[1] >= 0) {
      GL20.glUniform4f(uni[1], (float) cx, (float) cz,
          (float) (vortex() * (0.85 + 0.15 * Math.sin(seconds * 0.025))), 0f);
    }
    if (!enabled()) return;
    // Game time wraps every 240000 ticks and is converted to seconds, so base stays in [0,12000).
    float base = (float) (mcTime(delta) % 240000.0 / 20.0);
    if (uni[0] >= 0) GL20.glUniform1f(uni[0], (float) motion.cloudSeconds(base));
    double rainSmooth = WeatherMotion.smooth(rain);
    double thunderSmooth = WeatherMotion.smooth(thunder);
    if (uni[2] >= 0) {
      GL20.glUniform1f(uni[2], CloudEvolution.currentThickness
          * (float) (1.0 + 0.24 * rainSmooth + 0.36 * thunderSmooth));
    }
    if (uni[3] >= 0) {
      GL20.glUniform1f(uni[3], Math.min(0.93f, CloudEvolution.currentCoverage
          + (float) (0.09 * rainSmooth + 0.08 * thunderSmooth)));
    }
    if (uni[4] >= 0) {
      float coverage = CloudConfig.get().current().coverage;
      GL20.glUniform1f(uni[4], Math.min(0.95f, coverage
          + (float) (0.10 * rainSmooth + 0.08 * thunderSmooth)));
    }
  }
}
