// Stand-in for Minecraft's FogRenderer (host class): works out the frame's fog colour and distances and puts them in a GL uniform buffer.
package net.minecraft.client.renderer.fog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.material.FogType;
import org.joml.Vector4f;

/**
 * The uniform block (std140, 48 bytes): vec4 colour, then environmental start and end,
 * render-distance start and end, sky end, cloud end.
 */
public class FogRenderer implements AutoCloseable {
    public static final int BUFFER_SIZE = 48;

    private final ByteBuffer data = ByteBuffer.allocateDirect(BUFFER_SIZE).order(ByteOrder.nativeOrder());
    private GlBuffer buffer;
    private final Vector4f color = new Vector4f();

    public FogRenderer() {}

    /** The colour last computed (after any hook changed it). */
    public Vector4f color() { return color; }

    /**
     * computeFogColor then updateBuffer for this frame, uploaded into the fog uniform buffer.
     * renderDistance is in chunks. Needs a current GL context.
     */
    public GpuBufferSlice setupFog(Camera camera, int renderDistance, float partialTick, ClientLevel level, float skyDarken) {
        computeFogColor(camera, partialTick, level, renderDistance, skyDarken, color);
        float blocks = renderDistance * 16f;
        float envStart;
        float envEnd;
        if (camera.getFluidInCamera() == FogType.WATER) {
            envStart = -8f;
            envEnd = 96f;
        } else if (camera.getFluidInCamera() == FogType.LAVA) {
            envStart = 0f;
            envEnd = 2f;
        } else {
            envStart = 1024f * (1f - 0.75f * level.getRainLevel(partialTick));
            envEnd = envStart * 2f;
        }
        float rdStart = blocks - Math.max(4f, Math.min(64f, blocks / 10f));
        updateBuffer(data, 0, color, envStart, envEnd, rdStart, blocks, blocks, blocks * 2f);
        if (buffer == null) buffer = new GlBuffer("Fog", BUFFER_SIZE);
        buffer.write(0, data.position(0).limit(BUFFER_SIZE));
        return new GpuBufferSlice(buffer, 0, BUFFER_SIZE);
    }

    /**
     * Writes the fog colour into colorOut: the sky colour at the camera, darkened by skyDarken
     * (0..1) and rain, deep blue under water, orange in lava.
     */
    public void computeFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float skyDarken, Vector4f colorOut) {
        if (camera.getFluidInCamera() == FogType.WATER) {
            // Water fog colour is fixed in this stub, whereas the game takes it from the biome.
            colorOut.set(0.05f, 0.2f, 0.45f, 1f);
            return;
        }
        if (camera.getFluidInCamera() == FogType.LAVA) {
            colorOut.set(0.6f, 0.1f, 0f, 1f);
            return;
        }
        Integer sky = level.environmentAttributes().getValue(EnvironmentAttributes.SKY_COLOR, camera.position(), partialTick);
        int rgb = sky == null ? 0xC0D8FF : sky;
        float f = Math.max(0f, 1f - skyDarken);
        colorOut.set((rgb >> 16 & 255) / 255f * f, (rgb >> 8 & 255) / 255f * f, (rgb & 255) / 255f * f, 1f);
    }

    /** Writes the uniform block at offset (std140 layout above); the buffer's position is not moved. */
    public void updateBuffer(ByteBuffer buffer, int offset, Vector4f color, float environmentalStart, float environmentalEnd,
                             float renderDistanceStart, float renderDistanceEnd, float skyEnd, float cloudEnd) {
        buffer.putFloat(offset, color.x);
        buffer.putFloat(offset + 4, color.y);
        buffer.putFloat(offset + 8, color.z);
        buffer.putFloat(offset + 12, color.w);
        buffer.putFloat(offset + 16, environmentalStart);
        buffer.putFloat(offset + 20, environmentalEnd);
        buffer.putFloat(offset + 24, renderDistanceStart);
        buffer.putFloat(offset + 28, renderDistanceEnd);
        buffer.putFloat(offset + 32, skyEnd);
        buffer.putFloat(offset + 36, cloudEnd);
    }

    @Override
    public void close() {
        if (buffer != null) buffer.close();
        buffer = null;
    }
}
