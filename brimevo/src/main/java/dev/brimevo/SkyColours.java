/*
 * Computes sky and horizon colours for a client level. update() samples SkyPalette by time of day
 * and weather, blends toward fixed night colours by LumaNight's weight, then blends toward (0.80,
 * 0.83, 1.0) while the sky flashes. sky() and horizon() both run update(), which keeps its inputs
 * in static fields and returns early when world, time, rain, thunder and flash are all unchanged,
 * so the second call in a frame reuses the first result. reset() forces the next call to
 * recompute.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public final class SkyColours {
  private static ClientLevel previous;
  /**
   * NaN never compares equal, so the first update after start or reset always recomputes.
   */
  private static double time = Double.NaN;
  private static float rain;
  private static float thunder;
  private static float flash;
  private static Vec3 sky = Vec3.ZERO;
  private static Vec3 horizon = Vec3.ZERO;

  public static boolean enabled(ClientLevel world) {
    return WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.cinematicSky && world != null
        && Environment.normalSky(world);
  }

  private static void update(ClientLevel world, float delta) {
    // Tick within the 24000-tick day, plus the partial tick.
    double ticks = world.getOverworldClockTime() % 24000L + delta;
    float rainLevel = world.getRainLevel(delta);
    float thunderLevel = world.getThunderLevel(delta);
    // Flash is clamped to [0,1] and then scaled, so it peaks at 0.45; at that level sky red
    // becomes r*0.55+0.36.
    float flashLevel = Math.max(0f, Math.min(1f, world.getSkyFlashTime() - delta)) * 0.45f;
    if (previous == world && time == ticks && rain == rainLevel && thunder == thunderLevel
        && flash == flashLevel) {
      return;
    }
    previous = world;
    time = ticks;
    rain = rainLevel;
    thunder = thunderLevel;
    flash = flashLevel;
    double[] skyRGB = SkyPalette.sample(ticks, rainLevel, thunderLevel, false);
    double[] horizonRGB = SkyPalette.sample(ticks, rainLevel, thunderLevel, true);
    float night = LumaNight.weight();
    double[] nightSky = {0.006, 0.014, 0.029};
    double[] nightHorizon = {0.064, 0.090, 0.126};
    for (int i = 0; i < 3; i++) {
      skyRGB[i] = skyRGB[i] * (1.0f - night) + nightSky[i] * night;
      horizonRGB[i] = horizonRGB[i] * (1.0f - night) + nightHorizon[i] * night;
    }
    sky = new Vec3(skyRGB[0] * (1f - flashLevel) + 0.80 * flashLevel,
        skyRGB[1] * (1f - flashLevel) + 0.83 * flashLevel,
        skyRGB[2] * (1f - flashLevel) + flashLevel);
    horizon = new Vec3(horizonRGB[0] * (1f - flashLevel) + 0.80 * flashLevel,
        horizonRGB[1] * (1f - flashLevel) + 0.83 * flashLevel,
        horizonRGB[2] * (1f - flashLevel) + flashLevel);
  }

  public static Vec3 sky(ClientLevel world, float delta) {
    update(world, delta);
    return sky;
  }

  public static Vec3 horizon(ClientLevel world, float delta) {
    update(world, delta);
    return horizon;
  }

  public static void reset() {
    previous = null;
    time = Double.NaN;
  }
}
