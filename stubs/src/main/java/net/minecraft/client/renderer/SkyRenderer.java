// Stand-in for Minecraft's SkyRenderer (host class): extracts the sky state and draws the sky into its render target.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.dimension.DimensionType;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The stand-in sky is plain: render() fills the target's colour with the sky colour (the End a
 * dark purple) and, in the overworld, calls renderSun with the sun's rotation; the stand-in has
 * no sun program, so renderSun itself draws nothing.
 */
public class SkyRenderer implements AutoCloseable {
    private final RenderTarget renderTarget;
    private final Map<Integer, Integer> framebuffers = new HashMap<>();

    public SkyRenderer(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    public void extractRenderState(ClientLevel level, float partialTick, Camera camera, SkyRenderState state) {
        state.skybox = level.dimensionType().skybox();
        Integer sky = level.environmentAttributes().getValue(EnvironmentAttributes.SKY_COLOR, camera.position(), partialTick);
        int rgb = sky == null ? 0 : sky;
        state.skyColor.set((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f);
        Float angle = camera.attributeProbe().getValue(EnvironmentAttributes.SUN_ANGLE, partialTick);
        state.sunAngle = angle == null ? 0f : angle;
        state.rainBrightness = 1f - level.getRainLevel(partialTick);
        // Glow strongest with the sun on the horizon (angle 90 or 270 degrees).
        float height = (float) Math.cos(Math.toRadians(state.sunAngle));
        float glow = Math.max(0f, 1f - Math.abs(height) * 2.5f) * state.rainBrightness;
        state.sunriseAndSunsetColor.set(1f, 0.45f + 0.3f * Math.max(0f, height), 0.2f, glow);
    }

    public void render(GpuBufferSlice fog, SkyRenderState state) {
        if (state.skybox == DimensionType.Skybox.NONE || renderTarget == null) return;
        if (!(renderTarget.getColorTexture() instanceof GlTexture color)) return;
        int fbo = framebuffers.computeIfAbsent(color.glId(), id -> {
            int name = GL30.glGenFramebuffers();
            int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, name);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, id, 0);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
            return name;
        });
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        float[] clear = new float[4];
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        boolean[] mask = new boolean[4];
        try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
            var m = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, m);
            for (int i = 0; i < 4; i++) mask[i] = m.get(i) != 0;
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(true, true, true, true);
        if (state.skybox == DimensionType.Skybox.END) GL11.glClearColor(0.08f, 0.05f, 0.1f, 1f);
        else GL11.glClearColor(state.skyColor.x, state.skyColor.y, state.skyColor.z, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glClearColor(clear[0], clear[1], clear[2], clear[3]);
        GL11.glColorMask(mask[0], mask[1], mask[2], mask[3]);
        if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
        if (state.skybox == DimensionType.Skybox.OVERWORLD) {
            PoseStack poseStack = new PoseStack();
            poseStack.rotateDegrees(Axis.YP, -90f);
            poseStack.rotateDegrees(Axis.XP, state.sunAngle);
            renderSun(new RenderPass() {}, state.rainBrightness, poseStack);
        }
    }

    /** Draws the sun quad at the pose with the given alpha; the stand-in has no sun program, so nothing is drawn. */
    private void renderSun(RenderPass pass, float alpha, PoseStack poseStack) {}

    @Override
    public void close() {
        for (int fbo : framebuffers.values()) GL30.glDeleteFramebuffers(fbo);
        framebuffers.clear();
    }
}
