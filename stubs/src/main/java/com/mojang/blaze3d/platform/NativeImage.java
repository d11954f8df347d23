// Stand-in for the host's NativeImage (host class): a CPU image of ARGB pixels, decoded from PNG.
package com.mojang.blaze3d.platform;

import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

/**
 * Pixels are read and written packed ARGB, as the host does; they are kept ABGR (alpha in bits
 * 24-31, blue 16-23, green 8-15, red 0-7: RGBA bytes in memory) for the upload.
 */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /** A transparent black image (calloc is accepted for the call shape; pixels always start zeroed). */
    public NativeImage(int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Bad image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage source = ImageIO.read(in);
        if (source == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), true);
        ColorModel model = source.getColorModel();
        boolean gray = model.getColorSpace().getType() == ColorSpace.TYPE_GRAY && !(model instanceof IndexColorModel);
        Raster raster = source.getRaster();
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++) {
                int argb;
                if (gray) {
                    // Read stored samples directly: the colour-managed path would re-gamma grey.
                    int g = to8(raster.getSample(x, y, 0), model.getComponentSize(0));
                    int a = raster.getNumBands() > 1 ? to8(raster.getSample(x, y, 1), model.getComponentSize(1)) : 255;
                    argb = a << 24 | g << 16 | g << 8 | g;
                } else {
                    argb = source.getRGB(x, y);
                }
                image.pixels[y * image.width + x] = swapRedBlue(argb);
            }
        return image;
    }

    private static int to8(int sample, int bits) {
        return bits == 8 ? sample : Math.round(sample * 255.0F / ((1 << bits) - 1));
    }

    /** ARGB <-> ABGR. */
    private static int swapRedBlue(int color) {
        return color & 0xFF00FF00 | (color >>> 16 & 0xFF) | (color & 0xFF) << 16;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("NativeImage is closed");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return y * width + x;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return swapRedBlue(pixels[index(x, y)]);
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = swapRedBlue(argb);
    }

    public void fillRect(int x, int y, int width, int height, int argb) {
        for (int row = y; row < y + height; row++)
            for (int column = x; column < x + width; column++) setPixel(column, row, argb);
    }

    /** Uploads the whole image into mip level `level` of the texture at (0, 0) (needs a current GL context). */
    public void upload(GlTexture texture, int level) {
        index(0, 0);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.glId());
        // An int array goes out in native (little-endian) order, so ABGR ints are RGBA bytes.
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, level, 0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
    }

    /** Writes the image as a PNG. */
    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) out.setRGB(x, y, getPixel(x, y));
        if (!ImageIO.write(out, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    @Override
    public void close() {
        pixels = null;
    }
}
