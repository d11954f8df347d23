/*
 * Collects up to four completed End portals near the camera and draws a glowing rim around them
 * with one instanced draw call. Between calls to start, record receives candidate portal blocks,
 * walks each to its 3x3 north-west corner, checks that all twelve frame blocks hold eyes, and
 * stores that corner in a shared list. reload builds the shader program and an empty vertex array,
 * and render turns each stored corner into sixteen boxes uploaded as uniform arrays. State saves
 * the GL state that render and EndSky.render change, and restores it when closed.
 */
package dev.brimevo;

import dev.brimevo.compat.DepthShader;
import dev.brimevo.compat.RenderSystem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Rim effect around completed End portals. The shader receives explicit
 * axis-aligned boxes for each portal's edges and frame eyes.
 */
public final class EndPortalRim {
    /**
     * Linked shader program handle, 0 when not loaded; render does nothing while it is 0.
     */
    private static int program;
    /**
     * Vertex array bound for the draw; no vertex buffers are attached to it here, so the vertex
     * shader receives no attributes.
     */
    private static int vao;
    /**
     * North-west corners (lowest x and z) of accepted portals; record keeps at most four.
     */
    private static final List<BlockPos> portals = new ArrayList<>();

    /**
     * Mirrors portals.size() so render can size its arrays; close and start reset it to 0.
     */
    public static int count;
    /**
     * Set to 1 when the last render issued its draw call, otherwise 0.
     */
    public static int draws;
    /**
     * Counts State restores that passed the final program and texture-unit check.
     */
    public static long stateChecks;

    /**
     * Clears the recorded portals and both counters; call before a new round of record calls.
     */
    public static void start() {
        portals.clear();
        draws = 0;
        count = 0;
    }

    /**
     * True only for a loaded chunk holding an END_PORTAL block; positions in unloaded chunks count
     * as not-portal.
     */
    private static boolean portal(BlockPos position) {
        var level = Minecraft.getInstance().level;
        return level != null && level.hasChunkAt(position)
                && level.getBlockState(position).is(Blocks.END_PORTAL);
    }

    /**
     * True only for a loaded End portal frame whose HAS_EYE property is set.
     */
    private static boolean frame(BlockPos position) {
        var level = Minecraft.getInstance().level;
        if (level == null || !level.hasChunkAt(position)) return false;
        var state = level.getBlockState(position);
        return state.is(Blocks.END_PORTAL_FRAME) && state.getValue(EndPortalFrameBlock.HAS_EYE);
    }

    public static void record(BlockPos position) {
        var minecraft = Minecraft.getInstance();
        // Skips when disabled, when the system property is set, with no level, for a non-portal
        // block, once four portals are held, or when the block centre is more than 72 blocks from
        // the camera (compared squared, 5184).
        if (!WaterConfig.INSTANCE.enabled || Boolean.getBoolean("nahr.referenceEndRim")
                || minecraft.level == null || !portal(position) || portals.size() >= 4
                || position.distToCenterSqr(minecraft.gameRenderer.mainCamera().position()) > 72 * 72)
            return;
        // A block at the same Y inside a known portal's 3x3 area is already covered; for a corner
        // at (10, y, 20) that is x 10..12 and z 20..22.
        for (var known : portals) {
            if (known.getY() == position.getY() && position.getX() >= known.getX()
                    && position.getX() < known.getX() + 3 && position.getZ() >= known.getZ()
                    && position.getZ() < known.getZ() + 3) return;
        }
        // Walks at most two steps west, then two north, which reaches the corner of a 3x3 portal;
        // from (12, y, 22) it ends at (10, y, 20).
        var minimum = position;
        for (int i = 0; i < 2 && portal(minimum.west()); i++) minimum = minimum.west();
        for (int i = 0; i < 2 && portal(minimum.north()); i++) minimum = minimum.north();
        // All nine blocks from the corner must be portal blocks, so larger, smaller or broken
        // portals are rejected here.
        for (int z = 0; z < 3; z++) for (int x = 0; x < 3; x++) {
            if (!portal(minimum.offset(x, 0, z))) return;
        }
        // For each i, checks the frame blocks on the north row (z - 1), south row (z + 3), west
        // column (x - 1) and east column (x + 3); the four diagonal corners are not checked.
        for (int i = 0; i < 3; i++) {
            if (!frame(minimum.offset(i, 0, -1)) || !frame(minimum.offset(i, 0, 3))
                    || !frame(minimum.offset(-1, 0, i)) || !frame(minimum.offset(3, 0, i))) return;
        }
        // Stored with immutable() so that a mutable BlockPos passed in cannot change the entry
        // later.
        portals.add(minimum.immutable());
        count = portals.size();
    }

    /**
     * Reads a UTF-8 shader source from the brimevo namespace under shaders/; a missing resource
     * throws from orElseThrow.
     */
    private static String text(ResourceProvider resources, String name) throws Exception {
        try (var input = resources.getResource(Identifier.fromNamespaceAndPath("brimevo", "shaders/" + name))
                .orElseThrow().open()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Compiles source after DepthShader.adapt; on failure the shader is deleted and its info log
     * becomes the exception message.
     */
    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, DepthShader.adapt(source));
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            var error = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(error);
        }
        return shader;
    }

    /**
     * Calls close first, so the old program and vertex array are released and recorded portals
     * cleared. The shader objects are deleted in the finally block; once attached to a linked
     * program they are no longer needed.
     */
    public static void reload(ResourceProvider resources) throws Exception {
        close();
        int vertex = compile(GL20.GL_VERTEX_SHADER, text(resources, "end_portal_rim.vsh"));
        int fragment = 0;
        try {
            fragment = compile(GL20.GL_FRAGMENT_SHADER, text(resources, "end_portal_rim.fsh"));
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vertex);
            GL20.glAttachShader(program, fragment);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0)
                throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
            vao = GL30.glGenVertexArrays();
        } catch (Exception error) {
            close();
            throw error;
        } finally {
            GL20.glDeleteShader(vertex);
            if (fragment != 0) GL20.glDeleteShader(fragment);
        }
    }

    /**
     * Deletes and zeroes both handles, then clears the portal list through start.
     */
    public static void close() {
        if (program != 0) GL20.glDeleteProgram(program);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        vao = 0;
        program = 0;
        start();
    }

    /**
     * scene is bound to unit 0 as SceneDepth and noise to unit 1; width and height are sent as
     * TargetSize.
     */
    public static void render(Matrix4f view, Matrix4f projection, int scene, int noise,
            int width, int height) {
        draws = 0;
        var minecraft = Minecraft.getInstance();
        // Skips when nothing can or should be drawn: no level or player, no program, no portals,
        // missing textures, disabled or overridden, camera inside a fluid, or the player blinded
        // or in darkness.
        if (minecraft.level == null || minecraft.player == null || program == 0 || count == 0
                || scene == 0 || noise == 0 || !WaterConfig.INSTANCE.enabled
                || Boolean.getBoolean("nahr.referenceEndRim")
                || minecraft.gameRenderer.mainCamera().getFluidInCamera() != FogType.NONE
                || minecraft.player.hasEffect(MobEffects.BLINDNESS)
                || minecraft.player.hasEffect(MobEffects.DARKNESS)) return;
        // Boxes are built relative to the camera position, matching the view matrix passed in.
        var camera = minecraft.gameRenderer.mainCamera().position();
        // 16 instances per portal (4 edges + 12 frame eyes), 4 floats each
        float[] mins = new float[count * 64], maxs = new float[mins.length],
                data = new float[mins.length];
        int instances = 0;
        for (var portal : portals) {
            float x = (float) (portal.getX() - camera.x);
            // Rim boxes start 0.765 above the portal block's base.
            float y = (float) (portal.getY() + 0.765 - camera.y);
            float z = (float) (portal.getZ() - camera.z);
            // Distance from camera to block centre passed through DaylightPalette.smooth between
            // 56 and 72; portals whose fade comes out at or below zero add no instances.
            float fade = 1f - DaylightPalette.smooth(56f, 72f,
                    (float) Math.sqrt(portal.distToCenterSqr(camera)));
            if (fade <= 0f) continue;
            // Four strips 1.2 tall and 0.12 thick along the inside of the north, east, south and
            // west edges of the 3x3 area.
            float[][] boxes = {
                    {x, y, z, x + 3, y + 1.2f, z + 0.12f},
                    {x + 2.88f, y, z, x + 3, y + 1.2f, z + 3},
                    {x, y, z + 2.88f, x + 3, y + 1.2f, z + 3},
                    {x, y, z, x + 0.12f, y + 1.2f, z + 3}};
            for (int i = 0; i < 4; i++) {
                // Each instance owns four floats starting at instances * 4 in every array; the w
                // of mins carries the fade.
                int o = instances++ * 4;
                System.arraycopy(boxes[i], 0, mins, o, 3);
                System.arraycopy(boxes[i], 3, maxs, o, 3);
                mins[o + 3] = fade;
                // data holds the axis (0 for north and south, 1 for east and west), a start offset
                // (0, 3, 9, 12), a direction (+1 for the first two edges, -1 for the others) and a
                // per-portal offset, e.g. x + z = 20 gives 3 * 0.37 = 1.11.
                data[o] = i % 2;
                data[o + 1] = new float[]{0, 3, 9, 12}[i];
                data[o + 2] = i < 2 ? 1 : -1;
                data[o + 3] = Math.floorMod(portal.getX() + portal.getZ(), 17) * 0.37f;
            }
            // Twelve eye boxes 0.48 wide, centred over each frame block in side order north, east,
            // south, west, spanning 0.245 to 0.605 above the rim base.
            for (int side = 0; side < 4; side++) for (int i = 0; i < 3; i++) {
                float ex = x + (side == 1 ? 3.5f : side == 3 ? -0.5f : i + 0.5f);
                float ez = z + (side == 0 ? -0.5f : side == 2 ? 3.5f : i + 0.5f);
                int o = instances++ * 4;
                mins[o] = ex - 0.24f; mins[o + 1] = y + 0.245f; mins[o + 2] = ez - 0.24f;
                mins[o + 3] = fade;
                maxs[o] = ex + 0.24f; maxs[o + 1] = y + 0.605f; maxs[o + 2] = ez + 0.24f;
                // Type 2 marks an eye; index runs 0 to 11 from side and position.
                data[o] = 2; data[o + 1] = side * 3 + i; data[o + 2] = 0.38f;
                data[o + 3] = Math.floorMod(portal.getX() + portal.getZ(), 17) * 0.37f;
            }
        }
        // Every portal was faded out, so nothing is drawn.
        if (instances == 0) return;
        // State captures the GL state before any change and restores it when the block exits,
        // including after an exception; the MemoryStack frame frees the float buffers.
        try (var state = new State(); var stack = MemoryStack.stackPush()) {
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            RenderSystem.enableCull();
            // With culling on and front faces culled, only the back faces of each box are
            // rasterized.
            GL11.glCullFace(GL11.GL_FRONT);
            GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, scene);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, noise);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "SceneDepth"), 0);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "NoiseTex"), 1);
            GL20.glUniform2f(GL20.glGetUniformLocation(program, "TargetSize"), width, height);
            // projection times view; the inverse goes in as InverseVP.
            var viewProjection = new Matrix4f(projection).mul(view);
            var matrix = stack.mallocFloat(16);
            viewProjection.get(matrix);
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ViewProjection"), false, matrix);
            matrix.clear();
            viewProjection.invert().get(matrix);
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "InverseVP"), false, matrix);
            // Game time plus the partial tick, taken modulo 6400 ticks and scaled to 0..2π.
            float time = (float) (((double) minecraft.level.getGameTime() + minecraft.getDeltaTracker()
                    .getGameTimeDeltaPartialTick(false)) % 6400 / 6400 * Math.PI * 2);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "Phase"), time);
            // Ranges from 0.65 up to 1.0 as LumaNight.weight goes from 0 to 1.
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "Strength"),
                    0.65f + 0.35f * LumaNight.weight());
            // One buffer is reused for the three uniform arrays; flip limits each upload to
            // instances * 4 floats, i.e. instances vec4 entries.
            var vectors = stack.mallocFloat(instances * 4);
            vectors.put(mins, 0, instances * 4).flip();
            GL20.glUniform4fv(GL20.glGetUniformLocation(program, "EdgeMin[0]"), vectors);
            vectors.clear();
            vectors.put(maxs, 0, instances * 4).flip();
            GL20.glUniform4fv(GL20.glGetUniformLocation(program, "EdgeMax[0]"), vectors);
            vectors.clear();
            vectors.put(data, 0, instances * 4).flip();
            GL20.glUniform4fv(GL20.glGetUniformLocation(program, "EdgeInfo[0]"), vectors);
            // 36 vertices per instance, twelve triangles, enough for a box; positions must come
            // from the shader since no vertex buffers are attached.
            DepthShader.drawArraysInstanced(GL11.GL_TRIANGLES, 0, 36, instances);
            draws = 1;
        }
    }

    /**
     * Snapshot of the program, vertex array, active texture unit, textures on units 0 and 1,
     * depth, blend, cull and clip-distance state, read when constructed.
     */
    static final class State implements AutoCloseable {
        final int prog = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        final int face = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        final int[] tex = new int[2];
        final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        final boolean clip = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
        final int[] blendParams = {GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                GL11.glGetInteger(GL14.GL_BLEND_DST_RGB), GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA), GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA)};

        /**
         * Reads the 2D texture bound on units 0 and 1, then returns the active unit to its saved
         * value.
         */
        State() {
            for (int i = 0; i < 2; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                tex[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            }
            GL13.glActiveTexture(active);
        }
        /**
         * Restores every captured value, then throws if the program or active texture unit still
         * differ; otherwise counts a passing check.
         */
        @Override public void close() {
            GL20.glUseProgram(prog);
            GL30.glBindVertexArray(vao);
            for (int i = 0; i < 2; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex[i]);
            }
            GL13.glActiveTexture(active);
            RenderSystem.depthMask(mask);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            GL11.glCullFace(face);
            RenderSystem.blendFuncSeparate(blendParams[0], blendParams[1], blendParams[2], blendParams[3]);
            GL20.glBlendEquationSeparate(blendParams[4], blendParams[5]);
            if (clip) GL11.glEnable(GL30.GL_CLIP_DISTANCE0); else GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            if (GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != prog
                    || GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE) != active)
                throw new IllegalStateException("Rim render state");
            stateChecks++;
        }
    }
}
