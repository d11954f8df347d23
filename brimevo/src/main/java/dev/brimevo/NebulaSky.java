/*
 * Loads one fixed-size mask atlas into a GL texture and, on each bind, feeds the shader drift
 * phases, a weather-scaled strength and the pair of atlas layers to blend. reload must run before
 * bind; a failed load leaves the texture name at 0, which bind turns into zero strength. Both
 * methods use texture unit 7: reload restores every binding and unpack setting it changed, while
 * bind leaves unit 7 active with the atlas bound.
 */
package dev.brimevo;

import com.mojang.blaze3d.platform.NativeImage;

import dev.brimevo.compat.Textures;

import java.io.InputStream;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Four nebula field masks packed into one 1024x1024 atlas on texture unit 7.
 *
 * <p>The shader shows one field and cross-fades to the next near the end of each
 * 504000-tick epoch of the overworld clock.
 */
public final class NebulaSky {
    /**
     * The GL texture name, or 0 when no atlas is loaded.
     */
    private static int texture;

    public static void reload(ResourceProvider provider) {
        close();
        // The 2D binding is read after switching to unit 7, so the finally block restores unit 7's
        // own binding before reselecting the caller's unit.
        int savedUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE7);
        int savedTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int savedUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int savedRow = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int savedSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int savedSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int savedAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        try (InputStream stream = provider.getResource(
                Identifier.fromNamespaceAndPath("brimevo", "textures/nebula_fields.png"))
                .orElseThrow().open();
             NativeImage source = NativeImage.read(stream)) {
            if (source.getWidth() != 1024 || source.getHeight() != 1024) {
                throw new IllegalStateException("Nebula atlas must be 1024x1024");
            }
            // Upload from client memory with default unpack state; restored in finally.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);

            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            // Level 0 storage is allocated with no data before Textures.upload(source) is called
            // on the bound texture.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 1024, 1024, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            Textures.upload(source);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // The mip chain is capped at level 4, so it stops at 64x64 instead of 1x1.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 4);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            BrimeVo.LOG.info("Original celestial nebula atlas ready: four animated morphologies");
        } catch (Exception exception) {
            // Deletes any half-built texture, so bind sees 0 and disables the nebula.
            close();
            BrimeVo.LOG.warn("Nebula disabled: unable to load own field atlas", exception);
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, savedUnpack);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, savedRow);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, savedSkipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, savedSkipPixels);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, savedAlignment);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, savedTexture);
            GL13.glActiveTexture(savedUnit);
        }
    }

    public static void bind(int program, float tickDelta) {
        Minecraft minecraft = Minecraft.getInstance();
        WaterConfig settings = WaterConfig.INSTANCE;
        // Strength is zero without an atlas or when the nebulae are off, then scaled by clear sky
        // and the absence of thunder; this expects a loaded level.
        float strength = texture == 0 || !settings.nebulae ? 0f : settings.nebulaStrength;
        float rain = minecraft.level.getRainLevel(tickDelta);
        strength *= (1f - rain) * (1f - minecraft.level.getThunderLevel(tickDelta));

        long tick = minecraft.level.getGameTime();
        // Game time in seconds, turned into four slow sine and cosine phases for the motion
        // uniform.
        double time = ((double) tick + tickDelta) / 20.0;
        GL20.glUniform4f(GL20.glGetUniformLocation(program, "NahrNebulaMotion"),
                (float) Math.sin(time * 0.043), (float) Math.cos(time * 0.031),
                (float) Math.sin(time * 0.024), (float) Math.cos(time * 0.037));

        long overworld = minecraft.level.getOverworldClockTime();
        // Example: overworld time 1,000,000 lies in epoch 1, so layer 1 is shown with layer 2
        // next; its epoch fraction of 0.984 falls inside the last 4%, where fade climbs.
        int layer = (int) Math.floorMod(Math.floorDiv(overworld, 504_000L), 4L);
        double morphTime = ((double) overworld + tickDelta) / 504_000.0;
        // Fade reaches 1 just as the epoch ends, when the layer steps to the former next field and
        // fade drops back to 0.
        float fade = (float) (morphTime - Math.floor(morphTime));
        fade = DaylightPalette.smooth(0.96f, 1f, fade);
        GL20.glUniform4f(GL20.glGetUniformLocation(program, "NahrNebulaState"),
                strength, layer, (layer + 1) % 4, fade);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "NahrNebulaAtlas"), 7);
        GL13.glActiveTexture(GL13.GL_TEXTURE7);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void close() {
        if (texture != 0) {
            GL11.glDeleteTextures(texture);
        }
        texture = 0;
    }
}
