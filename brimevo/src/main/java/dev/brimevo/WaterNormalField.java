/*
 * Loads the water normal-map PNG from resources and keeps two copies: a CPU pixel array, and an
 * OpenGL texture with repeat wrapping and mipmaps. normal() samples the CPU copy at two scrolling
 * scales and blends their slopes into a unit surface normal. All state is static. Until reload
 * fills the pixels, and again after close, normal() returns straight up and texture() returns 0.
 * reload must run with the GL context current, and it restores the unpack and binding state it
 * changes.
 */
package dev.brimevo;

import com.mojang.blaze3d.platform.NativeImage;

import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.Textures;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/** Loads the global baked normal field used by every water surface. */
public final class WaterNormalField {
    /**
     * When set, normal() takes its coordinates from origin() and fetches through
     * sampleReference(), which wraps each neighbour texel with floorMod.
     */
    public static boolean referenceSampling;
    /**
     * Starts as NaN, so the first call to blend always computes a value, because NaN never
     * compares equal.
     */
    private static float blendTime = Float.NaN;
    private static float blendValue;
    private static int tex;
    private static int width, height;
    /**
     * Row-major packed ints. The x component comes from bits 0–7, y from bits 16–23 and z from
     * bits 8–15.
     */
    private static int[] pixels;
    /** Weight of the base layer against the detail layer, cached for the last time value. */
    public static float blend(final float t) {
        // Oscillates between 0.67 and 0.83 with a period of 10 time units. Example: t = 2.5 gives
        // sin(π/2) = 1, so the weight is 0.83. Only the last t is cached, so repeated calls with
        // the same t skip the sine.
        if (t != blendTime) { blendTime = t; blendValue = 0.75f + 0.08f * (float) Math.sin(t * Math.PI / 5.0); } return blendValue; }
    public static int texture() { return tex; }

    /**
     * The base layer tiles once per 12 blocks. The detail layer is 1.73 times denser and scrolls
     * on its own. Subtracting floor gives values in [0,1) even for negative inputs: u = −0.25
     * becomes 0.75.
     */
    public static double[] origin(final double x, final double z, final float t, final boolean detail) {
        final double frequency = detail ? 1.73 : 1.0;
        final double u = x / 12.0 * frequency + t * (detail ? -0.014 : 0.018);
        final double v = z / 12.0 * frequency + t * (detail ? 0.018 : 0.009);
        return new double[] { u - Math.floor(u), v - Math.floor(v) };
    }

    /** CPU twin of the shader's world mapping and two-layer blend. */
    public static Vec3 normal(final double x, final double z, final float t) {
        // Covers the case where the map is not loaded yet or was closed.
        if (pixels == null) return new Vec3(0, 1, 0);
        if (referenceSampling) {
            final double[] a = origin(x, z, t, false), b = origin(x, z, t, true);
            Vec3 na = sampleReference(a[0], a[1]), nb = sampleReference(b[0], b[1]);
            final float w = blend(t);
            // Each sample is turned into a slope by dividing x and z by y. The y is floored at 0.1
            // so a near-horizontal sample cannot produce an unbounded slope. The slopes are
            // weighted, then rebuilt with y = 1 and normalised.
            return new Vec3(w * na.x / Math.max(.1, na.y) + (1 - w) * nb.x / Math.max(.1, nb.y), 1,
                    w * na.z / Math.max(.1, na.y) + (1 - w) * nb.z / Math.max(.1, nb.y)).normalize();
        }
        // These are the same coordinates origin() produces, computed inline without allocating
        // arrays.
        double ua = x / 12.0 + t * 0.018, va = z / 12.0 + t * 0.009;
        double ub = x / 12.0 * 1.73 + t * -0.014, vb = z / 12.0 * 1.73 + t * 0.018;
        Vec3 na = sample(ua - Math.floor(ua), va - Math.floor(va));
        Vec3 nb = sample(ub - Math.floor(ub), vb - Math.floor(vb));
        final float w = blend(t);
        double sx = w * na.x / Math.max(.1, na.y) + (1 - w) * nb.x / Math.max(.1, nb.y);
        double sz = w * na.z / Math.max(.1, na.y) + (1 - w) * nb.z / Math.max(.1, nb.y);
        // Normalises (sx, 1, sz) by hand. Example: sx = 0.3 and sz = 0.4 give len ≈ 1.118, so the
        // result is about (0.268, 0.894, 0.358).
        final double len = Math.sqrt(sx * sx + 1.0 + sz * sz);
        return new Vec3(sx / len, 1 / len, sz / len);
    }

    /** CPU twin of the GLSL bilinear normal-map fetch, including GL_REPEAT. */
    private static Vec3 sample(double u, double v) {
        if (referenceSampling) return sampleReference(u, v);
        // The −0.5 moves to texel centres. Example: width 256 and u = 0 give x = −0.5, so ix = −1
        // and fx = 0.5. That blends columns 255 and 0 equally, which is the repeat wrap.
        final double x = u * width - .5, z = v * height - .5;
        final int ix = (int) Math.floor(x), iz = (int) Math.floor(z); final double fx = x - ix, fz = z - iz;
        final int x0 = Math.floorMod(ix, width), x1 = x0 + 1 == width ? 0 : x0 + 1;
        final int y0 = Math.floorMod(iz, height), y1 = y0 + 1 == height ? 0 : y0 + 1;
        double sx = 0, sy = 0, sz = 0;
        for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
            final int c = pixels[(j == 0 ? y0 : y1) * width + (i == 0 ? x0 : x1)];
            final double w = (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fz : fz);
            // Maps a byte from 0..255 onto −1..1: 255 gives 1, 0 gives −1.
            sx += ((c        & 255) / 127.5 - 1) * w;
            sy += (((c >>> 16) & 255) / 127.5 - 1) * w;
            sz += (((c >>> 8)  & 255) / 127.5 - 1) * w;
        }
        // The result is not normalised. Averaging unit vectors can shorten it, but normal()
        // divides by y, so only direction matters there.
        return new Vec3(sx, sy, sz);
    }

    /** Reference bilinear fetch with wrapped texel coordinates. */
    private static Vec3 sampleReference(final double u, final double v) {
        final double x = u * width - .5, z = v * height - .5;
        final int ix = (int) Math.floor(x), iz = (int) Math.floor(z); final double fx = x - ix, fz = z - iz;
        Vec3 sum = Vec3.ZERO;
        for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
            final int c = pixels[Math.floorMod(iz + j, height) * width + Math.floorMod(ix + i, width)];
            final Vec3 n = new Vec3((c & 255) / 127.5 - 1, ((c >>> 16) & 255) / 127.5 - 1, ((c >>> 8) & 255) / 127.5 - 1);
            sum = sum.add(n.scale((i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fz : fz)));
        }
        return sum;
    }

    /**
     * close() runs first, so if the resource is missing, orElseThrow leaves the field unloaded and
     * normal() returns straight up.
     */
    public static void reload(final ResourceProvider resources) throws IOException {
        close();
        final Resource res = resources.getResource(
                Identifier.fromNamespaceAndPath("brimevo", "textures/water_normal.png")).orElseThrow();
        // Textures.upload reads from the image, so the upload has to happen inside this try,
        // before the image is closed.
        try (InputStream stream = res.open(); NativeImage image = NativeImage.read(stream)) {
            width = image.getWidth(); height = image.getHeight(); pixels = new int[width * height];
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
                pixels[y * width + x] = Textures.abgr(image.getPixel(x, y));
            // Save the GL state touched below so it can be restored afterwards.
            final int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            // GL_TEXTURE_BINDING_2D is queried for the active unit, so unit 0 is selected first.
            // That makes previousTex the binding this code is about to overwrite.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            final int previousTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            final int previousPbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING),
                    previousRow = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH),
                    previousSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS),
                    previousSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS),
                    previousAlign = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            try {
                // Unbinds any pixel-unpack buffer and resets the unpack layout, so the upload
                // reads tightly packed client rows. An alignment of 4 matches 4-byte RGBA8 pixels
                // at any width.
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0); GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0); GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
                tex = GL11.glGenTextures(); RenderSystem.bindTexture(tex);
                // Allocates level 0 with no data. The pixel contents come from Textures.upload
                // next.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                Textures.upload(image); GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                // A mipmapped minification filter needs the mip levels produced by
                // glGenerateMipmap; without them the texture would be incomplete.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR); GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            } finally {
                // Runs even if an upload step throws, so the caller's GL state is always restored.
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousPbo);
                GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, previousRow);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, previousSkipRows);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, previousSkipPixels);
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previousAlign);
                // Rebinds while unit 0 is still active, then switches back to the caller's unit.
                // Reversing the two would rebind on the wrong unit.
                RenderSystem.bindTexture(previousTex); RenderSystem.activeTexture(previousUnit);
            }
        }
    }

    /**
     * Only the delete depends on tex being non-zero. Width, height and the blend cache are kept.
     */
    public static void close() {
        if (tex != 0) RenderSystem.deleteTexture(tex); tex = 0; pixels = null; }
}
