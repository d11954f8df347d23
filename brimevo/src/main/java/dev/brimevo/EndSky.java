/*
 * Draws a procedural sky background as one full-screen triangle. reload closes the previous
 * program, reloads EndArt, reads the fragment shader from resources and links it with an inline
 * vertex shader; close deletes the handles and resets EndEnvironment. render runs only once a
 * program exists and EndEnvironment.eligible accepts the camera. It wraps its state changes in
 * EndPortalRim.State, so the caller's GL state is restored afterwards.
 */
package dev.brimevo;

import dev.brimevo.compat.DepthShader;
import dev.brimevo.compat.RenderSystem;

import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Procedural End sky background. */
public final class EndSky {
    /**
     * Linked program handle; 0 means not loaded, and ready reports false.
     */
    private static int program;
    private static int vao;
    /**
     * Counts draw calls issued since class load; close does not reset it.
     */
    public static long draws;

    public static boolean ready() { return program != 0; }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, DepthShader.adapt(source));
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            var log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }

    /**
     * EndArt.reload runs before compiling, so a shader failure here still leaves EndArt reloaded.
     */
    public static void reload(ResourceProvider resources) throws Exception {
        close();
        EndArt.reload(resources);
        String fragment;
        try (var input = resources.getResource(Identifier.fromNamespaceAndPath(
                "brimevo", "shaders/end_sky.fsh")).orElseThrow().open()) {
            fragment = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        // gl_VertexID 0, 1, 2 gives p = (0,0), (2,0), (0,2), i.e. clip positions (-1,-1), (3,-1),
        // (-1,3), one triangle covering the whole screen.
        int vertex = compile(GL20.GL_VERTEX_SHADER,
                "#version 150\nvoid main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);gl_Position=vec4(p*2.-1.,0,1);}");
        int pixel = 0;
        try {
            pixel = compile(GL20.GL_FRAGMENT_SHADER, fragment);
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vertex);
            GL20.glAttachShader(program, pixel);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0)
                throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
            // A failed compile or link runs close and rethrows, so ready stays false.
            vao = GL30.glGenVertexArrays();
        } catch (Exception error) { close(); throw error; }
        finally {
            GL20.glDeleteShader(vertex);
            if (pixel != 0) GL20.glDeleteShader(pixel);
        }
    }

    /** Draws a full-screen triangle with the sky shader while the camera is eligible. */
    public static void render(Matrix4f view, Matrix4f projection) {
        var minecraft = Minecraft.getInstance();
        if (!ready() || !EndEnvironment.eligible(minecraft.gameRenderer.mainCamera())) return;
        // Reuses the portal rim's state snapshot to restore program, vertex array, texture units
        // and depth, blend, cull and clip settings.
        try (var capture = new EndPortalRim.State()) {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            int[] viewport = new int[4];
            // The current viewport is sent so the shader can map fragment coordinates back into
            // it.
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL20.glUniform4f(GL20.glGetUniformLocation(program, "Viewport"),
                    viewport[0], viewport[1], viewport[2], viewport[3]);
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "InverseProjection"),
                    false, new Matrix4f(projection).invert().get(new float[16]));
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "InverseView"),
                    false, new Matrix4f(view).invert().get(new float[16]));
            // One full turn every 6400 ticks.
            float phase = (float) ((minecraft.level.getGameTime() % 6400
                    + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 6400.0 * Math.PI * 2.0);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "Phase"), phase);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            // Binds the noise texture to unit 1; State restores unit 1's previous binding on exit.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, WaterRenderer.noiseTexture());
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "NoiseTex"), 1);
            EndCosmic.bind(program);
            DepthShader.drawArrays(GL11.GL_TRIANGLES, 0, 3);
            draws++;
        }
    }

    /**
     * Deletes and zeroes both handles, then resets EndEnvironment.
     */
    public static void close() {
        if (program != 0) GL20.glDeleteProgram(program);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        program = 0; vao = 0;
        EndEnvironment.reset();
    }
}
