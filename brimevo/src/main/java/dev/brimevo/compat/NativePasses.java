/*
 * Runs the world's terrain, translucent OIT, entity, sky, cloud and sun passes with its own cached
 * shader programs. begin must run first in a frame: it copies the camera matrices into the static
 * view and projection fields that every later pass reads. It also bumps the frame counter, clears
 * the OIT context and per-stage counters, and re-arms the cloud flag. finish ends the world pass
 * and clears the world flag, which gates the entity hooks. Each pass binds the main render target
 * inside a GlScope. Programs are compiled lazily into one shared map that reload closes and
 * empties.
 */
package dev.brimevo.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import dev.cynevo.CloudRenderer;
import dev.brimevo.CleanImage;
import dev.brimevo.EntityShadowMeshes;
import dev.brimevo.HorizonAtmosphere;
import dev.brimevo.PlanarRenderer;
import dev.brimevo.RenderCompat21;
import dev.brimevo.WaterConfig;
import dev.brimevo.WaterRenderer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

public final class NativePasses {
    /**
     * Reassigned in begin from the game renderer every frame.
     */
    public static RenderTarget mainTarget;
    /**
     * True from begin until finish's finally block; the entity hooks return false while it is
     * false.
     */
    public static boolean world;
    /**
     * Keyed by shader name, or by "name/oit/STAGE" for OIT variants, so each stage keeps its own
     * compiled program next to the plain one.
     */
    private static final Map<String, ShaderProgram> programs = new HashMap<>();
    /**
     * Only frameNumber advances in begin; the two draw totals are never reset in this class and
     * keep growing across frames.
     */
    public static long terrainDraws, entityDraws, frameNumber;
    /**
     * Cleared in begin, so cloudsOnce draws at most once per frame.
     */
    private static boolean drewClouds;
    /**
     * Copied into with set(), so later changes to the caller's matrices do not leak into passes
     * drawn after begin.
     */
    private static final Matrix4f view = new Matrix4f(), projection = new Matrix4f();

    public static void cloudsOnce() { if (!drewClouds) { clouds(); drewClouds = true; } }

    /**
     * Tears down native OIT, depth, sampler and chunk-buffer state before water reloads; programs
     * are closed and then removed, so the next program() call recompiles against the new
     * resources.
     */
    public static void reload(ResourceProvider resources) {
        NativeOitContext.clear(); NativeOitTarget.close(); DepthTransport.close(); DepthShader.clear(); Textures.resetSamplers(); Chunks.close();
        for (ShaderProgram shader : programs.values()) shader.close();
        programs.clear();
        WaterRenderer.reload(resources);
    }

    /**
     * The format only matters on the first call for a name; later calls get the cached program
     * whatever format they pass. If compiling throws, computeIfAbsent stores nothing, so the next
     * call tries again.
     */
    public static ShaderProgram program(String name, VertexFormat format) {
        return programs.computeIfAbsent(name, key -> {
            try { return new ShaderProgram(Minecraft.getInstance().getResourceManager(), key, format); }
            catch (Exception e) { throw new IllegalStateException("Blazma native shader " + key, e); }
        });
    }

    public static void begin(Matrix4f viewMatrix, Matrix4f projectionMatrix, Camera camera) {
        ++frameNumber;
        NativeOitContext.clear();
        // Per-stage OIT counters cover one frame, unlike the running terrainDraws and entityDraws
        // totals.
        Arrays.fill(oitTerrainDraws, 0L); Arrays.fill(oitEntityDraws, 0L);
        drewClouds = false; Chunks.prune(); mainTarget = Minecraft.getInstance().gameRenderer.mainRenderTarget(); world = true;
        // Stored before any sub-render below, since the atmosphere, water and planar passes and
        // every later pass rely on these matrices.
        view.set(viewMatrix); projection.set(projectionMatrix);
        RenderSystem.view.set(viewMatrix); RenderSystem.projection.set(projectionMatrix);
        RenderCompat21.frame(viewMatrix);
        try (GlScope ignored = new GlScope()) {
            Framebuffer.wrap(Minecraft.getInstance().gameRenderer.mainRenderTarget()).beginWrite(true);
            HorizonAtmosphere.begin(viewMatrix, projectionMatrix, camera);
            WaterRenderer.startWorld();
            Vec3 p = camera.position();
            EntityShadowMeshes.prepare(p.x, p.y, p.z);
            PlanarRenderer.render(viewMatrix, projectionMatrix, p.x, p.y, p.z);
        }
    }

    /**
     * world is cleared in finally, so entity hooks stop intercepting even if water, atmosphere or
     * CleanImage throws.
     */
    public static void finish() {
        try (GlScope ignored = new GlScope()) {
            Framebuffer.wrap(Minecraft.getInstance().gameRenderer.mainRenderTarget()).beginWrite(true);
            WaterRenderer.finishWorld();
            HorizonAtmosphere.finish();
            CleanImage.apply();
        } finally { world = false; }
    }

    /** Updates per-frame water state before section OIT. */
    public static void prepareOit() {
        // With water disabled nothing is refreshed; WaterRenderer.begin and end are called back to
        // back with no drawing between them.
        if (!WaterConfig.INSTANCE.enabled) return;
        Minecraft client = Minecraft.getInstance();
        Vec3 p = client.gameRenderer.mainCamera().position();
        try (GlScope ignored = new GlScope()) {
            Framebuffer.wrap(client.gameRenderer.mainRenderTarget()).beginWrite(true);
            WaterRenderer.begin(view, projection, p.x, p.y, p.z);
            WaterRenderer.end();
        }
    }

    /**
     * Indexed by OitStage.ordinal(); zeroed in begin each frame.
     */
    public static final long[] oitTerrainDraws = new long[OitStage.values().length];

    /** Draws visible translucent section meshes into the native OIT targets. */
    public static void sectionOit(OitStage stage, OitRenderPassProvider.Parameters parameters) {
        Minecraft client = Minecraft.getInstance();
        Vec3 p = client.gameRenderer.mainCamera().position();
        ShaderProgram waterProgram = WaterRenderer.program();
        // The OIT variant copies its state from the water program, so it cannot be built without
        // one.
        if (waterProgram == null) throw new IllegalStateException("Native OIT water material unavailable");
        String key = "nahr_water/oit/" + stage.name();
        ShaderProgram shader = programs.computeIfAbsent(key, ignored -> {
            try { return new ShaderProgram(client.getResourceManager(), "nahr_water", DefaultVertexFormat.BLOCK, stage); }
            catch (Exception e) { throw new IllegalStateException("Cannot compile native OIT water " + stage, e); }
        });
        try (GlScope ignored = new GlScope()) {
            // Water state is copied first; common then overwrites the matrices, fog, time and
            // lightmap sampler with this frame's values.
            shader.copyStateFrom(waterProgram);
            common(shader, view);
            shader.addSampler("Sampler0", client.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS));
            Matrix4f nativeProjection = new Matrix4f(projection);
            Vector4f row = projection.getRow(2, new Vector4f());
            // Row 2 of the projection is rebuilt. For a standard OpenGL perspective with near n
            // and far f, the zero-to-one branch gives row 2 = (0,0,n/(f-n),fn/(f-n)): at z=-n
            // depth is n/n=1, and at z=-f it is 0/f=0. The other branch negates row 2: z=-n gives
            // 1 and z=-f gives -1. Both branches flip depth so the near plane maps highest.
            nativeProjection.setRow(2, com.mojang.blaze3d.systems.RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? projection.getRow(3, new Vector4f()).sub(row).mul(0.5f) : row.negate());
            shader.getUniformOrDefault("BlazmaOitProjection").set(nativeProjection);
            // Fast alpha is 1 unless nahr.oitFastAlpha is set to something other than "true"
            // (case-insensitive) or nahr.oitReferenceAlpha is true.
            shader.getUniformOrDefault("BlazmaOitFastAlpha").set(Boolean.parseBoolean(System.getProperty("nahr.oitFastAlpha", "true")) && !Boolean.getBoolean("nahr.oitReferenceAlpha") ? 1 : 0);
            NativeOitTarget.begin(stage, parameters, shader);
            for (ChunkSectionLayer layer : ChunkSectionLayerGroup.TRANSLUCENT.layers()) {
                // Vanilla TRANSLUCENT maps to TerrainLayer.TRIPWIRE and every other
                // translucent-group layer maps to TerrainLayer.TRANSLUCENT, the same mapping
                // drawChunks uses.
                TerrainLayer nativeLayer = layer == ChunkSectionLayer.TRANSLUCENT ? TerrainLayer.TRIPWIRE : TerrainLayer.TRANSLUCENT;
                // Sections are walked in list order with no reversal, unlike the blended path in
                // drawChunks.
                for (SectionRenderDispatcher.RenderSection section : client.levelRenderer.visibleSections()) {
                    if (section.getSectionMesh().getSectionDraw(layer) == null) continue;
                    BlockPos o = section.getRenderOrigin();
                    // Section origin minus camera keeps vertex positions small in float precision,
                    // e.g. origin x 1024 with camera x 1030.5 gives -6.5.
                    shader.chunkOffset.set((float) (o.getX() - p.x), (float) (o.getY() - p.y), (float) (o.getZ() - p.z));
                    shader.bind();
                    VertexBuffer buffer = Chunks.buffer(section, nativeLayer);
                    buffer.bind(); buffer.draw(); shader.unbind();
                    ++terrainDraws; ++oitTerrainDraws[stage.ordinal()];
                }
            }
            // Clears the vertex buffer binding left by the last section drawn.
            VertexBuffer.unbind();
        }
    }

    /**
     * Sets the uniforms every pass shares: view as model-view, the stored projection (never a
     * parameter), a white modulator, an identity texture matrix, fog, game time and the lightmap
     * as Sampler2. Callers add Sampler0 and other samplers after it.
     */
    private static void common(ShaderProgram shader, Matrix4f viewMatrix) {
        Minecraft client = Minecraft.getInstance();
        shader.modelViewMat.set(viewMatrix); shader.projectionMat.set(projection); shader.colorModulator.set(1f, 1f, 1f, 1f);
        shader.textureMat.set(new Matrix4f());
        shader.fogStart.set(new float[] {RenderSystem.getShaderFogStart()});
        shader.fogEnd.set(new float[] {RenderSystem.getShaderFogEnd()});
        shader.fogColor.set(RenderSystem.getShaderFogColor());
        shader.fogShape.set(RenderSystem.getShaderFogShape().getId());
        shader.gameTime.set(new float[] {RenderSystem.getShaderGameTime()});
        shader.addSampler("Sampler2", client.gameRenderer.lightmap().texture());
    }

    public static void section(ChunkSectionLayerGroup group) {
        Minecraft client = Minecraft.getInstance();
        Vec3 p = client.gameRenderer.mainCamera().position();
        try (GlScope ignored = new GlScope()) {
            Framebuffer.wrap(client.gameRenderer.mainRenderTarget()).beginWrite(true);
            // Depth test and writes, back-face culling and LEQUAL depth are forced for terrain;
            // the two reference system properties can turn culling or depth testing back off.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.enableCull();
            GL11.glFrontFace(GL11.GL_CCW);
            if (Boolean.getBoolean("nahr.referenceNoCull")) RenderSystem.disableCull();
            if (Boolean.getBoolean("nahr.referenceNoDepth")) RenderSystem.disableDepthTest();
            DepthState.function(GL11.GL_LEQUAL);
            boolean water = group == ChunkSectionLayerGroup.TRANSLUCENT;
            if (water) {
                WaterRenderer.begin(view, projection, p.x, p.y, p.z);
                // The reflection draw runs only when startReflection returns true, and
                // finishReflection sits in finally so reflection state is torn down even if
                // drawing throws.
                if (WaterRenderer.startReflection()) {
                    try { drawChunks(group, p.x, p.y, p.z, WaterRenderer.program()); }
                    finally { WaterRenderer.finishReflection(); }
                }
            }
            // A null override makes drawChunks pick the vanilla-named program per layer; the water
            // program replaces it only for the translucent group while water is active.
            drawChunks(group, p.x, p.y, p.z, water && WaterRenderer.active() ? WaterRenderer.program() : null);
            if (water) WaterRenderer.end();
        }
    }

    private static void drawChunks(ChunkSectionLayerGroup group, double x, double y, double z, ShaderProgram override) {
        Minecraft client = Minecraft.getInstance();
        for (ChunkSectionLayer layer : group.layers()) {
            // SOLID and CUTOUT get their own programs; any other layer falls back to
            // rendertype_translucent.
            String name = layer == ChunkSectionLayer.SOLID ? "rendertype_solid" : layer == ChunkSectionLayer.CUTOUT ? "rendertype_cutout" : "rendertype_translucent";
            ShaderProgram shader = override != null ? override : program(name, DefaultVertexFormat.BLOCK);
            common(shader, view);
            shader.addSampler("Sampler0", client.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS));
            if (layer.translucent()) {
                RenderSystem.enableBlend();
                // Color uses standard alpha blending, and alpha uses ONE and ONE_MINUS_SRC_ALPHA.
                RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            }
            else RenderSystem.disableBlend();
            // Same layer mapping as the OIT pass: vanilla TRANSLUCENT goes to TRIPWIRE, and
            // anything not SOLID, CUTOUT or TRANSLUCENT goes to TerrainLayer.TRANSLUCENT.
            TerrainLayer nativeLayer = layer == ChunkSectionLayer.SOLID ? TerrainLayer.SOLID :
                    layer == ChunkSectionLayer.CUTOUT ? TerrainLayer.CUTOUT :
                    layer == ChunkSectionLayer.TRANSLUCENT ? TerrainLayer.TRIPWIRE :
                    TerrainLayer.TRANSLUCENT;
            var chunks = client.levelRenderer.visibleSections();
            // Normally the shader stays bound across all sections of a layer;
            // reference mode rebinds it for every section.
            boolean reference = Boolean.getBoolean("nahr.referenceTerrainBindings");
            boolean bound = false;
            try {
                for (int i = 0; i < chunks.size(); i++) {
                    // Translucent layers read the list backwards: with 5 sections, i = 0..4 visits
                    // indices 4,3,2,1,0.
                    SectionRenderDispatcher.RenderSection chunk = chunks.get(layer.translucent() ? chunks.size() - 1 - i : i);
                    if (chunk.getSectionMesh().getSectionDraw(layer) == null) continue;
                    BlockPos o = chunk.getRenderOrigin();
                    shader.chunkOffset.set((float) (o.getX() - x), (float) (o.getY() - y), (float) (o.getZ() - z));
                    // Outside reference mode the shader is bound once, at the first section that
                    // has a draw; if no section has one, it is never bound.
                    if (reference || !bound) { shader.bind(); bound = true; }
                    VertexBuffer buffer = Chunks.buffer(chunk, nativeLayer);
                    buffer.bind(); buffer.draw(); ++terrainDraws;
                    if (reference) { shader.unbind(); bound = false; }
                }
            } finally { if (bound) shader.unbind(); VertexBuffer.unbind(); }
        }
    }

    /**
     * Returns false so the caller draws the mesh its own way; true means this path drew it.
     */
    public static boolean entity(RenderType layer, MeshData data) {
        if (!world || !WaterConfig.INSTANCE.enabled) return false;
        String path = layer.pipeline().getLocation().getPath();
        // Only the last path segment is matched, so a pipeline path "a/b/entity_cutout" yields
        // "entity_cutout".
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!(name.startsWith("entity_solid") || name.equals("entity_cutout") ||
                name.startsWith("entity_cutout_no_cull") || name.equals("entity_translucent") ||
                name.equals("end_portal"))) return false;
        // Variants of the same render type share one normalized shader key.
        if (name.startsWith("entity_cutout_no_cull")) name = "entity_cutout_no_cull";
        if (name.startsWith("entity_solid")) name = "entity_solid";
        try (GlScope ignored = new GlScope()) {
            Framebuffer.wrap(Minecraft.getInstance().gameRenderer.mainRenderTarget()).beginWrite(true);
            ShaderProgram shader = program("rendertype_" + name, layer.format());
            common(shader, view); shader.chunkOffset.set(0.0F, 0.0F, 0.0F);
            // Sampler0 is set only when LayerTextures finds an id for the layer, and the overlay
            // goes in Sampler1 only for formats with a UV1 element.
            Optional<Identifier> texture = LayerTextures.id(layer);
            texture.ifPresent(t -> shader.addSampler("Sampler0", Minecraft.getInstance().getTextureManager().getTexture(t)));
            if (layer.format().contains("UV1")) shader.addSampler("Sampler1", Minecraft.getInstance().gameRenderer.overlayTexture().getTextureView().texture());
            // drawWithGlobalProgram below draws with whatever shader is installed here.
            RenderSystem.setShader(() -> shader);
            RenderSystem.enableDepthTest(); DepthState.function(GL11.GL_LEQUAL); RenderSystem.depthMask(true); RenderSystem.disableCull();
            // Same blend as translucent terrain: colour is alpha-blended, and alpha adds the
            // source onto the destination scaled by one minus source alpha.
            if (name.equals("entity_translucent")) { RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA); }
            else RenderSystem.disableBlend();
            BufferRenderer.drawWithGlobalProgram(data);
            ++entityDraws;
            return true;
        }
    }

    public static final long[] oitEntityDraws = new long[OitStage.values().length];

    /** Draws translucent entity geometry into the native OIT targets; other pipelines go through nativeEntity. */
    public static boolean nativeEntityPass(PreparedRenderType layer, StagedVertexBuffer.ExecuteInfo info, RenderPipeline actual) {
        String path = actual.getLocation().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.startsWith("oit_")) return nativeEntity(layer, info);
        if (!world || !WaterConfig.INSTANCE.enabled) return false;
        String base = layer.pipeline().getLocation().getPath();
        base = base.substring(base.lastIndexOf('/') + 1);
        if (!base.equals("entity_translucent")) return false;
        OitStage stage = null;
        // The stage is the first OitStage whose lower-case name appears as "oit_<stage>_" in the
        // path; a path that matches none throws.
        for (OitStage candidate : OitStage.values()) {
            if (path.contains("oit_" + candidate.name().toLowerCase(Locale.ROOT) + "_")) { stage = candidate; break; }
        }
        if (stage == null) throw new IllegalStateException("Unknown native OIT entity pipeline " + path);
        OitRenderPassProvider.Parameters parameters = NativeOitContext.require(stage);
        // The lambda below needs an effectively final copy, because stage was reassigned in the
        // loop.
        OitStage currentStage = stage;
        // The key below does not include the format, so the first format seen for a stage is the
        // one compiled.
        VertexFormat format = layer.pipeline().getVertexFormatBinding(0);
        String key = "rendertype_entity_translucent/oit/" + stage;
        ShaderProgram shader = programs.computeIfAbsent(key, ignored -> {
            try { return new ShaderProgram(Minecraft.getInstance().getResourceManager(), "rendertype_entity_translucent", format, currentStage); }
            catch (Exception e) { throw new IllegalStateException("Native OIT entity material " + currentStage, e); }
        });
        try (GlScope ignored = new GlScope()) {
            common(shader, view); shader.chunkOffset.set(0.0F, 0.0F, 0.0F);
            for (PreparedRenderType.Texture texture : layer.textures()) shader.addSampler(texture.name(), texture.textureView().texture());
            Matrix4f nativeProjection = new Matrix4f(projection);
            Vector4f row = projection.getRow(2, new Vector4f());
            // Same depth remapping as in sectionOit.
            nativeProjection.setRow(2, com.mojang.blaze3d.systems.RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? projection.getRow(3, new Vector4f()).sub(row).mul(0.5f) : row.negate());
            shader.getUniformOrDefault("BlazmaOitProjection").set(nativeProjection);
            // The OIT target for the stage is set up before the shader is bound and the geometry
            // is drawn.
            NativeOitTarget.begin(stage, parameters, shader); RenderSystem.disableCull();
            shader.bind();
            VertexBuffer.drawNative(info, format);
            shader.unbind(); ++oitEntityDraws[stage.ordinal()]; ++entityDraws;
            return true;
        }
    }

    /** Draws supported entity render types with the native shaders. */
    public static boolean nativeEntity(PreparedRenderType layer, StagedVertexBuffer.ExecuteInfo info) {
        if (!world || !WaterConfig.INSTANCE.enabled) return false;
        String path = layer.pipeline().getLocation().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!(name.startsWith("entity_solid") || name.equals("entity_cutout") ||
                name.startsWith("entity_cutout_no_cull") || name.equals("entity_translucent") ||
                name.equals("end_portal"))) return false;
        if (name.startsWith("entity_cutout_no_cull")) name = "entity_cutout_no_cull";
        if (name.startsWith("entity_solid")) name = "entity_solid";
        try (GlScope ignored = new GlScope()) {
            Framebuffer.wrap(Minecraft.getInstance().gameRenderer.mainRenderTarget()).beginWrite(true);
            ShaderProgram shader = program("rendertype_" + name, layer.pipeline().getVertexFormatBinding(0));
            common(shader, view); shader.chunkOffset.set(0.0F, 0.0F, 0.0F);
            for (PreparedRenderType.Texture texture : layer.textures()) shader.addSampler(texture.name(), texture.textureView().texture());
            RenderSystem.enableDepthTest(); DepthState.function(GL11.GL_LEQUAL); RenderSystem.depthMask(true); RenderSystem.disableCull();
            if (name.equals("entity_translucent")) { RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA); }
            else RenderSystem.disableBlend();
            shader.bind(); VertexBuffer.drawNative(info, layer.pipeline().getVertexFormatBinding(0)); shader.unbind(); ++entityDraws;
            return true;
        }
    }

    /**
     * The state argument is not read; the sky is drawn from the stored matrices and the partial
     * tick.
     */
    public static void sky(SkyRenderState ignored) {
        Minecraft client = Minecraft.getInstance();
        try (GlScope ignoredState = new GlScope()) {
            Framebuffer.wrap(client.gameRenderer.mainRenderTarget()).beginWrite(true);
            SkyPass.render(view, projection, client.getDeltaTracker().getGameTimeDeltaPartialTick(false), client.gameRenderer.mainRenderTarget());
        }
    }

    /**
     * Draws unconditionally; cloudsOnce adds the once-per-frame guard.
     */
    public static void clouds() {
        Minecraft client = Minecraft.getInstance();
        Vec3 cameraPos = client.gameRenderer.mainCamera().position();
        try (GlScope ignored = new GlScope()) {
            Framebuffer.wrap(client.gameRenderer.mainRenderTarget()).beginWrite(true);
            CloudRenderer.render(view, projection, client.getDeltaTracker().getGameTimeDeltaPartialTick(false), cameraPos.x, cameraPos.y, cameraPos.z);
        }
    }

    /** Draws the sun quad with the round-sun shader. */
    public static void sun(float alpha, PoseStack matrices) {
        try (GlScope ignored = new GlScope()) {
            // Draws into SkyPass.target when it is set, otherwise into the main target.
            Framebuffer.wrap(SkyPass.target != null ? SkyPass.target : Minecraft.getInstance().gameRenderer.mainRenderTarget()).beginWrite(true);
            ShaderProgram shader = program("blazma_round_sun", DefaultVertexFormat.POSITION_TEX);
            // Model-view is the global model-view stack multiplied by the caller's current pose.
            shader.modelViewMat.set(new Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getModelViewStack()).mul(matrices.last().pose()));
            shader.projectionMat.set(projection);
            shader.colorModulator.set(1f, 1f, 1f, alpha);
            shader.getUniformOrDefault("NahrRoundSun").set(new float[]{1f});
            RenderSystem.setShader(() -> shader);
            // Additive colour (source times alpha plus destination); the alpha factors ZERO and
            // ONE leave destination alpha unchanged, and depth writes are off.
            RenderSystem.disableCull(); RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE); RenderSystem.depthMask(false);
            BufferBuilder builder = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX);
            // A 60 by 60 quad at height 100, corners at x and z = ±30, with UVs 0..1 across it.
            builder.addVertex(-30, 100, -30).setUv(0, 0); builder.addVertex(30, 100, -30).setUv(1, 0);
            builder.addVertex(30, 100, 30).setUv(1, 1); builder.addVertex(-30, 100, 30).setUv(0, 1);
            BufferRenderer.drawWithGlobalProgram(builder.buildOrThrow());
        }
    }
}
