/*
 * Builds an unsigned 16-bit RGBA texture the size of the block atlas where each texel covered by a
 * sprite stores that sprite's pixel rectangle x0, y0, x1, y1. frame builds it at most once per
 * reset, saving and restoring the active unit, 2D binding, unpack buffer and unpack parameters
 * around the upload. bind sets a shader's sampler and enable uniforms and attaches the texture on
 * a dedicated unit, remembering the previous binding and the owning program. unbind restores that
 * binding only for the same program, and reset deletes the texture so a later frame rebuilds it.
 */
package dev.brimevo;

import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.Textures;
import dev.brimevo.mixin.MaterialAtlasAccess;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/** Rectangular GPU view of Minecraft's block atlas allocator; never a copied sprite pixel. */
public final class AtlasSpriteBounds {
    /**
     * bind passes this unit's index, 12, to the sampler uniform.
     */
    private static final int TEXTURE_UNIT = GL13.GL_TEXTURE12;
    /**
     * Every unpack parameter frame overrides; their values are saved first and put back in
     * finally.
     */
    private static final int[] UNPACK = {
        GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS,
        GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_SWAP_BYTES, GL11.GL_UNPACK_LSB_FIRST,
        GL12.GL_UNPACK_IMAGE_HEIGHT, GL12.GL_UNPACK_SKIP_IMAGES
    };
    /**
     * Uniform locations per GL program id, looked up once; reset clears them along with the
     * texture.
     */
    private static final Map<Integer, int[]> UNIFORMS = new HashMap<>();
    /**
     * owner is the program whose bind attached the texture, zero when none; previousTexture is
     * what unit 12 held before that bind.
     */
    private static int texture, atlasId = -1, width, height, owner, previousTexture;
    private static boolean ready, building;

    private AtlasSpriteBounds() {}

    public static void reset() {
        // Restores unit 12 before the texture is deleted; with no owner it does nothing.
        unbind(owner);
        UNIFORMS.clear();
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0; atlasId = -1; height = 0; width = 0;
        building = false; ready = false;
    }

    /** Builds, once, a texture that gives every atlas texel the bounds of the sprite covering it. */
    public static void frame() {
        // Needed only for anisotropic textures or local shadows; ready and building stop repeat or
        // re-entrant builds.
        if (!WaterConfig.INSTANCE.enabled
            || (!WaterConfig.INSTANCE.anisotropicTextures && !WaterConfig.INSTANCE.localShadows)
            || ready || building) return;
        var object = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        if (!(object instanceof TextureAtlas atlas)) return;
        building = true;
        // GL state saved here is restored in finally whether the build succeeds, returns early or
        // throws.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        var unpack = new int[UNPACK.length];
        for (int i = 0; i < UNPACK.length; i++) unpack[i] = GL11.glGetInteger(UNPACK[i]);
        try {
            RenderSystem.bindTexture(Textures.id(atlas));
            width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Coordinates are stored as unsigned 16-bit values, so an edge coordinate such as x1
            // equal to width must fit in 65535; an early return leaves ready false and the build
            // is tried again next frame.
            if (width <= 0 || height <= 0 || width > 65535 || height > 65535) return;
            var sprites = ((MaterialAtlasAccess) atlas).nahr$sprites();
            // Eight bytes per texel for four shorts; a 4096 by 4096 atlas needs 134,217,728 bytes,
            // and multiplyExact throws on overflow instead of wrapping, which the catch handles.
            var data = BufferUtils.createByteBuffer(Math.multiplyExact(Math.multiplyExact(width, height), 8)).order(ByteOrder.nativeOrder());
            int mapped = 0, skipped = 0;
            for (TextureAtlasSprite sprite : sprites.values()) {
                // UV edges become pixel edges by rounding, for example u0 of 0.25 in a 1024-wide
                // atlas gives x0 of 256.
                int x0 = Math.round(sprite.getU0() * width), y0 = Math.round(sprite.getV0() * height);
                int x1 = Math.round(sprite.getU1() * width), y1 = Math.round(sprite.getV1() * height);
                int sw = x1 - x0, sh = y1 - y0;
                SpriteContents c = sprite.contents();
                // A sprite is accepted when its rectangle matches its contents' size either way
                // round, so rotated placements also count.
                boolean dims = sw == c.width() && sh == c.height();
                boolean rotated = sw == c.height() && sh == c.width();
                long area = (long) sw * sh;
                // Out-of-atlas, empty or mismatched rectangles are skipped and counted for the log
                // line.
                if (x0 < 0 || y0 < 0 || x1 > width || y1 > height || area <= 0
                    || area > (long) width * height || !(dims || rotated)) { skipped++; continue; }
                for (int y = y0; y < y1; y++) {
                    int row = y * width;
                    for (int x = x0; x < x1; x++) {
                        // Byte offset of texel (x, y); a later sprite overlapping an earlier one
                        // overwrites its texels.
                        int o = (row + x) * 8;
                        // Written as signed shorts but uploaded as unsigned shorts, so values
                        // above 32767 keep their bits.
                        data.putShort(o, (short) x0); data.putShort(o + 2, (short) y0);
                        data.putShort(o + 4, (short) x1); data.putShort(o + 6, (short) y1);
                    }
                }
                mapped++;
            }
            // Unbinding any unpack buffer makes glTexImage2D read the client buffer, and alignment
            // 1 with zero skips and row length reads it as tightly packed rows.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            for (int p : UNPACK) GL11.glPixelStorei(p, p == GL11.GL_UNPACK_ALIGNMENT ? 1 : 0);
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16UI, width, height,
                0, GL30.GL_RGBA_INTEGER, GL11.GL_UNSIGNED_SHORT, data);
            // Integer textures cannot be linearly filtered, and the default mipmapped minification
            // filter would leave this single-level texture incomplete.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Turning a GL error into an exception routes it to the catch, which deletes the
            // texture and leaves ready false.
            int error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) throw new IllegalStateException("sprite bounds texture GL error " + error);
            atlasId = Textures.id(atlas); ready = true;
            BrimeVo.LOG.info("Sprite-aware atlas sampler ready: atlas={} {}x{}, mapped={}, skipped={}, RGBA16UI",
                atlasId, width, height, mapped, skipped);
        } catch (Exception e) {
            if (texture != 0) GL11.glDeleteTextures(texture);
            // building is cleared in finally, so after a failure the build is retried on the next
            // frame.
            texture = 0; ready = false;
            BrimeVo.LOG.error("Sprite-aware atlas sampler unavailable; native texture sampling retained", e);
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            for (int i = 0; i < UNPACK.length; i++) GL11.glPixelStorei(UNPACK[i], unpack[i]);
            RenderSystem.bindTexture(old);
            RenderSystem.activeTexture(active);
            building = false;
        }
    }

    public static void bind(ShaderProgram shader) {
        int program = shader.getGlRef();
        var u = UNIFORMS.computeIfAbsent(program, id -> new int[] {
            GL20.glGetUniformLocation(id, "NahrAtlasBounds"),
            GL20.glGetUniformLocation(id, "NahrAtlasFilteringEnabled")
        });
        // Both uniforms must exist; programs without them are left untouched.
        if (u[0] < 0 || u[1] < 0) return;
        // With anisotropic textures every terrain shader uses the bounds; otherwise only
        // the local shadow shader does, when local shadows are on.
        boolean enabled = ready && texture != 0 && WaterConfig.INSTANCE.enabled
            && (WaterConfig.INSTANCE.anisotropicTextures
                || shader.getName().equals("nahr_local_shadow") && WaterConfig.INSTANCE.localShadows)
            && !Boolean.getBoolean("nahr.atlasBoundsTestOff");
        // The sampler and flag are set even when disabled, so the shader reads flag 0 instead of a
        // stale value.
        GL20.glUniform1i(u[0], TEXTURE_UNIT - GL13.GL_TEXTURE0);
        GL20.glUniform1i(u[1], enabled ? 1 : 0);
        if (!enabled) return;
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(TEXTURE_UNIT);
        // Saved for unbind, which puts this texture back on unit 12.
        previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(active);
        owner = program;
    }

    public static void unbind(int program) {
        // Calls for any other program are ignored, so only the program that attached the texture
        // restores the unit.
        if (owner == 0 || owner != program) return;
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(TEXTURE_UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
        GL13.glActiveTexture(active);
        owner = 0;
    }
}
