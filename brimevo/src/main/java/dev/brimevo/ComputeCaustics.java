/*
 * Runs a GPU pipeline that sorts per-pixel work into 8x8 screen tiles with compute shaders, then
 * draws the results as points and instanced quads. reload checks driver features and compiles the
 * programs; compiling also sets the supported flag. Each frame then follows the same order. begin
 * sizes the storage buffers, saves the shader storage bindings and clears the per-tile counts.
 * Each submit call appends one patch of entries after the previous ones and adds to the running
 * total. finish culls, shades, draws and restores state. end restores the saved bindings, and
 * close frees every GL object.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.brimevo.compat.DepthShader;
import dev.brimevo.compat.ShaderProgram;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLCapabilities;

/**
 * All state is static and tied to the one GL context; a GL object name of 0 means the object has
 * not been created or has been freed by close.
 */
final class ComputeCaustics {
    private static final int SSBO = GL43.GL_SHADER_STORAGE_BUFFER;
    /**
     * Sizes the beam buffer at MAX_BEAMS * 128 bytes, which is eight RGBA32F texels of 16 bytes
     * per entry; that is why begin compares MAX_BEAMS * 8 texels with the texture buffer limit.
     */
    private static final int MAX_BEAMS = 171144;
    /**
     * These name lists drive copy(); they are grouped by type because transfer() uploads a fixed
     * number of components for each group.
     */
    private static final String[] INT_UNIFORMS = {
        "GridSize", "OpticalPattern", "FarPatch"
    };
    private static final String[] FLOAT_UNIFORMS = {
        "Step", "OpticalAmplitude", "NormalBlend", "Power"
    };
    private static final String[] VEC2_UNIFORMS = {
        "SourceOrigin", "TargetSize", "NormalOriginA",
        "NormalOriginB", "EmissionCenter"
    };
    private static final String[] VEC3_UNIFORMS = {
        "PhaseOrigin", "SunDirection"
    };
    private static final String[] MATRIX_UNIFORMS = {
        "BeamView", "BeamProjection", "InvProjMat", "InvViewMat"
    };
    /**
     * Byte size currently allocated for indexBuffer, so a grid change with the same tile product
     * skips reallocation; for example 100x10 tiles and 10x100 tiles both need 1000 * CAPACITY * 4
     * bytes.
     */
    private static long indexBytes;
    /**
     * Filled by reload from the driver and reset to 0 by close; begin refuses to run when its
     * buffers would not fit.
     */
    private static long storageLimit;
    private static int textureLimit;
    /**
     * Caches uniform locations per program and name, including -1 for absent uniforms. close
     * clears it because GL may hand out a deleted program's name again.
     */
    private static final Map<Integer, Map<String, Integer>> locations = new HashMap<>();
    /**
     * Largest number of four-byte indices one tile can hold; it fixes the index buffer at tiles *
     * CAPACITY * 4 bytes.
     */
    private static final int CAPACITY = 8192;

    private static int location(int program, String name) {
        return locations.computeIfAbsent(program, ignored -> new HashMap<>())
            .computeIfAbsent(name, key -> GL20.glGetUniformLocation(program, key));
    }
    /**
     * Shader storage bindings 0 to 5 as begin found them, restored by end; the size matches the
     * six binding points this class uses.
     */
    private static final int[] previousBases = new int[6];
    private static int clear;
    private static int build;
    /**
     * Points at whichever shade variant begin selected this frame, so close never deletes it on
     * its own.
     */
    private static int shade;
    private static int cull;
    private static int beamBuffer;
    private static int countBuffer;
    private static int indexBuffer;
    private static int tilesX;
    private static int tilesY;
    private static int total;
    private static int shadeStorage;
    private static int shadeTexture;
    private static int shadeShared;
    private static int textureShared;
    private static int shadeLazy;
    private static int textureLazy;
    private static int beamTexture;
    private static int indexTexture;
    /**
     * Chosen in begin; when true, finish exposes the beam and index buffers as buffer textures on
     * units 3 and 4.
     */
    private static boolean textureReads;
    private static ShaderProgram points;
    private static ShaderProgram overflow;
    private static ShaderProgram maskShader;
    private static ShaderProgram compactPoints;
    private static int compact;
    private static int visibleBuffer;
    private static int commandBuffer;
    private static int stencil;
    private static int stencilW;
    private static int stencilH;
    private static int overflowQuery;
    private static int listBuffer;
    private static int listW;
    private static int listH;
    private static int pointVao;
    /**
     * supported is set only after all required programs compile. active holds from a successful
     * begin until end, and submit and finish do nothing outside it.
     */
    private static boolean supported;
    private static boolean active;
    private static int previousProgram;
    private static int previousBuffer;

    static void reload(ResourceProvider resources) {
        // Frees any earlier objects first, so reload can run again after a resource reload without
        // leaking programs or buffers.
        close();
        GLCapabilities caps = GL.getCapabilities();
        // When any feature is missing it returns with supported still false, so begin always
        // returns false afterwards.
        if (!caps.GL_ARB_compute_shader
            || !caps.GL_ARB_shader_storage_buffer_object
            || !caps.GL_ARB_shader_image_load_store
            || !caps.GL_ARB_shading_language_420pack
            || !(caps.OpenGL33 || caps.GL_ARB_occlusion_query2)) return;
        // The storage limit is in bytes and the texture limit is in texels; begin compares its
        // buffer sizes against both.
        storageLimit = GL32.glGetInteger64(GL43.GL_MAX_SHADER_STORAGE_BLOCK_SIZE);
        textureLimit = GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE);
        try {
            points = new ShaderProgram(
                resources,
                "nahr_caustic_points",
                DefaultVertexFormat.POSITION_TEX
            );
            overflow = new ShaderProgram(
                resources,
                "nahr_caustic_overflow",
                DefaultVertexFormat.POSITION_TEX
            );
            maskShader = new ShaderProgram(
                resources,
                "nahr_caustic_mask",
                DefaultVertexFormat.POSITION_TEX
            );
            // These four programs are required; if any throws, the outer catch closes everything
            // and leaves supported false.
            clear = program(resources, "clear");
            build = program(resources, "build");
            shadeStorage = program(resources, "shade");
            shade = shadeStorage;
            // Optional: on failure shadeTexture stays 0, which later keeps textureReads false.
            try { shadeTexture = program(resources, "shade_texture"); }
            catch (Exception optional) {
                BrimeVo.LOG.warn("Texture buffer eligibility unavailable; storage shader retained", optional);
            }
            // If the first program compiles and the second fails, only shadeShared is set. begin
            // then uses it on the storage path but not on the texture path.
            try {
                shadeShared = program(resources, "shade_shared_ids");
                textureShared = program(resources, "shade_texture_shared_ids");
            } catch (Exception optional) {
                BrimeVo.LOG.warn("Shared ID classifier unavailable; original retained", optional);
            }
            try {
                shadeLazy = program(resources, "shade_lazy");
                textureLazy = program(resources, "shade_texture_lazy");
            } catch (Exception optional) {
                BrimeVo.LOG.warn("Lazy shader unavailable; original retained", optional);
            }
            cull = program(resources, "cull");
            // compact is assigned only after compactPoints succeeds, and the catch closes
            // compactPoints. That leaves finish either both objects or neither.
            try {
                compactPoints = new ShaderProgram(
                    resources,
                    "nahr_caustic_compact",
                    DefaultVertexFormat.POSITION_TEX
                );
                compact = program(resources, "compact");
            } catch (Exception optional) {
                if (compactPoints != null) compactPoints.close();
                compactPoints = null;
                BrimeVo.LOG.warn("Compact caustic draw unavailable; reference points retained", optional);
            }
            supported = true;
            BrimeVo.LOG.info("Tiled caustics ARB compute compiled");
        } catch (Exception error) {
            close();
            BrimeVo.LOG.warn("Tiled caustics unavailable; raster backend retained", error);
        }
    }

    /**
     * Reads compute/<name>.comp from the brimevo namespace as UTF-8 and passes it through
     * DepthShader.adapt before compiling. A missing resource throws from orElseThrow, and a
     * compile or link failure deletes its GL objects and throws with the info log. The shader
     * object is deleted right after linking because the linked program no longer needs it.
     */
    private static int program(ResourceProvider resources, String name)
        throws Exception {
        String code;
        try (InputStream in = resources.getResource(
            Identifier.fromNamespaceAndPath("brimevo", "compute/" + name + ".comp")
        ).orElseThrow().open()) {
            code = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
        GL20.glShaderSource(shader, DepthShader.adapt(code));
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(name + ": " + log);
        }
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader);
        GL20.glLinkProgram(program);
        GL20.glDetachShader(program, shader);
        GL20.glDeleteShader(shader);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException(name + ": " + log);
        }
        return program;
    }

    /**
     * A location of -1 means the program lacks the uniform, so the call is skipped; this lets
     * variants omit uniforms they do not use.
     */
    private static void integer(int program, String name, int value) {
        int loc = location(program, name);
        if (loc >= 0) GL20.glUniform1i(loc, value);
    }

    /**
     * Binds the program and sets the shared tile uniforms. It leaves the program bound, and the
     * dispatch or uniform writes that follow rely on that.
     */
    private static void common(int program) {
        GL20.glUseProgram(program);
        integer(program, "TilesX", tilesX);
        integer(program, "TilesY", tilesY);
        integer(program, "Capacity", CAPACITY);
        integer(program, "BeamCount", total);
    }

    /**
     * Returns false when unsupported or when a buffer would exceed the storage limit, and the
     * caller then keeps its other path. At 1920x1080 the grid is 240x135 = 32400 tiles, and the
     * index buffer needs 32400 * 8192 * 4 = 1,061,683,200 bytes. The per-pixel list check is 1920
     * * 1080 * 36 = 74,649,600 bytes, which matches the list buffer's nine four-byte values per
     * pixel.
     */
    static boolean begin(int w, int h) {
        if (!supported) return false;
        long limit = storageLimit;
        // Screen is split into 8x8 pixel tiles, each holding up to CAPACITY beam indices.
        if ((long) ((w + 7) / 8) * ((h + 7) / 8) * CAPACITY * 4L
            > limit
            || (long) w * h * 36L > limit) return false;
        // Buffer textures are used only if the texture variant compiled and both the beam buffer
        // (eight texels per entry) and the index buffer (one texel per index) fit the texel limit.
        textureReads = shadeTexture != 0
            && (long) MAX_BEAMS * 8L <= textureLimit
            && (long) ((w + 7) / 8) * ((h + 7) / 8) * CAPACITY
                <= textureLimit;
        int selectedShade = textureReads ? shadeTexture : shadeStorage;
        // Setting the nahr.referencePoints system property keeps the plain variant. Otherwise the
        // lazy variant is preferred, then the shared-ID one, each on the path textureReads chose.
        if (!Boolean.getBoolean("nahr.referencePoints")) {
            int shared = textureReads ? textureLazy : shadeLazy;
            if (shared == 0) shared = textureReads ? textureShared : shadeShared;
            if (shared != 0) selectedShade = shared;
        }
        shade = selectedShade;
        // Saved before any binding changes so that the program can be restored below and end can
        // put back the storage bindings.
        previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        previousBuffer = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
        for (int i = 0; i < previousBases.length; i++) {
            previousBases[i] = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, i);
        }
        active = true;
        // Tile counts round up, so a 1921-pixel width gives 241 tiles and the last column is
        // partly covered.
        int tx = (w + 7) / 8;
        int ty = (h + 7) / 8;
        // The beam buffer has a fixed size and is allocated once; only close frees it.
        if (beamBuffer == 0) {
            beamBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(SSBO, beamBuffer);
            GL15.glBufferData(SSBO, MAX_BEAMS * 128L, GL15.GL_DYNAMIC_DRAW);
        }
        // The count buffer holds one four-byte counter per tile and is reallocated on every grid
        // change. The index buffer is reallocated only when its byte size really changes.
        if (countBuffer == 0 || tx != tilesX || ty != tilesY) {
            if (countBuffer == 0) {
                countBuffer = GL15.glGenBuffers();
                indexBuffer = GL15.glGenBuffers();
            }
            GL15.glBindBuffer(SSBO, countBuffer);
            GL15.glBufferData(SSBO, tx * ty * 4L, GL15.GL_DYNAMIC_DRAW);
            long required = tx * ty * (long) CAPACITY * 4L;
            if (indexBytes != required) {
                GL15.glBindBuffer(SSBO, indexBuffer);
                GL15.glBufferData(
                    SSBO,
                    required,
                    GL15.GL_DYNAMIC_DRAW
                );
                indexBytes = required;
            }
        }
        if (listBuffer == 0) {
            listBuffer = GL15.glGenBuffers();
            pointVao = GL30.glGenVertexArrays();
        }
        // Per-pixel buffers follow the framebuffer size. The command buffer is 16 bytes, four ints
        // in the layout glDrawArraysIndirect reads.
        if (w != listW || h != listH) {
            GL15.glBindBuffer(SSBO, listBuffer);
            GL15.glBufferData(SSBO, (long) w * h * 9 * 4L, GL15.GL_DYNAMIC_DRAW);
            listW = w;
            listH = h;
            if (compact != 0) {
                if (visibleBuffer == 0) {
                    visibleBuffer = GL15.glGenBuffers();
                    commandBuffer = GL15.glGenBuffers();
                }
                GL15.glBindBuffer(SSBO, visibleBuffer);
                GL15.glBufferData(SSBO, (long) w * h * 8 * 8L,
                    GL15.GL_DYNAMIC_DRAW);
                GL15.glBindBuffer(SSBO, commandBuffer);
                GL15.glBufferData(SSBO, 16L, GL15.GL_DYNAMIC_DRAW);
            }
        }
        // Binding points are 0 for beams, 1 for tile counts, 2 for tile indices and 3 for the
        // pixel list; finish adds 4 and 5 for the compact pass.
        GL30.glBindBufferBase(SSBO, 3, listBuffer);
        tilesX = tx;
        tilesY = ty;
        // submit appends each patch at BaseIndex = total, so the total has to start from zero each
        // frame.
        total = 0;
        active = true;
        GL30.glBindBufferBase(SSBO, 0, beamBuffer);
        GL30.glBindBufferBase(SSBO, 1, countBuffer);
        GL30.glBindBufferBase(SSBO, 2, indexBuffer);
        common(clear);
        // One entry per tile in groups of 128, rounded up; 32400 tiles give 254 groups.
        DepthShader.dispatchCompute((tx * ty + 127) / 128, 1, 1);
        // Makes the cleared counts visible to the build dispatches that submit issues next.
        GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
        // Hands back the caller's raster program, which common(clear) had replaced.
        GL20.glUseProgram(previousProgram);
        return true;
    }

    /**
     * The order must match drawOverflow's restore: entries 0 to 2 are the function, reference and
     * value mask, 3 is the write mask, and 4 to 6 are the fail, depth-fail and pass ops.
     */
    private static final int[] FRONT_KEYS = {
        GL11.GL_STENCIL_FUNC,
        GL11.GL_STENCIL_REF,
        GL11.GL_STENCIL_VALUE_MASK,
        GL11.GL_STENCIL_WRITEMASK,
        GL11.GL_STENCIL_FAIL,
        GL11.GL_STENCIL_PASS_DEPTH_FAIL,
        GL11.GL_STENCIL_PASS_DEPTH_PASS
    };
    private static final int[] BACK_KEYS = {
        GL20.GL_STENCIL_BACK_FUNC,
        GL20.GL_STENCIL_BACK_REF,
        GL20.GL_STENCIL_BACK_VALUE_MASK,
        GL20.GL_STENCIL_BACK_WRITEMASK,
        GL20.GL_STENCIL_BACK_FAIL,
        GL20.GL_STENCIL_BACK_PASS_DEPTH_FAIL,
        GL20.GL_STENCIL_BACK_PASS_DEPTH_PASS
    };
    /**
     * Shared scratch space for transfer(), large enough for a 4x4 matrix; it is not reentrant.
     */
    private static final FloatBuffer values =
        BufferUtils.createFloatBuffer(16);

    /**
     * Reads a uniform's current floats from one program and uploads them to the same name in
     * another. The limit is set to count so each upload sends one element; a vec2 leaves two
     * floats remaining, which LWJGL sends as one vec2. glUniform writes to the bound program, so
     * `to` must already be in use, as copy ensures through common(to).
     */
    private static void transfer(
        int from,
        int to,
        String name,
        int count,
        boolean matrix
    ) {
        int fromLoc = location(from, name);
        int toLoc = location(to, name);
        if (fromLoc < 0 || toLoc < 0) return;
        values.clear();
        GL20.glGetUniformfv(from, fromLoc, values);
        values.position(0).limit(count);
        if (matrix) GL20.glUniformMatrix4fv(toLoc, false, values);
        else switch (count) {
            case 1 -> GL20.glUniform1fv(toLoc, values);
            case 2 -> GL20.glUniform2fv(toLoc, values);
            case 3 -> GL20.glUniform3fv(toLoc, values);
            default -> {}
        }
    }

    /**
     * Binds `to` and sets its tile uniforms first; after that every uniform write in the loops
     * lands on `to`.
     */
    private static void copy(int from, int to) {
        common(to);
        for (String name : INT_UNIFORMS) {
            int loc = location(from, name);
            if (loc >= 0) integer(to, name, GL20.glGetUniformi(from, loc));
        }
        for (String name : FLOAT_UNIFORMS) transfer(from, to, name, 1, false);
        for (String name : VEC2_UNIFORMS) transfer(from, to, name, 2, false);
        for (String name : VEC3_UNIFORMS) transfer(from, to, name, 3, false);
        for (String name : MATRIX_UNIFORMS) {
            transfer(from, to, name, 16, true);
        }
    }

    /**
     * Returns false when no frame is active or the source is the reference shader, and the caller
     * then draws normally. The entry count is (size-1)^2 * 18, so size 5 gives 16 * 18 = 288
     * entries, written from BaseIndex total. Other programs take their uniforms only from the
     * first patch of a frame, unless nahr.referenceUniformCopies is set.
     */
    static boolean submit(ShaderProgram source, int size) {
        if (!active || source.getName().equals("nahr_caustic_reference")) {
            return false;
        }
        int from = source.getGlRef();
        int count = (size - 1) * (size - 1) * 18;
        copy(from, build);
        integer(build, "SourceData", 1);
        integer(build, "NormalTex", 2);
        integer(build, "BaseIndex", total);
        integer(build, "TriangleCount", count);
        DepthShader.dispatchCompute((count + 127) / 128, 1, 1);
        GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
        // Must be read before total grows, because a frame's first patch is the one where total is
        // still 0.
        boolean firstPatch = total == 0;
        total += count;
        if (firstPatch
            || Boolean.getBoolean("nahr.referenceUniformCopies")) {
            copy(from, points.getGlRef());
            if (compactPoints != null) copy(from, compactPoints.getGlRef());
            copy(from, overflow.getGlRef());
            copy(from, cull);
            integer(cull, "SceneDepth", 0);
            copy(from, shade);
            integer(shade, "SceneDepth", 0);
        }
        // Puts the source program back, since copy and the dispatch left other programs bound.
        GL20.glUseProgram(from);
        return true;
    }

    /**
     * Saves the program, the texture unit and its 2D binding, the vertex array and the point size,
     * plus units 3 and 4 when buffer textures are used. It then culls with one group per tile,
     * shades with one group per tile, draws points and draws overflow. The finally block restores
     * that state and calls end even when total is 0 or a step throws.
     */
    static void finish(int texture, int depth, int w, int h) {
        if (!active) return;
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int oldTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int oldVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        float oldPointSize = GL11.glGetFloat(GL11.GL_POINT_SIZE);
        int[] oldBufferTextures = new int[2];
        if (textureReads) {
            for (int i = 0; i < oldBufferTextures.length; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE3 + i);
                oldBufferTextures[i] =
                    GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            }
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }
        try {
            if (total == 0) return;
            GL11.glPointSize(1.0f);
            // The depth texture goes on unit 0 because cull and shade are given SceneDepth = 0 in
            // submit.
            common(cull);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
            DepthShader.dispatchCompute(tilesX * tilesY, 1, 1);
            GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
            common(shade);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
            // Wraps the storage buffers as buffer textures: beams as RGBA32F (16 bytes per texel)
            // and indices as R32UI. The shade program then reads them through samplers on units 3
            // and 4.
            if (textureReads) {
                if (beamTexture == 0) {
                    beamTexture = GL11.glGenTextures();
                    indexTexture = GL11.glGenTextures();
                }
                GL13.glActiveTexture(GL13.GL_TEXTURE3);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, beamTexture);
                GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER,
                    GL30.GL_RGBA32F, beamBuffer);
                GL13.glActiveTexture(GL13.GL_TEXTURE4);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, indexTexture);
                GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER,
                    GL30.GL_R32UI, indexBuffer);
                integer(shade, "BeamTex", 3);
                integer(shade, "IndexTex", 4);
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
            }
            // Full barriers are used on both sides of shade because its inputs and outputs cross
            // storage, texture and image access paths.
            GL42.glMemoryBarrier(GL42.GL_ALL_BARRIER_BITS);
            DepthShader.dispatchCompute(tilesX, tilesY, 1);
            GL42.glMemoryBarrier(GL42.GL_ALL_BARRIER_BITS);
            // pointVao is only ever generated and has no attributes set up. It is bound so the
            // point draws have a vertex array.
            GL30.glBindVertexArray(pointVao);
            boolean packed = compact != 0 && compactPoints != null
                && !Boolean.getBoolean("nahr.referencePoints");
            // The indirect binding is saved before the packed path rebinds it; the inner finally
            // restores it.
            int indirect = GL11.glGetInteger(GL40.GL_DRAW_INDIRECT_BUFFER_BINDING);
            try {
                if (packed) {
                    GL30.glBindBufferBase(SSBO, 4, visibleBuffer);
                    GL30.glBindBufferBase(SSBO, 5, commandBuffer);
                    GL15.glBindBuffer(SSBO, commandBuffer);
                    // Resets the command to count 0, instance count 1, first 0 and base instance
                    // 0. Only a count written by the compact pass is then drawn.
                    GL15.glBufferSubData(SSBO, 0, new int[] {0, 1, 0, 0});
                    GL20.glUseProgram(compact);
                    integer(compact, "Pixels", w * h);
                    DepthShader.dispatchCompute((w * h + 127) / 128, 1, 1);
                    // The command barrier bit is needed so glDrawArraysIndirect sees the count the
                    // compute pass wrote.
                    GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT
                        | GL42.GL_COMMAND_BARRIER_BIT);
                    GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, commandBuffer);
                }
                int pointProgram = packed
                    ? compactPoints.getGlRef()
                    : points.getGlRef();
                GL20.glUseProgram(pointProgram);
                integer(pointProgram, "SceneDepth", 0);
                // Draws twice, once with FarPatch 0 and once with 1. Without compaction each pass
                // issues w * h * 8 points whether or not they are used.
                for (int far = 0; far < 2; far++) {
                    integer(pointProgram, "FarPatch", far);
                    if (packed) GL40.glDrawArraysIndirect(GL11.GL_POINTS, 0L);
                    else DepthShader.drawArrays(GL11.GL_POINTS, 0, w * h * 8);
                }
            } finally {
                GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, indirect);
            }
            drawOverflow(w, h);
            GL30.glBindVertexArray(oldVao);
        } finally {
            if (textureReads) {
                for (int i = 0; i < oldBufferTextures.length; i++) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE3 + i);
                    GL11.glBindTexture(
                        GL31.GL_TEXTURE_BUFFER,
                        oldBufferTextures[i]
                    );
                }
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
            }
            GL30.glBindVertexArray(oldVao);
            GL11.glPointSize(oldPointSize);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTex);
            GL13.glActiveTexture(oldActive);
            GL20.glUseProgram(oldProgram);
            end();
        }
    }

    /**
     * The mask shader draws one point per pixel into a stencil-only attachment with colour writes
     * off, marking 1 where a fragment passes. An ANY_SAMPLES_PASSED query records whether any did.
     * The overflow quads are then drawn only where the stencil equals 1, inside a conditional
     * render that waits for that query. All stencil, colour mask and point size state is saved
     * first and restored in the finally block.
     */
    private static void drawOverflow(int w, int h) {
        boolean oldTest = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        int clearValue = GL11.glGetInteger(GL11.GL_STENCIL_CLEAR_VALUE);
        int[] front = new int[FRONT_KEYS.length];
        int[] back = new int[BACK_KEYS.length];
        for (int i = 0; i < front.length; i++) {
            front[i] = GL11.glGetInteger(FRONT_KEYS[i]);
            back[i] = GL11.glGetInteger(BACK_KEYS[i]);
        }
        ByteBuffer color = BufferUtils.createByteBuffer(4);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, color);
        float pointSize = GL11.glGetFloat(GL11.GL_POINT_SIZE);
        try {
            if (stencil == 0) {
                stencil = GL30.glGenRenderbuffers();
                overflowQuery = GL15.glGenQueries();
            }
            // The stencil storage follows the framebuffer size, and the previous renderbuffer
            // binding is put back afterwards.
            if (stencilW != w || stencilH != h) {
                int previous = GL11.glGetInteger(
                    GL30.GL_RENDERBUFFER_BINDING
                );
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, stencil);
                GL30.glRenderbufferStorage(
                    GL30.GL_RENDERBUFFER,
                    GL30.GL_STENCIL_INDEX8,
                    w,
                    h
                );
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, previous);
                stencilW = w;
                stencilH = h;
            }
            GL30.glFramebufferRenderbuffer(
                GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_STENCIL_ATTACHMENT,
                GL30.GL_RENDERBUFFER,
                stencil
            );
            // An incomplete framebuffer throws after the state restores in this method and in
            // finish have run.
            if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Caustic stencil incomplete");
            }
            // glClear honours the stencil write mask, so 0xff has to be set before clearing.
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            GL11.glStencilMask(0xff);
            GL11.glClearStencil(0);
            GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
            GL11.glColorMask(false, false, false, false);
            GL11.glPointSize(1.0f);
            // REPLACE applies only on the depth-pass op, so 1 is written just where a mask
            // fragment passes both tests.
            GL11.glStencilFunc(GL11.GL_ALWAYS, 1, 0xff);
            GL11.glStencilOp(
                GL11.GL_KEEP,
                GL11.GL_KEEP,
                GL11.GL_REPLACE
            );
            int maskProgram = maskShader.getGlRef();
            GL20.glUseProgram(maskProgram);
            // Looked up directly without the cache; a location of -1 makes GL ignore the
            // glUniform2f call.
            int location = GL20.glGetUniformLocation(maskProgram, "TargetSize");
            GL20.glUniform2f(location, w, h);
            GL15.glBeginQuery(GL33.GL_ANY_SAMPLES_PASSED, overflowQuery);
            DepthShader.drawArrays(GL11.GL_POINTS, 0, w * h);
            GL15.glEndQuery(GL33.GL_ANY_SAMPLES_PASSED);
            GL11.glColorMask(true, true, true, true);
            // A write mask of 0 keeps the overflow draw from changing the mask it is tested
            // against.
            GL11.glStencilMask(0);
            GL11.glStencilFunc(GL11.GL_EQUAL, 1, 0xff);
            GL11.glStencilOp(
                GL11.GL_KEEP,
                GL11.GL_KEEP,
                GL11.GL_KEEP
            );
            GL30.glBeginConditionalRender(
                overflowQuery,
                GL30.GL_QUERY_WAIT
            );
            int overflowProgram = overflow.getGlRef();
            GL20.glUseProgram(overflowProgram);
            integer(overflowProgram, "SceneDepth", 0);
            integer(overflowProgram, "FarPatch", 0);
            integer(overflowProgram, "BaseIndex", 0);
            // Each instance is one four-vertex strip quad. The first 31752 instances use FarPatch
            // 0 from index 0, and the rest, total - 31752, use FarPatch 1 from index 31752.
            DepthShader.drawArraysInstanced(
                GL11.GL_TRIANGLE_STRIP,
                0,
                4,
                31752
            );
            integer(overflowProgram, "FarPatch", 1);
            integer(overflowProgram, "BaseIndex", 31752);
            DepthShader.drawArraysInstanced(
                GL11.GL_TRIANGLE_STRIP,
                0,
                4,
                total - 31752
            );
            GL30.glEndConditionalRender();
        } finally {
            // glStencilFunc and glStencilOp above changed both faces, so each face is restored
            // separately from the saved arrays.
            GL30.glFramebufferRenderbuffer(
                GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_STENCIL_ATTACHMENT,
                GL30.GL_RENDERBUFFER,
                0
            );
            GL11.glColorMask(
                color.get(0) != 0,
                color.get(1) != 0,
                color.get(2) != 0,
                color.get(3) != 0
            );
            GL11.glPointSize(pointSize);
            GL11.glClearStencil(clearValue);
            GL20.glStencilFuncSeparate(
                GL11.GL_FRONT,
                front[0],
                front[1],
                front[2]
            );
            GL20.glStencilMaskSeparate(GL11.GL_FRONT, front[3]);
            GL20.glStencilOpSeparate(
                GL11.GL_FRONT,
                front[4],
                front[5],
                front[6]
            );
            GL20.glStencilFuncSeparate(
                GL11.GL_BACK,
                back[0],
                back[1],
                back[2]
            );
            GL20.glStencilMaskSeparate(GL11.GL_BACK, back[3]);
            GL20.glStencilOpSeparate(
                GL11.GL_BACK,
                back[4],
                back[5],
                back[6]
            );
            if (!oldTest) GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
    }

    /**
     * The active guard makes end safe to call twice; finish and close both call it. The generic
     * binding is restored after the indexed ones, because glBindBufferBase also changes the
     * generic binding.
     */
    static void end() {
        if (!active) return;
        for (int i = 0; i < previousBases.length; i++) {
            GL30.glBindBufferBase(SSBO, i, previousBases[i]);
        }
        GL15.glBindBuffer(SSBO, previousBuffer);
        active = false;
    }

    /**
     * Deletes every GL object and resets every name to 0, so begin and reload recreate them;
     * deleting is skipped for names that are already 0. shade is not in the delete list because it
     * aliases one of the shade programs that is listed.
     */
    static void close() {
        end();
        supported = false;
        locations.clear();
        storageLimit = 0;
        textureLimit = 0;
        for (
            int program : new int[] {
                clear, build, cull, shadeStorage, shadeTexture,
                shadeShared, textureShared, shadeLazy,
                textureLazy, compact
            }
        ) {
            if (program != 0) GL20.glDeleteProgram(program);
        }
        if (beamTexture != 0) GL11.glDeleteTextures(beamTexture);
        if (indexTexture != 0) GL11.glDeleteTextures(indexTexture);
        indexTexture = 0;
        beamTexture = 0;
        textureLazy = 0;
        shadeLazy = 0;
        textureShared = 0;
        shadeShared = 0;
        shadeTexture = 0;
        shadeStorage = 0;
        textureReads = false;
        for (
            int buffer : new int[] {
                beamBuffer, countBuffer, indexBuffer, listBuffer,
                visibleBuffer, commandBuffer
            }
        ) {
            if (buffer != 0) GL15.glDeleteBuffers(buffer);
        }
        if (stencil != 0) GL30.glDeleteRenderbuffers(stencil);
        if (overflowQuery != 0) GL15.glDeleteQueries(overflowQuery);
        if (pointVao != 0) GL30.glDeleteVertexArrays(pointVao);
        if (compactPoints != null) compactPoints.close();
        compactPoints = null;
        commandBuffer = 0;
        visibleBuffer = 0;
        compact = 0;
        if (points != null) points.close();
        if (overflow != null) overflow.close();
        if (maskShader != null) maskShader.close();
        maskShader = null;
        overflow = null;
        points = null;
        indexBytes = 0;
        overflowQuery = 0;
        stencil = 0;
        pointVao = 0;
        listBuffer = 0;
        indexBuffer = 0;
        countBuffer = 0;
        beamBuffer = 0;
        cull = 0;
        shade = 0;
        build = 0;
        clear = 0;
        stencilH = 0;
        stencilW = 0;
        listH = 0;
        listW = 0;
        total = 0;
        tilesY = 0;
        tilesX = 0;
    }
}
