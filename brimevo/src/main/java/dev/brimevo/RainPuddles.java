/*
 * Finds rain-exposed ground columns around the camera and draws each one as an instanced puddle
 * quad, with up to eight footstep ripples. update runs once per game tick: it resets on a world
 * change, advances a wetness reservoir, drops patches beyond 32 blocks, probes 64 strided columns,
 * re-checks up to 16 known patches and records footsteps. reload must succeed before render draws
 * anything: it builds the PuddleField from the noise image, links the shader program and allocates
 * a per-instance buffer sized for LIMIT patches. render calls update itself, uploads four floats
 * per patch, binds uniforms and eight textures, and draws inside a State that restores the saved
 * GL state.
 */
package dev.brimevo;

import com.mojang.blaze3d.platform.NativeImage;

import dev.brimevo.compat.DepthShader;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.Environment;
import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.Textures;

import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL14.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL33.*;

/**
 * Coverage-integrated rain puddles and footsteps in one instanced terrain pass.
 */
public final class RainPuddles {
    /**
     * LIMIT caps the stored patches and sizes the GL buffer at 16 bytes each; RANGE is the patch
     * radius in blocks, which makes the probe grid 2*32+1 = 65 columns wide.
     */
    private static final int LIMIT = 3072, RANGE = 32;
    /**
     * y is one block above the solid surface; mud is 1 for soft ground and 0 for the hard blocks
     * listed in material.
     */
    private record Patch(int x, int y, int z, float mud) {}
    /**
     * born is measured in elapsed seconds, the same clock used to age and expire steps.
     */
    private record Step(double x, double y, double z, double born) {}
    /**
     * Insertion order drives both the rotating validation pass and the order of instances in the
     * upload.
     */
    private static final LinkedHashMap<Long, Patch> patches = new LinkedHashMap<>();
    private static final ArrayDeque<Step> steps = new ArrayDeque<>();
    private static final PuddleWeather reservoir = new PuddleWeather();
    private static final HashMap<String, Integer> uniforms = new HashMap<>();
    private static PuddleField field;
    private static Object world;
    /**
     * tick starts at Long.MIN_VALUE so the first processed tick counts zero seconds; cursor
     * advances the strided grid walk.
     */
    private static long tick = Long.MIN_VALUE, cursor;
    private static double elapsed;
    private static int program, vao, buffer, validationCursor;
    private static double lastX, lastZ, lastStep, travel;
    private static boolean tracked;
    /**
     * Published counters: patches held, columns probed this tick, draws issued (0 or 1) and
     * footsteps held.
     */
    public static int count, probes, draws, pulseCount;
    public static float moisture;

    /**
     * Packs x into the high 32 bits; masking z stops a negative z from sign-extending over x, so
     * x=1, z=-1 gives 0x00000001_FFFFFFFF.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffff_ffffL); }

    private static boolean supported() {
        var mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null && WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.rainPuddles && Environment.normalSky(mc.level);
    }

    /**
     * Returns 1 for soft ground, 0 for the listed hard blocks and -1 for anything else, which
     * probe rejects.
     */
    private static float material(BlockState state) {
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT)
            || state.is(Blocks.PODZOL) || state.is(Blocks.MUD) || state.is(Blocks.CLAY) || state.is(Blocks.SAND) || state.is(Blocks.RED_SAND)
            || state.is(Blocks.GRAVEL) || state.is(Blocks.MYCELIUM)) return 1f;
        if (state.is(Blocks.STONE) || state.is(Blocks.ANDESITE) || state.is(Blocks.DIORITE) || state.is(Blocks.GRANITE)
            || state.is(Blocks.DEEPSLATE) || state.is(Blocks.COBBLESTONE) || state.is(Blocks.MOSSY_COBBLESTONE) || state.is(Blocks.STONE_BRICKS)
            || state.is(Blocks.SANDSTONE) || state.is(Blocks.SMOOTH_SANDSTONE) || state.is(Blocks.BRICKS) || state.is(Blocks.SMOOTH_STONE)
            || state.is(Blocks.POLISHED_ANDESITE)) return 0f;
        return -1f;
    }

    private static Patch probe(int x, int z) {
        var level = Minecraft.getInstance().level;
        // The y of 64 only serves the loaded-chunk check, which depends on x and z.
        var column = new BlockPos(x, 64, z);
        if (!level.hasChunkAt(column)) return null;
        // The MOTION_BLOCKING height is one above the top blocking block, so subtracting 1 lands
        // on the surface block itself.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        var pos = new BlockPos(x, y, z); BlockState state = level.getBlockState(pos); float mud = material(state);
        // The surface must be a listed material with a full collision shape and no fluid, must see
        // the sky, and its biome must give rain rather than snow or nothing there.
        if (mud < 0 || !state.isCollisionShapeFullBlock(level, pos) || !state.getFluidState().isEmpty()
            || !level.canSeeSky(pos.above()) || level.getBiome(pos.above()).value().getPrecipitationAt(pos.above(), 63) != Biome.Precipitation.RAIN) return null;
        BlockState above = level.getBlockState(pos.above());
        // The space above must be free of fluid, collision and snow layers; the patch sits at that
        // space's height.
        return above.getFluidState().isEmpty() && above.getCollisionShape(level, pos.above()).isEmpty()
            && !above.is(Blocks.SNOW) ? new Patch(x, y + 1, z, mud) : null;
    }

    /**
     * Drops the cached column so it is only restored when the strided walk probes it again.
     */
    public static void changed(BlockPos p) { patches.remove(key(p.getX(), p.getZ())); }

    private static void resetWorld(Object next) {
        world = next; patches.clear(); steps.clear(); reservoir.reset(0); moisture = 0; tick = Long.MIN_VALUE;
        cursor = 0; elapsed = 0; travel = 0; lastStep = 0; tracked = false; pulseCount = count = 0;
    }

    /** Once-per-tick refresh of the puddle patches and footstep impulses around the camera. */
    public static void update() {
        var mc = Minecraft.getInstance(); var level = mc.level;
        // A new world seeds the reservoir with a quarter of the current rain level instead of the
        // zero left by resetWorld.
        if (world != level) { resetWorld(level); if (level != null) reservoir.reset(level.getRainLevel(0) * .25); }
        if (!supported()) { steps.clear(); tracked = false; return; }
        // render calls update every frame, so repeated calls within one game tick return here
        // without work.
        long now = level.getGameTime(); if (now == tick) return; probes = 0;
        // Ticks become seconds at 20 per second; a gap of 5 ticks gives 0.25 s.
        double seconds = tick == Long.MIN_VALUE ? 0 : Math.max(0, now - tick) / 20.0; tick = now; elapsed += seconds;
        reservoir.advance(seconds, level.getRainLevel(0)); moisture = (float) reservoir.value();
        // Below this wetness everything is cleared, so drying out removes all puddles and ripples
        // at once.
        if (moisture < .002) { patches.clear(); steps.clear(); tracked = false; pulseCount = count = 0; return; }
        var camera = mc.gameRenderer.mainCamera().position(); int cx = (int) Math.floor(camera.x), cz = (int) Math.floor(camera.z);
        // Patches left outside the 32-block circle after the camera moves are removed before new
        // probes.
        patches.entrySet().removeIf(e -> { var p = e.getValue(); return (p.x - cx) * (p.x - cx) + (p.z - cz) * (p.z - cz) > RANGE * RANGE; });
        // Strided walk over the 65x65 grid around the camera, 64 columns per tick.
        for (int i = 0; i < 64; i++) {
            // 1301 shares no factor with 4225 (5²·13²), so the stride visits every grid cell once
            // per 4225 steps, about 66 ticks; cursor 1 gives index 1301, offsets 1 and 20, so
            // dx=-31 and dz=-12.
            long index = Math.floorMod(cursor++ * 1301L, 65L * 65L); int x = cx + (int) (index % 65) - RANGE, z = cz + (int) (index / 65) - RANGE;
            // Grid corners outside the circle are skipped without counting as probes.
            if ((x - cx) * (x - cx) + (z - cz) * (z - cz) > RANGE * RANGE) continue;
            probes++; var p = probe(x, z); long key = key(x, z);
            // At LIMIT new columns are ignored, but columns already held keep refreshing.
            if (p == null) patches.remove(key);
            else if (patches.size() < LIMIT || patches.containsKey(key)) patches.put(key, p);
        }
        // Re-probe up to 16 known patches, starting at a rotating offset.
        int offset = patches.isEmpty() ? 0 : Math.floorMod(validationCursor, patches.size()), at = 0, checked = 0;
        // The window starts validationCursor modulo the size and covers the next 16 entries; near
        // the end of the map fewer are checked that tick, and removal goes through the iterator so
        // the loop stays valid.
        for (var it = patches.entrySet().iterator(); it.hasNext() && checked < 16; ) {
            var entry = it.next(); if (at++ < offset) continue; var old = entry.getValue(); probes++; checked++;
            var p = probe(old.x, old.z); if (p == null) it.remove(); else entry.setValue(p);
        }
        validationCursor += 16; double time = elapsed;
        while (!steps.isEmpty() && time - steps.peekFirst().born > 2.1) steps.removeFirst();
        var player = mc.player; double x = player.getX(), z = player.getZ();
        // The first tick after a reset only records the position, since there is no previous one
        // to measure from.
        if (tracked) {
            double distance = Math.hypot(x - lastX, z - lastZ);
            // Moves of 2 blocks or more, or under .002, are treated as jumps or standing still and
            // reset travel instead of adding to it.
            if (distance < 2 && distance > .002 && player.onGround() && !player.isSpectator()) {
                // A step needs feet within .12 of the patch top, noise coverage above .25, more
                // than .32 blocks walked and at least .16 s since the last step.
                travel += distance; var p = patches.get(key((int) Math.floor(x), (int) Math.floor(z)));
                if (p != null && Math.abs(player.getY() - p.y) < .12 && field != null && field.coverage(x, z, moisture) > .25
                    && travel > .32 && time - lastStep > .16) {
                    // At most eight steps are kept by dropping the oldest; the small y lift places
                    // the ripple just above the surface.
                    if (steps.size() == 8) steps.removeFirst(); steps.addLast(new Step(x, p.y + .0025, z, time));
                    lastStep = time; travel = 0;
                }
            } else if (distance > 2 || distance < .002) travel = 0;
        }
        tracked = true; lastX = x; lastZ = z; count = patches.size(); pulseCount = steps.size();
    }

    /**
     * Reads brimevo:shaders/<name> as UTF-8; orElseThrow fails when the resource is absent.
     */
    private static String text(ResourceProvider resources, String name) throws Exception {
        try (var in = resources.getResource(Identifier.fromNamespaceAndPath("brimevo", "shaders/" + name)).orElseThrow().open())
        { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }
    /**
     * The source passes through DepthShader.adapt first; on a compile error the shader is deleted
     * and the info log is thrown.
     */
    private static int compile(int kind, String source) {
        int shader = glCreateShader(kind); glShaderSource(shader, DepthShader.adapt(source)); glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0) { String log = glGetShaderInfoLog(shader); glDeleteShader(shader); throw new IllegalStateException(log); }
        return shader;
    }

    public static void reload(ResourceProvider resources) throws Exception {
        // Releases any previous program, buffers and field before building new ones.
        close();
        try (var in = resources.getResource(Identifier.fromNamespaceAndPath("brimevo", "textures/noise.png")).orElseThrow().open();
             var image = NativeImage.read(in)) {
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            // Pixels are stored row by row, index y*width+x, after Textures.abgr converts each
            // one.
            for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) pixels[y * image.getWidth() + x] = Textures.abgr(image.getPixel(x, y));
            field = new PuddleField(image.getWidth(), image.getHeight(), pixels);
        }
        int vertexShader = compile(GL_VERTEX_SHADER, text(resources, "puddles.vsh")), fragmentShader = 0;
        // Creating and setting up the VAO changes these bindings, so they are restored in finally
        // whether or not linking succeeds.
        int oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING), oldBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        try {
            fragmentShader = compile(GL_FRAGMENT_SHADER, text(resources, "puddles.fsh")); program = glCreateProgram();
            glAttachShader(program, vertexShader); glAttachShader(program, fragmentShader); glLinkProgram(program);
            if (glGetProgrami(program, GL_LINK_STATUS) == 0) throw new IllegalStateException(glGetProgramInfoLog(program));
            vao = glGenVertexArrays(); buffer = glGenBuffers(); glBindVertexArray(vao); glBindBuffer(GL_ARRAY_BUFFER, buffer);
            // Four floats (x, y, z, mud) per patch, 16 bytes each, for LIMIT patches.
            glBufferData(GL_ARRAY_BUFFER, LIMIT * 16L, GL_STREAM_DRAW);
            glEnableVertexAttribArray(0); glVertexAttribPointer(0, 4, GL_FLOAT, false, 16, 0L);
            // A divisor of 1 makes attribute 0 advance once per instance rather than per vertex.
            if (GL.getCapabilities().OpenGL33) glVertexAttribDivisor(0, 1);
            else if (GL.getCapabilities().GL_ARB_instanced_arrays) ARBInstancedArrays.glVertexAttribDivisorARB(0, 1);
            else throw new IllegalStateException("Instanced arrays unavailable");
            BrimeVo.LOG.info("Rain puddles ready:{}terrain patches,{}probes/tick,8step impulses,one draw; shared scene/noise/planar targets",LIMIT,80);
        } catch (Exception e) { close(); throw e; } finally {
            // Shaders can be deleted once linked; a failed link has already been cleaned up by
            // close in the catch.
            glDeleteShader(vertexShader); if (fragmentShader != 0) glDeleteShader(fragmentShader);
            glBindVertexArray(oldVao); glBindBuffer(GL_ARRAY_BUFFER, oldBuffer);
        }
    }

    /**
     * Locations are cached per name; close clears the cache because a new program has new
     * locations.
     */
    private static int u(String name) { return uniforms.computeIfAbsent(name, k -> glGetUniformLocation(program, k)); }
    private static double fract(double x) { return x - Math.floor(x); }
    public static void render(Matrix4f view, Matrix4f projection, double cx, double cy, double cz, int color, int depth, int width, int height) {
        // Advances the simulation only when the game tick has changed since the last call.
        update(); draws = 0; var mc = Minecraft.getInstance();
        if (!supported() || program == 0 || moisture < .002 || patches.isEmpty() || mc.gameRenderer.mainCamera().getFluidInCamera() != FogType.NONE
            || mc.player.hasEffect(MobEffects.BLINDNESS) || mc.player.hasEffect(MobEffects.DARKNESS)) return;
        // State snapshots GL state on construction and restores it when the block exits, even on
        // an exception.
        try (var state = new State(); var stack = MemoryStack.stackPush()) {
            RenderSystem.enableDepthTest(); DepthState.function(GL_LEQUAL); RenderSystem.depthMask(false); RenderSystem.disableCull();
            // Color is alpha-blended while the destination alpha is kept unchanged (GL_ZERO,
            // GL_ONE).
            RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ZERO, GL_ONE); glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
            glDisable(GL_CLIP_PLANE0); glDisable(GL_SCISSOR_TEST); glUseProgram(program); glBindVertexArray(vao); glBindBuffer(GL_ARRAY_BUFFER, buffer);
            FloatBuffer data = stack.mallocFloat(patches.size() * 4);
            // Positions are made relative to the camera to keep them small for float precision.
            for (var p : patches.values()) data.put((float) (p.x - cx)).put((float) (p.y - cy)).put((float) (p.z - cz)).put(p.mud); data.flip();
            glBufferSubData(GL_ARRAY_BUFFER, 0L, data);
            glUniformMatrix4fv(u("View"), false, view.get(stack.mallocFloat(16)));
            glUniformMatrix4fv(u("Projection"), false, projection.get(stack.mallocFloat(16)));
            glUniformMatrix4fv(u("InvProjection"), false, new Matrix4f(projection).invert().get(stack.mallocFloat(16)));
            glUniform2f(u("Size"), width, height);
            // Wrapping the camera position by 67 and, along axes rotated by (.8, .6), by 91 gives
            // two noise origins that stay in [0, 1).
            glUniform2f(u("OriginA"), (float) fract(cx / 67.0), (float) fract(cz / 67.0));
            glUniform2f(u("OriginB"), (float) fract((cx * .8 - cz * .6) / 91.0), (float) fract((cx * .6 + cz * .8) / 91.0));
            double angle = Environment.skyAngle(mc.level, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) * Math.PI * 2;
            double time = elapsed + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false) / 20.0;
            // day is the clamped cosine of the sky angle; night is scaled by moon size and reduced
            // by up to 85% for rain and 55% for thunder.
            float day = Math.max(0, (float) Math.cos(angle)), night = LumaNight.weight() * Environment.moonSize(mc.level)
                * (1 - mc.level.getRainLevel(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) * .85f)
                * (1 - mc.level.getThunderLevel(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) * .55f);
            glUniform4f(u("Weather"), moisture, (float) time, mc.level.getRainLevel(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)), (float) cy);
            // The modulo keeps the offsets bounded; Java's % keeps the sign, so negative positions
            // give negative values.
            for (int i = 0; i < 2; i++) { double scale = 1.05 + i * .31; glUniform2f(u(i == 0 ? "RainA" : "RainB"),
                (float) (((cx * .8 + cz * .6) * scale + i * 13.7) % 4096.0), (float) (((-cx * .6 + cz * .8) * scale + i * 7.1) % 4096.0)); }
            var sky = Environment.skyColor(mc.level, mc.gameRenderer.mainCamera().position(), mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            glUniform3f(u("Sky"), (float) sky.x, (float) sky.y, (float) sky.z);
            // When the sun is below the horizon the sign flips and the light direction is
            // mirrored.
            float sign = day > .01 ? 1 : -1;
            glUniform3f(u("LightDirection"), -(float) Math.sin(angle) * sign, (float) Math.cos(angle) * sign, 0);
            // Fog end is held at least one unit past fog start.
            glUniform4f(u("Lighting"), day * (1 - mc.level.getRainLevel(0) * .85f), night, RenderSystem.getShaderFogStart(),
                Math.max(RenderSystem.getShaderFogStart() + 1, RenderSystem.getShaderFogEnd()));
            glUniform4fv(u("Fog"), RenderSystem.getShaderFogColor());
            // Thirty-two floats hold the eight possible steps, packed as x, z, y and age in
            // seconds.
            FloatBuffer feet = stack.mallocFloat(32); int stepCount = 0;
            for (var s : steps) { feet.put((float) (s.x - cx)).put((float) (s.z - cz)).put((float) (s.y - cy)).put((float) (time - s.born)); stepCount++; }
            feet.flip(); glUniform1i(u("FootCount"), stepCount); if (stepCount > 0) glUniform4fv(u("Feet[0]"), feet);
            int[] textures = {color, depth, WaterRenderer.noiseTexture(), PlanarRenderer.texture(0), PlanarRenderer.texture(1), PlanarRenderer.texture(2), PlanarRenderer.texture(3), PlanarRenderer.depthTexture(0)};
            String[] names = {"SceneColor", "SceneDepth", "Noise", "Planar0", "Planar1", "Planar2", "Planar3", "PlanarSkyDepth"};
            // Textures go to units 0 to 7 in the order of names, and each sampler uniform gets its
            // unit index.
            for (int i = 0; i < 8; i++) { glActiveTexture(GL_TEXTURE0 + i); glBindTexture(GL_TEXTURE_2D, textures[i]); glUniform1i(u(names[i]), i); }
            glUniform1i(u("PlanarCount"), PlanarRenderer.ready() ? PlanarRenderer.count() : 0);
            glUniform4f(u("Heights"), PlanarRenderer.height(0), PlanarRenderer.height(1), PlanarRenderer.height(2), PlanarRenderer.height(3));
            // Six vertices per instance form two triangles for each patch.
            DepthShader.drawArraysInstanced(GL_TRIANGLES, 0, 6, patches.size()); draws = 1;
        }
    }
    /**
     * Zeroed handles make render skip drawing until the next reload.
     */
    public static void close() { if (program != 0) glDeleteProgram(program); if (vao != 0) glDeleteVertexArrays(vao); if (buffer != 0) glDeleteBuffers(buffer); buffer = vao = program = 0; uniforms.clear(); field = null; }

    private static final class State implements AutoCloseable {
        final int savedProgram = glGetInteger(GL_CURRENT_PROGRAM), savedVao = glGetInteger(GL_VERTEX_ARRAY_BINDING),
            savedBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING), active = glGetInteger(GL_ACTIVE_TEXTURE), func = glGetInteger(GL_DEPTH_FUNC);
        final int[] textures = new int[8];
        final boolean depth = glIsEnabled(GL_DEPTH_TEST), mask = glGetBoolean(GL_DEPTH_WRITEMASK), blend = glIsEnabled(GL_BLEND),
            cull = glIsEnabled(GL_CULL_FACE), clip = glIsEnabled(GL_CLIP_PLANE0), scissor = glIsEnabled(GL_SCISSOR_TEST);
        final int[] bf = {glGetInteger(GL_BLEND_SRC_RGB), glGetInteger(GL_BLEND_DST_RGB), glGetInteger(GL_BLEND_SRC_ALPHA),
            glGetInteger(GL_BLEND_DST_ALPHA), glGetInteger(GL_BLEND_EQUATION_RGB), glGetInteger(GL_BLEND_EQUATION_ALPHA)};
        /**
         * Each unit's 2D binding is read after selecting it, then the original active unit is
         * reselected.
         */
        State() { for (int i = 0; i < 8; i++) { glActiveTexture(GL_TEXTURE0 + i); textures[i] = glGetInteger(GL_TEXTURE_BINDING_2D); } glActiveTexture(active); }
        @Override public void close() {
            for (int i = 0; i < 8; i++) { glActiveTexture(GL_TEXTURE0 + i); glBindTexture(GL_TEXTURE_2D, textures[i]); }
            glActiveTexture(active); glUseProgram(savedProgram); glBindVertexArray(savedVao); glBindBuffer(GL_ARRAY_BUFFER, savedBuffer);
            // The depth function is restored from its raw saved value rather than through the
            // usual setter.
            DepthState.restoreRawFunction(func); RenderSystem.depthMask(mask); if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend(); if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.blendFuncSeparate(bf[0], bf[1], bf[2], bf[3]); glBlendEquationSeparate(bf[4], bf[5]);
            if (clip) glEnable(GL_CLIP_PLANE0); else glDisable(GL_CLIP_PLANE0); if (scissor) glEnable(GL_SCISSOR_TEST); else glDisable(GL_SCISSOR_TEST);
        }
    }
}
