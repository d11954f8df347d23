// Stand-in for Minecraft's TextureAtlas (host class): sprites stitched into one mipmapped GlTexture.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.minecraft.resources.Identifier;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> texturesByName = new HashMap<>();
    private TextureAtlasSprite missing;
    private int width;
    private int height;

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() { return location; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** The named sprite, or the missing-texture sprite. */
    public TextureAtlasSprite getSprite(Identifier name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        return sprite != null ? sprite : missing;
    }

    /**
     * Packs the tiles (plus a 16x16 missing-texture tile) row by row into a power-of-two atlas,
     * uploads it with the given number of mip levels (fewer if the smallest tile is too small) and
     * replaces every sprite. The caller keeps ownership of the images. Needs a current GL context.
     */
    public void upload(Map<Identifier, NativeImage> tiles, int mipLevels) {
        Map<Identifier, NativeImage> all = new LinkedHashMap<>(tiles);
        NativeImage missingImage = null;
        if (!all.containsKey(MISSING)) {
            missingImage = missingImage();
            all.put(MISSING, missingImage);
        }
        try {
            List<Identifier> order = new ArrayList<>(all.keySet());
            order.sort((a, b) -> all.get(b).getHeight() - all.get(a).getHeight());
            long area = 0;
            int widest = 1;
            int smallest = Integer.MAX_VALUE;
            for (NativeImage image : all.values()) {
                area += (long) image.getWidth() * image.getHeight();
                widest = Math.max(widest, image.getWidth());
                smallest = Math.min(smallest, Math.min(image.getWidth(), image.getHeight()));
            }
            int w = powerOfTwo(Math.max(widest, (int) Math.ceil(Math.sqrt(area))));
            // Shelf packing: left to right, a new row when the current one is full.
            Map<Identifier, int[]> at = new HashMap<>();
            int x = 0, y = 0, rowHeight = 0;
            for (Identifier id : order) {
                NativeImage image = all.get(id);
                if (x + image.getWidth() > w) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                at.put(id, new int[] {x, y});
                x += image.getWidth();
                rowHeight = Math.max(rowHeight, image.getHeight());
            }
            int h = powerOfTwo(y + rowHeight);
            int levels = Math.max(1, Math.min(mipLevels, Integer.numberOfTrailingZeros(Integer.highestOneBit(smallest)) + 1));

            GlTexture gl = new GlTexture(location.toString(), GpuFormat.RGBA8_UNORM, w, h, levels);
            try (NativeImage pixels = new NativeImage(w, h, true)) {
                for (Identifier id : order) {
                    NativeImage image = all.get(id);
                    int[] p = at.get(id);
                    for (int row = 0; row < image.getHeight(); row++)
                        for (int column = 0; column < image.getWidth(); column++)
                            pixels.setPixel(p[0] + column, p[1] + row, image.getPixel(column, row));
                }
                pixels.upload(gl, 0);
            }
            if (levels > 1) {
                int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, gl.glId());
                // Generates the lower mip levels with glGenerateMipmap over the whole atlas at
                // once. Minecraft instead builds each sprite's mip levels from that sprite's own
                // pixels before uploading them.
                GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            }
            setTexture(gl);
            width = w;
            height = h;
            texturesByName.clear();
            for (Identifier id : order) {
                NativeImage image = all.get(id);
                int[] p = at.get(id);
                texturesByName.put(id, new TextureAtlasSprite(
                        new SpriteContents(id, image.getWidth(), image.getHeight()), p[0], p[1], w, h));
            }
            missing = texturesByName.get(MISSING);
        } finally {
            if (missingImage != null) missingImage.close();
        }
    }

    private static int powerOfTwo(int n) {
        int p = 1;
        while (p < n) p <<= 1;
        return p;
    }

    /** Magenta and black 8x8 checks (ARGB pixels). */
    static NativeImage missingImage() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                image.setPixel(x, y, ((x < 8) ^ (y < 8)) ? 0xFFF800F8 : 0xFF000000);
        return image;
    }

    @Override
    public String toString() { return "TextureAtlas{" + location + ", " + width + "x" + height + "}"; }
}
