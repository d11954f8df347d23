/*
 * Renders depth maps of the world as seen from the sun, the moon or a fixed End light, then
 * composites them with local light shadows and ambient occlusion by drawing one fullscreen quad
 * with the resolve program. reload must run first, since apply returns at once while the caster
 * program is null. Inside apply, a 2048² wide pass covering 192 blocks fills the three section
 * lists, the LIGHT matrix and the anchor; an optional 1024² near pass covering 32 blocks and the
 * grass passes reuse them. All GL state that apply changes is captured first and restored in a
 * finally block. Any exception sets failed, which keeps later calls idle until reload.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import dev.brimevo.compat.BufferRenderer;
import dev.brimevo.compat.Chunks;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.Environment;
import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.SimpleFramebuffer;
import dev.brimevo.compat.TerrainLayer;
import dev.brimevo.compat.Tesselator;
import dev.brimevo.compat.Uniform;
import dev.brimevo.compat.VertexBuffer;
import dev.brimevo.mixin.WorldRendererAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Directional sun/moon shadow maps (a wide map plus a sharper near map) for
 * terrain, entities and grass, resolved together with local light shadows and
 * ambient occlusion in a fullscreen pass.
 */
public final class SunShadows {
    /**
     * Depth-writing program in block vertex format, shared by the terrain passes and drawGrass,
     * with GrassPass and AlphaCutoff switching its mode.
     */
    private static ShaderProgram caster;
    private static ShaderProgram resolve;
    /**
     * Wide directional map, created lazily by target() and kept across frames until reload or
     * close deletes it.
     */
    private static SimpleFramebuffer target;
    private static SimpleFramebuffer nearTarget;
    /**
     * 1×1 depth target with comparison enabled, bound to shadow samplers when no real shadow
     * texture exists this frame.
     */
    private static SimpleFramebuffer fallbackTarget;
    /**
     * Projection times view for the near map; it is uploaded to the resolve program on every pass,
     * even when nearReady is false.
     */
    private static final Matrix4f NEAR_LIGHT = new Matrix4f();
    /**
     * Cleared at the start of each apply and set only after the near map has been drawn in that
     * same call.
     */
    private static boolean nearReady;
    /**
     * Sections with a non-empty solid, cutout-mipped or cutout layer that passed the wide light
     * frustum; the near pass and drawGrass rely on these being filled by the current wide pass.
     */
    private static final List<SectionRenderDispatcher.RenderSection> SOLID = new ArrayList<>();
    private static final List<SectionRenderDispatcher.RenderSection> MIPPED = new ArrayList<>();
    private static final List<SectionRenderDispatcher.RenderSection> CUTOUT = new ArrayList<>();
    /**
     * Wide map's projection times view, shared by the caster, entity meshes, grass pass and
     * resolve shader.
     */
    private static final Matrix4f LIGHT = new Matrix4f();
    /**
     * Camera position at the last directional pass; chunk offsets are taken relative to it so
     * float vertex positions stay small near the camera.
     */
    static double anchorX, anchorY, anchorZ;
    private static int frame;
    /**
     * ready means the wide map holds this frame's depth; failed latches after an exception; moon
     * records whether the last pass was lit by the moon.
     */
    private static boolean ready, failed, moon;
    /**
     * Last level seen, compared by identity; a new level marks the wide map as not ready.
     */
    private static Object world;

    /**
     * Frees the old programs and targets before building new ones, then reloads the entity and
     * local-light subsystems and clears the failure latch, so rendering resumes after a failure.
     */
    public static void reload(ResourceProvider resources) throws IOException {
        LocalReceiverMask.reset();
        if (nearTarget != null) {
            nearTarget.delete();
            nearTarget = null;
        }
        nearReady = false;
        if (caster != null) caster.close();
        if (resolve != null) resolve.close();
        if (target != null) {
            target.delete();
            target = null;
        }
        // Uses the block format so terrain section buffers can be drawn with it directly.
        caster = new ShaderProgram(
                resources,
                "nahr_shadow_depth",
                DefaultVertexFormat.BLOCK
        );
        resolve = new ShaderProgram(
                resources,
                "nahr_shadow_resolve",
                DefaultVertexFormat.POSITION
        );
        if (fallbackTarget != null) {
            fallbackTarget.delete();
            fallbackTarget = null;
        }
        EntityShadowMeshes.reload(resources);
        LocalLightShadows.reload(resources);
        failed = false;
        ready = false;
        frame = 0;
        world = null;
    }

    /**
     * Releases every GPU resource and nulls the programs; apply then returns early until reload
     * runs again.
     */
    public static void close() {
        LocalReceiverMask.reset();
        if (nearTarget != null) {
            nearTarget.delete();
            nearTarget = null;
        }
        nearReady = false;
        // Dropping the list entries releases the references to render sections held from the last
        // frame.
        SOLID.clear();
        MIPPED.clear();
        CUTOUT.clear();
        if (fallbackTarget != null) {
            fallbackTarget.delete();
            fallbackTarget = null;
        }
        LocalLightShadows.close();
        EntityShadowMeshes.close();
        if (caster != null) {
            caster.close();
            caster = null;
        }
        if (resolve != null) {
            resolve.close();
            resolve = null;
        }
        if (target != null) {
            target.delete();
            target = null;
        }
        ready = false;
        world = null;
    }

    /**
     * Creates the fallback target on first use only. The draw and read framebuffer bindings and
     * the 2D texture binding are read before creation and put back afterwards, so creating the
     * target leaves the caller's bindings as they were.
     */
    private static int fallbackDepth() {
        if (fallbackTarget == null) {
            int oldDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            fallbackTarget = new SimpleFramebuffer(
                    1,
                    1,
                    true,
                    false
            );
            // Comparison mode lets this texture sit in the same depth-comparison samplers as the
            // real maps.
            RenderSystem.bindTexture(fallbackTarget.getDepthAttachment());
            GL11.glTexParameteri(
                    GL11.GL_TEXTURE_2D,
                    GL30.GL_TEXTURE_COMPARE_MODE,
                    GL30.GL_COMPARE_REF_TO_TEXTURE
            );
            RenderSystem.bindTexture(old);
            DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldDraw);
            DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead);
        }
        return fallbackTarget.getDepthAttachment();
    }

    /**
     * Builds the wide target once at 2048², giving 192/2048 = 0.09375 blocks per texel over the
     * 192-block ortho box.
     */
    private static void target() {
        if (target != null) return;
        target = new SimpleFramebuffer(
                2048,
                2048,
                true,
                false
        );
        // The current 2D texture binding is saved so that setting parameters on the depth
        // attachment leaves the caller's texture bound.
        int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        RenderSystem.bindTexture(target.getDepthAttachment());
        // LEQUAL comparison with linear filtering lets the resolve shader read this depth texture
        // through a comparison sampler.
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL30.GL_TEXTURE_COMPARE_MODE,
                GL30.GL_COMPARE_REF_TO_TEXTURE
        );
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL30.GL_TEXTURE_COMPARE_FUNC,
                GL11.GL_LEQUAL
        );
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_LINEAR
        );
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_LINEAR
        );
        RenderSystem.bindTexture(old);
    }

    /**
     * Per-frame entry: view and projection are the camera matrices, x/y/z the camera position,
     * color/depth/noise texture ids, and w/h the target size passed to the shader.
     */
    public static void apply(
            Matrix4f view,
            Matrix4f projection,
            double x,
            double y,
            double z,
            int color,
            int depth,
            int noise,
            int w,
            int h
    ) {
        // Cleared before any early return so the near map is never reported ready from a previous
        // frame.
        nearReady = false;
        Minecraft mc = Minecraft.getInstance();
        // Returns with no GL work when loading failed, no program exists, no level is loaded, or
        // every effect is switched off.
        if (failed
                || caster == null
                || mc.level == null
                || (
                !WaterConfig.INSTANCE.sunShadows
                        && !WaterConfig.INSTANCE.moonShadows
                        && !WaterConfig.INSTANCE.localShadows
                        && !WaterConfig.INSTANCE.ambientOcclusion
        )) return;
        // Grass is drawn into the maps in its own pass only when the camera is not in a fluid and
        // the nahr.referenceGrassOpacity system property is unset.
        boolean lightGrass = mc.gameRenderer.mainCamera()
                                      .getFluidInCamera()
                == FogType.NONE
                && !Boolean.getBoolean("nahr.referenceGrassOpacity");
        // A different level object means the old map shows the wrong world, so it is marked not
        // ready.
        if (world != mc.level) {
            world = mc.level;
            ready = false;
        }
        float dt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Sky angle fraction scaled to radians; its cosine gives sun altitude, e.g. fraction 0
        // gives alt 1 (overhead), 0.25 gives alt 0 (horizon).
        float angle = Environment.skyAngle(
                mc.level,
                dt
        )
                * (float) Math.PI * 2f;
        float alt = (float) Math.cos(angle);
        // Rain fades directional light; near-full rain disables it.
        float clear = 1f - mc.level.getRainLevel(dt);
        // Example: alt 0.8 with rain level 0.5 gives daylight 0.8 × 0.5 = 0.4; below the horizon
        // it is 0.
        float daylight = Math.max(0f, alt) * clear;
        // With the sun below the horizon the moon becomes the shadow caster.
        boolean moonNow = alt < 0f;
        float presence = DirectionalLight.presence(alt);
        boolean endLight = EndEnvironment.eligible(mc.gameRenderer.mainCamera())
                && WaterConfig.INSTANCE.sunShadows;
        // End lighting with sun shadows enabled skips the sky checks; otherwise a normal sky,
        // positive presence, rain level under 0.99 and an enabled sun or moon setting are all
        // required.
        boolean directional = endLight
                || (
                Environment.normalSky(mc.level)
                        && presence > 0f
                        && clear > 0.01f
                        && DirectionalLight.requested(
                        moonNow,
                        WaterConfig.INSTANCE.sunShadows,
                        WaterConfig.INSTANCE.moonShadows
                )
        );
        // The End uses a fixed 0.42; the sky case asks DirectionalLight for a strength; no
        // directional light gives 0.
        float power = endLight
                ? 0.42f
                : directional
                ? DirectionalLight.power(
                moonNow,
                WaterConfig.INSTANCE.sunShadows,
                WaterConfig.INSTANCE.moonShadows,
                WaterConfig.INSTANCE.shadowStrength,
                WaterConfig.INSTANCE.moonShadowStrength,
                Environment.moonSize(mc.level),
                presence,
                clear
        )
                : 0f;
        // Nothing to draw or composite, so the map is marked not ready and no GL state is touched.
        if (!directional && !WaterConfig.INSTANCE.localShadows && !WaterConfig.INSTANCE.ambientOcclusion) {
            ready = false;
            return;
        }

        // Captured so the finally block can restore the caller's framebuffers, viewport, texture
        // unit, enable flags, depth mask and program.
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int[] vp = new int[4];
        GL11.glGetIntegerv(
                GL11.GL_VIEWPORT,
                vp
        );
        boolean scissorState = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean depthTestState = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMaskState = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        ShaderProgram previous = RenderSystem.getShader();
        try {
            // Scissor is turned off so clears and shadow draws reach the whole map and not just
            // the caller's scissor box.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            // Entity meshes are needed both by the directional passes and by local light shadows.
            if (directional || WaterConfig.INSTANCE.localShadows) {
                EntityShadowMeshes.prepare(
                        x,
                        y,
                        z
                );
            }
            if (directional) {
                // The shadow maps are centred on the camera position.
                anchorX = x;
                anchorY = y;
                anchorZ = z;
                moon = moonNow;
                // Flipping the sign at night points the light at the moon: at angle π the sun
                // vector (0, -1, 0) becomes (0, 1, 0), straight overhead.
                float sign = moonNow ? -1f : 1f;
                Vector3f dir = endLight
                        ? new Vector3f(-0.62f, 0.74f, 0.25f).normalize()
                        : new Vector3f(
                        -(float) Math.sin(angle) * sign,
                        (float) Math.cos(angle) * sign,
                        0f
                );
                // The eye sits 180 blocks along the light direction looking at the origin; +Z is
                // the up vector, which is never parallel to the sky direction since that has z =
                // 0, nor to the End vector.
                Matrix4f lightView = new Matrix4f().lookAt(
                        new Vector3f(dir).mul(180f),
                        new Vector3f(),
                        new Vector3f(0f, 0f, 1f)
                );
                // Snap the light view to whole texels so the map does not shimmer as the camera moves.
                double lx = lightView.m00() * anchorX
                        + lightView.m10() * anchorY
                        + lightView.m20() * anchorZ;
                double ly = lightView.m01() * anchorX
                        + lightView.m11() * anchorY
                        + lightView.m21() * anchorZ;
                // Example: lx = 10.05 gives rint(107.2) = 107, 107 × 0.09375 = 10.03125, so
                // 0.01875 is added to the x translation and world positions land on the same texel
                // grid every frame.
                double texel = 192.0 / 2048.0;
                lightView.m30(
                        lightView.m30()
                                + (float) (lx - Math.rint(lx / texel) * texel)
                );
                lightView.m31(
                        lightView.m31()
                                + (float) (ly - Math.rint(ly / texel) * texel)
                );
                // ±96 matches the 192-block width used for the texel size; the 1..360 depth range
                // brackets the 180-block eye distance on both sides.
                Matrix4f lightProj = new Matrix4f().ortho(
                        -96f,
                        96f,
                        -96f,
                        96f,
                        1f,
                        360f
                );
                LIGHT.set(lightProj).mul(lightView);

                target();
                target.setClearColor(
                        1f,
                        1f,
                        1f,
                        1f
                );
                // Colour is cleared to white; its attachment is later sampled by the resolve
                // shader as OpaqueDepth.
                target.clear(false);
                target.beginWrite(true);
                // GrassPass is 1 when grass gets its own later pass and 0 otherwise; drawGrass
                // uses 2.
                caster.getUniformOrDefault("GrassPass").set(lightGrass ? 1 : 0);
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                RenderSystem.disableBlend();
                // Culling is off so faces turned either way cast shadows, and blending is off so
                // the colour attachment is overwritten, not mixed.
                RenderSystem.disableCull();

                ViewArea storage = ((WorldRendererAccess) mc.levelRenderer).nahr$chunks();
                // Frustum built from the light matrices and prepared at the anchor, so section
                // bounding boxes are tested against the shadow volume, not the camera view.
                Frustum frustum = new Frustum(lightView, lightProj);
                frustum.prepare(
                        anchorX,
                        anchorY,
                        anchorZ
                );
                // With nahr.referenceShadowTraversal set, every section is tested per layer during
                // drawing; the lists are still filled because the near and grass passes read them.
                boolean referenceTraversal = Boolean.getBoolean("nahr.referenceShadowTraversal");
                SOLID.clear();
                MIPPED.clear();
                CUTOUT.clear();
                if (storage != null) {
                    for (SectionRenderDispatcher.RenderSection chunk : storage.sections) {
                        Chunks.Data data = Chunks.data(chunk);
                        if (data.isEmpty()) continue;
                        boolean solid = !data.isEmpty(TerrainLayer.getSolid());
                        boolean mipped = !data.isEmpty(
                                TerrainLayer.getCutoutMipped()
                        );
                        boolean cutout = !data.isEmpty(TerrainLayer.getCutout());
                        // Sections with none of the three layers, or outside the light frustum,
                        // are left out of every list.
                        if ((
                                !solid
                                        && !mipped
                                        && !cutout
                        ) || !frustum.isVisible(chunk.getBoundingBox())) continue;
                        if (solid) SOLID.add(chunk);
                        if (mipped) MIPPED.add(chunk);
                        if (cutout) CUTOUT.add(chunk);
                    }
                }
                for (TerrainLayer layer : new TerrainLayer[]{
                        TerrainLayer.getSolid(),
                        TerrainLayer.getCutoutMipped(),
                        TerrainLayer.getCutout()
                }
                ) {
                    // The block atlas is bound so cutout layers can alpha-test their texels while
                    // writing depth.
                    caster.addSampler(
                            "Sampler0",
                            mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS)
                    );
                    caster.getUniformOrDefault("LightMat").set(LIGHT);
                    // Cutoff per layer: cutout 0.1, cutout-mipped 0.5, solid 0, so solid geometry
                    // is never discarded.
                    caster.getUniformOrDefault("AlphaCutoff").set(
                            new float[]{
                                    layer == TerrainLayer.getCutout()
                                            ? 0.1f
                                            : layer == TerrainLayer.getCutoutMipped() ? 0.5f : 0f
                            }
                    );
                    caster.bind();
                    // Picks the full section set in reference mode, otherwise the prebuilt list
                    // for this layer.
                    for (
                            SectionRenderDispatcher.RenderSection chunk : referenceTraversal
                            ? storage == null ? List.<SectionRenderDispatcher.RenderSection>of() : Chunks.all(storage)
                            : layer == TerrainLayer.getSolid()
                            ? SOLID
                            : layer == TerrainLayer.getCutoutMipped() ? MIPPED : CUTOUT
                    ) {
                        if (referenceTraversal
                                && (
                                Chunks.data(chunk).isEmpty(layer)
                                        || !frustum.isVisible(chunk.getBoundingBox())
                        )) {
                            continue;
                        }
                        // Section origin minus anchor, narrowed to float, places the buffer in
                        // anchor-relative space, matching the LIGHT matrix built around the
                        // anchor.
                        BlockPos origin = chunk.getRenderOrigin();
                        Uniform offset = caster.chunkOffset;
                        offset.set(
                                (float) (origin.getX() - anchorX),
                                (float) (origin.getY() - anchorY),
                                (float) (origin.getZ() - anchorZ)
                        );
                        offset.upload();
                        VertexBuffer buffer = Chunks.buffer(chunk, layer);
                        buffer.bind();
                        buffer.draw();
                    }
                    caster.unbind();
                    VertexBuffer.unbind();
                }
                // Entities are drawn into the same depth after terrain.
                EntityShadowMeshes.draw(LIGHT, anchorX, anchorY, anchorZ);
                if (lightGrass) drawGrass(LIGHT, null);
                // Set only once terrain, entities and grass are all in the map; an exception
                // before this leaves it false.
                ready = true;

                // The near map is skipped when the light has no strength, when the camera is in a
                // fluid, or when nahr.referenceNearShadow is set.
                if (power > 0f && mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.NONE && !Boolean.getBoolean("nahr.referenceNearShadow")) {
                    // Same rotation as the wide view, so lx and ly still apply; the snap uses the
                    // finer 32/1024 = 0.03125-block texel.
                    Matrix4f nearView = new Matrix4f().lookAt(new Vector3f(dir).mul(180f), new Vector3f(), new Vector3f(0f, 0f, 1f));
                    double nearTexel = 32f / 1024;
                    nearView.m30(nearView.m30() + (float) (lx - Math.rint(lx / nearTexel) * nearTexel));
                    nearView.m31(nearView.m31() + (float) (ly - Math.rint(ly / nearTexel) * nearTexel));
                    // ±16 gives a 32-block square at 1024², three times the wide map's texel
                    // density.
                    Matrix4f nearProj = new Matrix4f().ortho(-16f, 16f, -16f, 16f, 1f, 360f);
                    NEAR_LIGHT.set(nearProj).mul(nearView);
                    // Created once with the same comparison and filtering setup as the wide
                    // target.
                    if (nearTarget == null) {
                        nearTarget = new SimpleFramebuffer(1024, 1024, true, false);
                        int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                        RenderSystem.bindTexture(nearTarget.getDepthAttachment());
                        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL30.GL_TEXTURE_COMPARE_MODE, GL30.GL_COMPARE_REF_TO_TEXTURE);
                        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL30.GL_TEXTURE_COMPARE_FUNC, GL11.GL_LEQUAL);
                        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                        RenderSystem.bindTexture(old);
                    }
                    nearTarget.setClearColor(1f, 1f, 1f, 1f);
                    nearTarget.clear(false);
                    nearTarget.beginWrite(true);
                    caster.getUniformOrDefault("GrassPass").set(lightGrass ? 1 : 0);
                    // Near frustum culling runs over the already-filtered lists; the reference
                    // traversal does not apply to this pass.
                    Frustum nearFrustum = new Frustum(nearView, nearProj);
                    nearFrustum.prepare(anchorX, anchorY, anchorZ);
                    for (TerrainLayer layer : new TerrainLayer[]{TerrainLayer.getSolid(), TerrainLayer.getCutoutMipped(), TerrainLayer.getCutout()}) {
                        caster.getUniformOrDefault("LightMat").set(NEAR_LIGHT);
                        caster.getUniformOrDefault("AlphaCutoff").set(new float[]{layer == TerrainLayer.getCutout() ? .1f : layer == TerrainLayer.getCutoutMipped() ? .5f : 0f});
                        caster.bind();
                        for (var chunk : layer == TerrainLayer.getSolid() ? SOLID : layer == TerrainLayer.getCutoutMipped() ? MIPPED : CUTOUT) {
                            if (!nearFrustum.isVisible(chunk.getBoundingBox())) continue;
                            BlockPos origin = chunk.getRenderOrigin();
                            Uniform offset = caster.chunkOffset;
                            offset.set(
                                    (float) (origin.getX() - anchorX),
                                    (float) (origin.getY() - anchorY),
                                    (float) (origin.getZ() - anchorZ)
                            );
                            offset.upload();
                            VertexBuffer buffer = Chunks.buffer(chunk, layer);
                            buffer.bind();
                            buffer.draw();
                        }
                        caster.unbind();
                        VertexBuffer.unbind();
                    }
                    EntityShadowMeshes.draw(NEAR_LIGHT, anchorX, anchorY, anchorZ);
                    // The near grass pass is limited to the near frustum; the wide pass gives null
                    // because its lists are already wide-frustum filtered.
                    if (lightGrass) drawGrass(NEAR_LIGHT, nearFrustum);
                    nearReady = true;
                }
            } else {
                // No directional light this frame, so the resolve shader must ignore the wide map.
                ready = false;
            }

            // Local light shadows update on every call that gets this far, whether or not
            // directional light is present.
            LocalLightShadows.update(x, y, z);
            // Nothing to composite; the finally block still restores the captured state.
            if (!ready && LocalLightShadows.count == 0 && !WaterConfig.INSTANCE.ambientOcclusion)
                return;
            // Inverse of the camera projection times view, uploaded below as InvViewProjection.
            Matrix4f inv = new Matrix4f(projection).mul(view).invert();
            // The caller's framebuffer and viewport are bound again so the fullscreen quad lands
            // in the caller's target, not a shadow map.
            DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            RenderSystem.viewport(
                    vp[0],
                    vp[1],
                    vp[2],
                    vp[3]
            );
            // ShadowDepth always gets a real depth texture: the wide map if ready, otherwise the
            // local-light texture when any local light exists, otherwise the 1×1 fallback.
            int fallback = ready ? target.getDepthAttachment() : LocalLightShadows.count > 0 ? LocalLightShadows.texture() : fallbackDepth();
            LocalReceiverMask.bindResolve(resolve, color);
            // When a map is missing, the scene colour texture stands in so the sampler is never
            // unbound.
            resolve.addSampler("OpaqueDepth", ready ? target.getColorAttachment() : color);
            resolve.addSampler("NearOpaqueDepth", nearReady ? nearTarget.getColorAttachment() : color);
            resolve.getUniformOrDefault("GrassOpacity").set(new float[]{lightGrass ? .7f : 1f});
            resolve.addSampler("NearShadowDepth", nearReady ? nearTarget.getDepthAttachment() : fallback);
            resolve.getUniformOrDefault("NearLightMat").set(NEAR_LIGHT);
            resolve.getUniformOrDefault("NearReady").set(nearReady ? 1 : 0);
            resolve.getUniformOrDefault("LocalColorStrength").set(new float[]{WaterConfig.INSTANCE.coloredLights ? WaterConfig.INSTANCE.coloredLightStrength : 0f});
            resolve.getUniformOrDefault("AOStrength").set(new float[]{WaterConfig.INSTANCE.ambientOcclusion && mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.NONE ? WaterConfig.INSTANCE.aoStrength : 0f});
            resolve.getUniformOrDefault("AORadius").set(new float[]{WaterConfig.INSTANCE.aoRadius});
            // Half of projection m11; m11 is the cotangent of half the vertical field of view,
            // e.g. 70° gives about 1.428, so 0.714.
            resolve.getUniformOrDefault("AOScale").set(new float[]{projection.m11() * .5f});
            resolve.addSampler("NoiseTex", noise);
            // Java's % keeps the sign, so an anchor of -130 gives -2, not 126.
            resolve.getUniformOrDefault("NoiseOrigin").set((float) (anchorX % 128), (float) (anchorY % 128), (float) (anchorZ % 128));
            resolve.addSampler("SceneColor", color);
            resolve.addSampler("SceneDepth", depth);
            resolve.addSampler("ShadowDepth", fallback);
            // Moon phase weighting is 0.5 + 0.5·cos(phase·π/4): phase 0 gives 1, phase 2 gives
            // 0.5, phase 4 gives 0; it needs the wide map ready, the moon lighting, and no fluid
            // around the camera.
            float moonVolume = WaterConfig.INSTANCE.moonVolumetrics && moonNow && ready && mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.NONE
                    ? .65f * LumaNight.weight() * (float) (.5 + .5 * Math.cos(Environment.moonPhase(mc.level) * Math.PI / 4)) * presence * clear
                    : 0f;
            resolve.getUniformOrDefault("MoonVolumeStrength").set(new float[]{moonVolume});
            resolve.getUniformOrDefault("MoonNoiseHeight").set(new float[]{(float) anchorY});
            resolve.getUniformOrDefault("InvViewProjection").set(inv);
            resolve.getUniformOrDefault("LightMat").set(LIGHT);
            // Camera minus anchor; zero when the directional pass ran this call, since the anchor
            // was just set to the camera.
            resolve.getUniformOrDefault("AnchorOffset").set(
                    (float) (x - anchorX),
                    (float) (y - anchorY),
                    (float) (z - anchorZ)
            );
            resolve.getUniformOrDefault("TargetSize").set(
                    w,
                    h
            );
            resolve.getUniformOrDefault("Daylight").set(new float[]{daylight});
            resolve.getUniformOrDefault("ShadowPower").set(new float[]{power});
            resolve.getUniformOrDefault("DirectionalReady").set(ready ? 1 : 0);
            resolve.getUniformOrDefault("LocalPower").set(new float[]{WaterConfig.INSTANCE.shadowStrength});
            // Local light uniforms and textures are bound last, with the same fallback for empty
            // shadow slots.
            LocalLightShadows.bind(resolve, x, y, z, fallback);
            // The composite overwrites every pixel: no depth test or writes, no blending, no
            // culling.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> resolve);
            // Four corners at ±1 in clip space, drawn as a quad, cover the whole viewport.
            BufferBuilder builder = Tesselator.getInstance()
                    .begin(
                            PrimitiveTopology.QUADS,
                            DefaultVertexFormat.POSITION
                    );
            builder.addVertex(
                    -1f,
                    -1f,
                    0f
            );
            builder.addVertex(
                    1f,
                    -1f,
                    0f
            );
            builder.addVertex(
                    1f,
                    1f,
                    0f
            );
            builder.addVertex(
                    -1f,
                    1f,
                    0f
            );
            BufferRenderer.drawWithGlobalProgram(builder.buildOrThrow());
        } catch (Exception e) {
            // Any exception disables further shadow work until reload clears the latch.
            failed = true;
            BrimeVo.LOG.error(
                    "Shadow rendering disabled",
                    e
            );
        } finally {
            // Runs on success, exception and early return alike, putting back every state captured
            // before the try block.
            DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            RenderSystem.viewport(vp[0], vp[1], vp[2], vp[3]);
            RenderSystem.depthMask(depthMaskState);
            if (depthTestState) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            RenderSystem.setShader(() -> previous);
            RenderSystem.activeTexture(active);
            if (scissorState) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            else GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
    }

    /**
     * Draws the wind-tagged sections of the two cutout layers again with GrassPass 2, writing only
     * the colour attachment's alpha channel. It reads the current section lists, so it must follow
     * the wide pass in the same call. A null frustum skips the extra visibility test.
     */
    private static void drawGrass(Matrix4f matrix, Frustum frustum) {
        RenderSystem.colorMask(false, false, false, true);
        try {
            caster.getUniformOrDefault("GrassPass").set(2);
            caster.getUniformOrDefault("LightMat").set(matrix);
            for (TerrainLayer layer : new TerrainLayer[]{TerrainLayer.getCutoutMipped(), TerrainLayer.getCutout()}) {
                // Same cutoffs as the terrain pass: 0.1 for cutout, 0.5 for cutout-mipped.
                caster.getUniformOrDefault("AlphaCutoff").set(new float[]{layer == TerrainLayer.getCutout() ? .1f : .5f});
                caster.bind();
                for (var chunk : layer == TerrainLayer.getCutoutMipped() ? MIPPED : CUTOUT) {
                    BlockPos origin = chunk.getRenderOrigin();
                    // Only sections whose origin TerrainTags reports as having wind are drawn.
                    if (!TerrainTags.hasWind(origin) || frustum != null && !frustum.isVisible(chunk.getBoundingBox())) continue;
                    Uniform offset = caster.chunkOffset;
                    offset.set((float) (origin.getX() - anchorX), (float) (origin.getY() - anchorY), (float) (origin.getZ() - anchorZ));
                    offset.upload();
                    VertexBuffer buffer = Chunks.buffer(chunk, layer);
                    buffer.bind();
                    buffer.draw();
                }
                caster.unbind();
                VertexBuffer.unbind();
            }
        } finally {
            // The full colour mask and GrassPass 0 are restored even on exception, so later caster
            // draws are not left in grass mode.
            RenderSystem.colorMask(true, true, true, true);
            caster.getUniformOrDefault("GrassPass").set(0);
        }
    }
}
