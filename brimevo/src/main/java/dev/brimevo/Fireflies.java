/*
 * Keeps a small pool of firefly spots on grass and ferns near the camera and draws them as
 * additive billboards after the world. render calls update each frame. update works out a strength
 * from sun and weather every frame, but changes the pool at most once per game tick: it drops
 * spots that have gone out of range or lost their plant, then probes for new ones. render then
 * uploads the camera-relative positions, seeds and fade-in factors as uniform arrays and issues
 * one instanced draw inside a State that saves and restores the GL state it touches. reload must
 * have built the program before anything is drawn.
 */
package dev.brimevo;

import dev.brimevo.compat.DepthShader;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.Environment;
import dev.brimevo.compat.RenderSystem;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Client-local bioluminescent displays that obey vanilla grass and motion.
 */
public final class Fireflies {
    /**
     * Capacity of the pool; x, y, z, born and seed are parallel arrays whose first count entries
     * are live.
     */
    private static final int LIMIT = 48;
    private static final double[] x = new double[LIMIT];
    private static final double[] y = new double[LIMIT];
    private static final double[] z = new double[LIMIT];
    /**
     * Game tick when each spot was added; render uses it for the fade-in.
     */
    private static final double[] born = new double[LIMIT];
    private static final float[] seed = new float[LIMIT];
    /**
     * Per-frame scratch used to pack only the spots that have started fading in; it is sized for
     * four floats per spot.
     */
    private static final float[] data = new float[LIMIT * 4];
    private static final float[] fadeData = new float[LIMIT];
    /**
     * Compared by identity so that any change of client level, including to null, resets the pool.
     */
    private static Object world;
    /**
     * Long.MIN_VALUE means no tick has been processed, so the first qualifying call always runs
     * the pool logic.
     */
    private static long tick = Long.MIN_VALUE;
    private static long probeSequence;
    /**
     * Game time when the current level was first seen; animation time counts from here so the
     * float stays small.
     */
    private static long epoch;
    private static int program;
    private static int vao;

    public static int count;
    public static int draws;
    public static int probes;
    public static float strength;

    /**
     * SplitMix64 finalizer, so nearby inputs such as consecutive probe numbers give unrelated
     * bits.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Keeps the top 53 mixed bits and scales them by 2^-53, giving a double in [0, 1).
     */
    private static double unit(long value) {
        return (mix(value) >>> 11) * 0x1.0p-53;
    }

    /**
     * Spots only live on these four plants; both update passes use this to accept and to keep a
     * spot.
     */
    private static boolean plant(BlockState state) {
        return state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN);
    }

    /**
     * Frame-rate gates set strength every call, while pool culling and spawning run only once per
     * distinct game time.
     */
    public static void update(float delta) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel clientWorld = client.level;
        if (world != clientWorld) {
            world = clientWorld;
            count = 0;
            tick = Long.MIN_VALUE;
            probeSequence = 0;
            epoch = clientWorld == null ? 0 : clientWorld.getGameTime();
        }
        // Cleared before every early return, so render sees zero whenever fireflies are disabled,
        // underwater or the player is blinded.
        strength = 0;
        if (clientWorld == null || client.player == null
                || !WaterConfig.INSTANCE.enabled || !WaterConfig.INSTANCE.fireflies
                || !Environment.normalSky(clientWorld)) return;
        Camera camera = client.gameRenderer.mainCamera();
        if (camera.getFluidInCamera() != FogType.NONE
                || client.player.hasEffect(MobEffects.BLINDNESS)
                || client.player.hasEffect(MobEffects.DARKNESS)) return;
        float sunVisibility = 1f - DaylightPalette.smooth(-0.2f, 0.04f,
                (float) Math.cos(Environment.skyAngle(clientWorld, delta) * Math.PI * 2));
        // Full rain and full thunder give (1 - 0.85) * (1 - 0.80) = 0.03, which fades the effect
        // but does not turn it off.
        double weather = (1 - clientWorld.getRainLevel(delta) * 0.85)
                * (1 - clientWorld.getThunderLevel(delta) * 0.80);
        strength = (float) (sunVisibility * weather);
        if (strength < 0.002) return;

        long now = clientWorld.getGameTime();
        // render calls this every frame, so this keeps culling and probing to one pass per game
        // tick.
        if (now == tick) return;
        tick = now;
        probes = 0;
        Vec3 cameraPosition = camera.position();

        // Runs backwards because a removal copies the last live entry into slot i, and every slot
        // above i has already been checked.
        for (int i = count - 1; i >= 0; i--) {
            double dx = x[i] - cameraPosition.x, dz = z[i] - cameraPosition.z;
            BlockPos position = BlockPos.containing(x[i], y[i], z[i]);
            if (dx * dx + dz * dz > 52 * 52 || !clientWorld.hasChunkAt(position)
                    || !plant(clientWorld.getBlockState(position))) {
                int last = --count;
                x[i] = x[last];
                y[i] = y[last];
                z[i] = z[last];
                seed[i] = seed[last];
                born[i] = born[last];
            }
        }

        // At most three probes per tick; a probe that fails any check uses up its attempt.
        for (int attempt = 0; attempt < 3 && count < LIMIT; attempt++) {
            long sequence = ++probeSequence;
            // The radius runs from 4 to just under 40 blocks. Taking the square root pushes
            // samples outward so they are less crowded near the camera.
            double angle = unit(sequence * 37) * Math.PI * 2,
                    radius = 4 + Math.sqrt(unit(sequence * 73)) * 36;
            int candidateX = (int) Math.floor(cameraPosition.x + Math.cos(angle) * radius),
                    candidateZ = (int) Math.floor(cameraPosition.z + Math.sin(angle) * radius);
            BlockPos sample = new BlockPos(candidateX, 64, candidateZ);
            probes++;
            if (!clientWorld.hasChunkAt(sample)) continue;
            // Starts at the column top from the MOTION_BLOCKING heightmap and falls back one block
            // when only the block below is a plant.
            int topY = clientWorld.getHeight(Heightmap.Types.MOTION_BLOCKING, candidateX, candidateZ);
            BlockPos position = new BlockPos(candidateX, topY, candidateZ);
            if (!plant(clientWorld.getBlockState(position)) && plant(
                    clientWorld.getBlockState(position.below())))
                position = position.below();
            // The spot must be a plant with sky light of at least 4 and no fluid, and the block
            // two above must be air or another plant.
            if (!plant(clientWorld.getBlockState(position))
                    || clientWorld.getBrightness(LightLayer.SKY, position) < 4
                    || !clientWorld.getFluidState(position).isEmpty()) continue;
            BlockState clearance = clientWorld.getBlockState(position.above(2));
            if (!clearance.isAir() && !plant(clearance)) continue;

            boolean crowded = false;
            for (int i = 0; i < count; i++) {
                double dx = x[i] - (candidateX + 0.5),
                        dz = z[i] - (candidateZ + 0.5);
                // A squared horizontal distance under 12 means closer than about 3.46 blocks to an
                // existing spot, which keeps them spread out.
                if (dx * dx + dz * dz < 12) { crowded = true; break; }
            }
            if (crowded) continue;
            x[count] = candidateX + 0.5;
            // Sits slightly above the floor of the plant block.
            y[count] = position.getY() + 0.15;
            z[count] = candidateZ + 0.5;
            // X goes in the high 32 bits and Z, masked to avoid sign extension, in the low bits,
            // so a given column always gets the same seed in [0, 500).
            seed[count] = (float) (unit(((long) candidateX << 32) ^ (candidateZ & 0xffffffffL)) * 500);
            born[count] = now;
            count++;
        }
    }

    /**
     * Loads brimevo:shaders/<name> as UTF-8. A missing resource throws from orElseThrow.
     */
    private static String text(ResourceProvider resources, String name) throws Exception {
        try (InputStream input = resources.getResource(Identifier.fromNamespaceAndPath(
                "brimevo", "shaders/" + name)).orElseThrow().open()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Deletes the shader object on a compile failure before throwing its info log, so a failed
     * compile leaves nothing allocated.
     */
    private static int shader(int type, String source) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, DepthShader.adapt(source));
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(id);
            GL20.glDeleteShader(id);
            throw new IllegalStateException(log);
        }
        return id;
    }

    /**
     * close runs first so a reload never leaks the previous program or VAO.
     */
    public static void reload(ResourceProvider resources) throws Exception {
        close();
        // Compiled outside the try because a failure here has nothing else to clean up.
        int vertex = shader(GL20.GL_VERTEX_SHADER, text(resources, "fireflies.vsh"));
        int fragment = 0;
        try {
            fragment = shader(GL20.GL_FRAGMENT_SHADER, text(resources, "fireflies.fsh"));
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vertex);
            GL20.glAttachShader(program, fragment);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0)
                throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
            vao = GL30.glGenVertexArrays();
            BrimeVo.LOG.info("Night grass fireflies compiled:"
                    + LIMIT + "habitats/" + LIMIT * 3 + "sprites maximum; no new textures or targets");
        } catch (Exception failure) {
            // Resets program to 0 after a link or compile failure, so render skips drawing instead
            // of using a half-built program.
            close();
            throw failure;
        } finally {
            // The linked program keeps what it needs, so the shader objects are released on
            // success and on failure alike.
            GL20.glDeleteShader(vertex);
            if (fragment != 0) GL20.glDeleteShader(fragment);
        }
    }

    /**
     * cx, cy and cz are the camera position that positions and the clip height are made relative
     * to. A non-finite clippingPlane turns clipping off.
     */
    public static void render(Matrix4f view, Matrix4f projection,
                              double cx, double cy, double cz, double clippingPlane) {
        Minecraft client = Minecraft.getInstance();
        update(client.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        draws = 0;
        // Skips the draw when strength is too low, the pool is empty or reload has not produced a
        // program; draws then stays 0.
        if (strength < 0.002 || count == 0 || program == 0) return;
        // Game ticks since epoch plus the partial tick, at 20 ticks per second. For example, 100
        // ticks plus 0.5 gives 5.025 seconds.
        float animationSeconds = (client.level.getGameTime() - epoch
                + client.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20f;
        // Resources close in reverse order, so the stack pops first and State then restores the GL
        // state it captured before any changes.
        try (State state = new State(); MemoryStack stack = MemoryStack.stackPush()) {
            RenderSystem.enableDepthTest();
            // Tested against scene depth but never written, so terrain hides the sprites while
            // they do not hide each other.
            DepthState.function(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            // Colour is purely additive (ONE, ONE), and the destination alpha is kept as it was
            // (ZERO, ONE).
            RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            if (Double.isFinite(clippingPlane)) GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
            else GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);

            // The first and second columns of the inverse view are the camera's right and up axes
            // in world space, used to face the billboards toward the camera.
            Matrix4f viewProjection = new Matrix4f(projection).mul(view),
                     inverseView = new Matrix4f(view).invert();
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ViewProjection"),
                    false, viewProjection.get(stack.mallocFloat(16)));
            GL20.glUniform3f(GL20.glGetUniformLocation(program, "CameraRight"),
                    inverseView.m00(), inverseView.m01(), inverseView.m02());
            GL20.glUniform3f(GL20.glGetUniformLocation(program, "CameraUp"),
                    inverseView.m10(), inverseView.m11(), inverseView.m12());
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "FlyTime"), animationSeconds);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "FlyStrength"), strength);
            // Height of the clipping plane relative to the camera; -1,000,000 is sent when
            // clipping is off.
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "ClipHeight"),
                    Double.isFinite(clippingPlane) ? (float) (clippingPlane - cy) : -1_000_000);

            // Compacts spots whose fade is above 0.001 to the front, so the uniform arrays hold
            // exactly valid entries.
            int valid = 0;
            for (int i = 0; i < count; i++) {
                // Fade-in over 60 ticks (three seconds) from born. A spot added this tick is
                // skipped until its factor rises above 0.001.
                float age = DaylightPalette.smooth(0, 60,
                        (float) (client.level.getGameTime()
                                + client.getDeltaTracker().getGameTimeDeltaPartialTick(false) - born[i]));
                if (age <= 0.001) continue;
                // Subtracting the camera position in double before casting keeps float precision
                // far from the world origin.
                data[valid * 4] = (float) (x[i] - cx);
                data[valid * 4 + 1] = (float) (y[i] - cy);
                data[valid * 4 + 2] = (float) (z[i] - cz);
                data[valid * 4 + 3] = seed[i];
                fadeData[valid++] = age;
            }
            if (valid > 0) {
                FloatBuffer habitats = stack.mallocFloat(valid * 4);
                habitats.put(data, 0, valid * 4).flip();
                GL20.glUniform4fv(GL20.glGetUniformLocation(program, "Habitats[0]"), habitats);
                FloatBuffer fade = stack.mallocFloat(valid);
                fade.put(fadeData, 0, valid).flip();
                GL20.glUniform1fv(GL20.glGetUniformLocation(program, "HabitatFade[0]"), fade);
                // Six vertices form two triangles per billboard, with three instances per spot; 48
                // spots give at most 144 sprites.
                DepthShader.drawArraysInstanced(GL11.GL_TRIANGLES, 0, 6, valid * 3);
                draws = 1;
            }
        }
    }

    /**
     * The zero checks and the reset to 0 make repeated calls do nothing.
     */
    public static void close() {
        if (program != 0) GL20.glDeleteProgram(program);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        vao = program = 0;
    }

    /**
     * Its field initialisers read the current GL state when it is constructed, so it must be
     * created before render changes any state.
     */
    private static final class State implements AutoCloseable {
        final int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int func = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        final boolean clip = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
        final int[] bf = {GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB), GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA)};

        @Override
        public void close() {
            GL20.glUseProgram(prevProgram);
            GL30.glBindVertexArray(prevVao);
            DepthState.restoreRawFunction(func);
            RenderSystem.depthMask(mask);
            if (depth) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            RenderSystem.blendFuncSeparate(bf[0], bf[1], bf[2], bf[3]);
            GL20.glBlendEquationSeparate(bf[4], bf[5]);
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            else GL11.glDisable(GL11.GL_SCISSOR_TEST);
            if (clip) GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
            else GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
        }
    }
}
