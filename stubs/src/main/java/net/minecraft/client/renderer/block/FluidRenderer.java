// Stand-in for Minecraft's FluidRenderer (host class): meshes water and lava blocks into quads.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Faces are emitted where the fluid meets something that is neither the same fluid nor a solid
 * block: the top at the fluid's surface height, the four sides up to it, and the bottom. Every
 * vertex goes through vertex(...), whose first int parameter is the packed ARGB colour.
 */
public class FluidRenderer {
    /** Water's tint (ARGB); lava is drawn untinted. */
    public static final int WATER_COLOR = 0xFF3F76E4;

    private TextureAtlasSprite waterSprite;
    private TextureAtlasSprite lavaSprite;
    private float normalX;
    private float normalY;
    private float normalZ;

    public FluidRenderer() {}

    /** Sprites for the fluid faces; without them UVs run 0..1. */
    public void setSprites(TextureAtlasSprite water, TextureAtlasSprite lava) {
        waterSprite = water;
        lavaSprite = lava;
    }

    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState state, FluidState fluid) {
        if (fluid.isEmpty()) return;
        boolean lava = fluid.is(FluidTags.LAVA);
        TextureAtlasSprite sprite = lava ? lavaSprite : waterSprite;
        // A fixed water tint; Minecraft's fluid renderer takes the water colour from the
        // surrounding biomes.
        int tint = lava ? 0xFFFFFFFF : WATER_COLOR;
        int light = level.getLightCoords(pos);
        // One height serves all four top corners, so the surface is always flat; Minecraft's fluid
        // renderer gives each corner its own height, which slopes flowing fluid.
        float h = fluid.getHeight(level, pos);
        float x = pos.getX() & 15;
        float y = pos.getY() & 15;
        float z = pos.getZ() & 15;

        if (open(level, pos.above(), fluid)) {
            face(0, 1, 0);
            int c = shade(tint, 1.0f);
            vertex(output, x, y + h, z, c, u(sprite, 0), v(sprite, 0), light);
            vertex(output, x, y + h, z + 1, c, u(sprite, 0), v(sprite, 1), light);
            vertex(output, x + 1, y + h, z + 1, c, u(sprite, 1), v(sprite, 1), light);
            vertex(output, x + 1, y + h, z, c, u(sprite, 1), v(sprite, 0), light);
        }
        if (open(level, pos.below(), fluid)) {
            face(0, -1, 0);
            int c = shade(tint, 0.5f);
            vertex(output, x, y, z, c, u(sprite, 0), v(sprite, 0), light);
            vertex(output, x + 1, y, z, c, u(sprite, 1), v(sprite, 0), light);
            vertex(output, x + 1, y, z + 1, c, u(sprite, 1), v(sprite, 1), light);
            vertex(output, x, y, z + 1, c, u(sprite, 0), v(sprite, 1), light);
        }
        float top = 1 - h;
        if (open(level, pos.north(), fluid)) {
            face(0, 0, -1);
            int c = shade(tint, 0.8f);
            vertex(output, x + 1, y, z, c, u(sprite, 0), v(sprite, 1), light);
            vertex(output, x, y, z, c, u(sprite, 1), v(sprite, 1), light);
            vertex(output, x, y + h, z, c, u(sprite, 1), v(sprite, top), light);
            vertex(output, x + 1, y + h, z, c, u(sprite, 0), v(sprite, top), light);
        }
        if (open(level, pos.south(), fluid)) {
            face(0, 0, 1);
            int c = shade(tint, 0.8f);
            vertex(output, x, y, z + 1, c, u(sprite, 0), v(sprite, 1), light);
            vertex(output, x + 1, y, z + 1, c, u(sprite, 1), v(sprite, 1), light);
            vertex(output, x + 1, y + h, z + 1, c, u(sprite, 1), v(sprite, top), light);
            vertex(output, x, y + h, z + 1, c, u(sprite, 0), v(sprite, top), light);
        }
        if (open(level, pos.west(), fluid)) {
            face(-1, 0, 0);
            int c = shade(tint, 0.6f);
            vertex(output, x, y, z, c, u(sprite, 0), v(sprite, 1), light);
            vertex(output, x, y, z + 1, c, u(sprite, 1), v(sprite, 1), light);
            vertex(output, x, y + h, z + 1, c, u(sprite, 1), v(sprite, top), light);
            vertex(output, x, y + h, z, c, u(sprite, 0), v(sprite, top), light);
        }
        if (open(level, pos.east(), fluid)) {
            face(1, 0, 0);
            int c = shade(tint, 0.6f);
            vertex(output, x + 1, y, z + 1, c, u(sprite, 0), v(sprite, 1), light);
            vertex(output, x + 1, y, z, c, u(sprite, 1), v(sprite, 1), light);
            vertex(output, x + 1, y + h, z, c, u(sprite, 1), v(sprite, top), light);
            vertex(output, x + 1, y + h, z + 1, c, u(sprite, 0), v(sprite, top), light);
        }
    }

    /** One vertex: position within the section, ARGB colour, atlas UV, packed light. */
    private void vertex(Output output, float x, float y, float z, int color, float u, float v, int light) {
        output.put(x, y, z, color, u, v, light, normalX, normalY, normalZ);
    }

    private void face(float x, float y, float z) {
        normalX = x;
        normalY = y;
        normalZ = z;
    }

    private static boolean open(BlockAndTintGetter level, BlockPos neighbour, FluidState fluid) {
        FluidState other = level.getFluidState(neighbour);
        if (!other.isEmpty() && other.getType() == fluid.getType()) return false;
        BlockState state = level.getBlockState(neighbour);
        return state == null || !state.isSolidRender();
    }

    private static int shade(int argb, float f) {
        int r = Math.round((argb >>> 16 & 255) * f);
        int g = Math.round((argb >>> 8 & 255) * f);
        int b = Math.round((argb & 255) * f);
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static float u(TextureAtlasSprite sprite, float f) { return sprite == null ? f : sprite.getU(f); }

    private static float v(TextureAtlasSprite sprite, float f) { return sprite == null ? f : sprite.getV(f); }

    /** Receives the fluid's vertices (the host writes them into the section mesh). */
    public interface Output {
        void put(float x, float y, float z, int color, float u, float v, int light, float normalX, float normalY, float normalZ);
    }
}
