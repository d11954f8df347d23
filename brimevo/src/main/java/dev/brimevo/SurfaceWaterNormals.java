/*
 * Sets water surface uniforms: a style flag of 0 or 1 and three 2D origins, each a linear mix of
 * world x, z and time t wrapped to [0,1).
 */
package dev.brimevo;

import dev.brimevo.compat.ShaderProgram;

public final class SurfaceWaterNormals {
  private static float wrap(double x) {
    // Returns the fractional part, e.g. -0.25 gives 0.75; wrapping in double before the float cast
    // keeps precision at large coordinates.
    return (float) (x - Math.floor(x));
  }

  public static void bind(ShaderProgram shader, double x, double z, float t) {
    shader.getUniformOrDefault("SurfaceStyle").set(WaterConfig.INSTANCE.surfaceStyle == 0 ? 0 : 1);
    shader.getUniformOrDefault("SurfaceOriginA")
        .set(wrap(0.031 * x - 0.014 * z + t * 0.013), wrap(0.011 * x + 0.023 * z + t * 0.009));
    shader.getUniformOrDefault("SurfaceOriginB")
        .set(wrap(-0.057 * x - 0.034 * z - t * 0.007), wrap(0.041 * x - 0.073 * z + t * 0.011));
    shader.getUniformOrDefault("SurfaceWarpOrigin")
        .set(wrap(0.004 * x - 0.003 * z + t * 0.001), wrap(0.003 * x + 0.004 * z - t * 0.002));
  }
}
