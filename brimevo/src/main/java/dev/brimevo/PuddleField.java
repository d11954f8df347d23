/*
 * Turns a tiling packed-int image into a basin value by bilinear sampling of two differently
 * scaled and rotated layers. It then thresholds that value into puddle coverage that widens as
 * moisture rises.
 */
package dev.brimevo;

public final class PuddleField {
    private final int width, height;
    private final int[] pixels;

    public PuddleField(int w, int h, int[] p) { width = w; height = h; pixels = p; }

    private double sample(double u, double v, int shift) {
        // Wraps u and v into one tile and subtracts half a pixel so weights count from pixel
        // centres; shift picks the 8-bit channel read, and pixels must hold width*height entries.
        double x = (u - Math.floor(u)) * width - 0.5;
        double y = (v - Math.floor(v)) * height - 0.5;
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        double fx = x - ix, fy = y - iy, sum = 0;
        for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
            int p = pixels[Math.floorMod(iy + j, height) * width + Math.floorMod(ix + i, width)];
            sum += ((p >>> shift) & 0xff) / 255.0
                    * (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fy : fy);
        }
        return sum;
    }

    /**
     * The weights 0.7 and 0.3 sum to 1, so the result stays in [0,1].
     */
    public double basin(double x, double z) {
        return 0.7 * sample(x / 67, z / 67, 0)
                + 0.3 * sample((x * 0.8 - z * 0.6) / 91, (x * 0.6 + z * 0.8) / 91, 8);
    }

    public double coverage(double x, double z, double moisture) {
        // The edge drops from 0.79 when dry to 0.56 when wet; at moisture 1 a basin of 0.5875
        // gives t = 0.5, so coverage is 0.5.
        double edge = 0.56 + 0.23 * (1.0 - moisture);
        double t = Math.max(0.0, Math.min(1.0, (basin(x, z) - edge) / 0.055));
        double fade = Math.max(0.0, Math.min(1.0, (moisture - 0.002) / 0.118));
        return t * t * (3 - 2 * t) * fade * fade * (3 - 2 * fade);
    }
}
