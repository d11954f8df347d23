// Stand-in for Minecraft's LevelRenderer (host class): draws one frame of the level in the game's order.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * render() reads the level, camera, partial tick and options from Minecraft.getInstance() and
 * runs: fog (FogRenderer.setupFog, when a fog renderer is set; otherwise the fog passed in),
 * lighting, sky, opaque terrain, entities (from the hooks), translucent terrain or, with improved
 * transparency and OIT targets set, executeOit; then particles (hooks) and clouds. Terrain draws
 * the sections in visibleSections(), which the host fills (e.g. with collectVisibleSections).
 */
public class LevelRenderer {
    public static final int OIT_COEFFICIENT_COUNT = 8;
    /** Four coefficients per RGBA target. */
    public static final int OIT_TRANSMITTANCE_TARGET_COUNT = OIT_COEFFICIENT_COUNT / 4;

    private static final Vector3fc LIGHT0 = new Vector3f(0.3f, 1.0f, -0.6f).normalize();
    private static final Vector3fc LIGHT1 = new Vector3f(-0.3f, 1.0f, 0.6f).normalize();

    private ViewArea viewArea;
    private final SkyRenderer skyRenderer;
    private final SectionRenderDispatcher sectionRenderDispatcher;
    private final List<SectionRenderDispatcher.RenderSection> visibleSections = new ArrayList<>();
    private FogRenderer fogRenderer;
    private CloudRenderer cloudRenderer;
    private Lighting lighting;
    private ChunkSectionsToRender sectionsToRender;
    private OitRenderPassProvider.Parameters oitParameters;
    private Hooks hooks = new Hooks() {};

    public LevelRenderer(SkyRenderer skyRenderer, SectionRenderDispatcher sectionRenderDispatcher) {
        this.skyRenderer = skyRenderer;
        this.sectionRenderDispatcher = sectionRenderDispatcher;
    }

    public ViewArea viewArea() { return viewArea; }

    public void setViewArea(ViewArea viewArea) { this.viewArea = viewArea; }

    public SectionRenderDispatcher sectionRenderDispatcher() { return sectionRenderDispatcher; }

    /** The sections to draw this frame, nearest first (live list: the host may fill it directly). */
    public List<SectionRenderDispatcher.RenderSection> visibleSections() { return visibleSections; }

    public void setFogRenderer(FogRenderer fogRenderer) { this.fogRenderer = fogRenderer; }

    public void setCloudRenderer(CloudRenderer cloudRenderer) { this.cloudRenderer = cloudRenderer; }

    public void setLighting(Lighting lighting) { this.lighting = lighting; }

    /** The terrain textures of the coming frames; no terrain draw calls are made while null. */
    public void setSectionsToRender(ChunkSectionsToRender sectionsToRender) { this.sectionsToRender = sectionsToRender; }

    /** The OIT targets; improved transparency is only used while they are set. */
    public void setOitParameters(OitRenderPassProvider.Parameters oitParameters) { this.oitParameters = oitParameters; }

    public void setHooks(Hooks hooks) { this.hooks = hooks == null ? new Hooks() {} : hooks; }

    /**
     * Fills visibleSections() with the view area's sections that have geometry and pass the
     * frustum (camera-relative, prepared here at the camera position; null for no culling), nearest first.
     */
    public void collectVisibleSections(Frustum frustum, double camX, double camY, double camZ) {
        visibleSections.clear();
        if (viewArea == null) return;
        if (frustum != null) frustum.prepare(camX, camY, camZ);
        for (SectionRenderDispatcher.RenderSection section : viewArea.sections)
            if (section.getSectionMesh().hasRenderableLayers() && (frustum == null || frustum.isVisible(section.getBoundingBox())))
                visibleSections.add(section);
        visibleSections.sort(Comparator.comparingDouble(s -> {
            double dx = s.getRenderOrigin().getX() + 8 - camX;
            double dy = s.getRenderOrigin().getY() + 8 - camY;
            double dz = s.getRenderOrigin().getZ() + 8 - camZ;
            return dx * dx + dy * dy + dz * dz;
        }));
    }

    /**
     * renderBlockOutline and advanceTicks are ignored in this stub, while Minecraft's
     * LevelRenderer draws the targeted block's outline when renderBlockOutline is set.
     */
    public void render(GraphicsResourceAllocator allocator, boolean renderBlockOutline, CameraRenderState camera,
                       GpuBufferSlice fog, Vector4f fogColor, boolean renderSky, boolean advanceTicks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.gameRenderer == null) return;
        ClientLevel level = mc.level;
        Camera mainCamera = mc.gameRenderer.mainCamera();
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        if (fogRenderer != null) {
            fog = fogRenderer.setupFog(mainCamera, mc.options.renderDistance().get(), partialTick, level, 0f);
            if (fogColor != null) fogColor.set(fogRenderer.color());
        }
        RenderSystem.setShaderFog(fog);
        if (lighting != null) lighting.updateBuffer(Lighting.Entry.LEVEL, LIGHT0, LIGHT1);

        if (renderSky && skyRenderer != null) {
            SkyRenderState sky = new SkyRenderState();
            skyRenderer.extractRenderState(level, partialTick, mainCamera, sky);
            skyRenderer.render(fog, sky);
        }

        RenderPass pass = new FramePass();
        ChunkSectionsToRender terrain = sectionsToRender;
        boolean oit = oitParameters != null && mc.gameRenderer.useImprovedTransparency();
        if (terrain != null) terrain.renderGroup(ChunkSectionLayerGroup.OPAQUE, pass, terrain.sampler(), terrain.atlas(), false);

        FeatureRenderDispatcher.PreparedFrame features = hooks.entities(this, camera, partialTick);
        if (features != null) features.execute(pass, oit);

        if (oit) {
            executeOit(terrain, features);
            hooks.compositeOit(oitParameters);
        } else if (terrain != null) {
            terrain.renderGroup(ChunkSectionLayerGroup.TRANSLUCENT, pass, terrain.sampler(), terrain.atlas(), false);
        }

        hooks.particles(this, camera, partialTick);

        CloudStatus clouds = mc.options.cloudStatus().get();
        if (!oit && cloudRenderer != null && clouds != CloudStatus.OFF) cloudRenderer.render(clouds, pass);
        if (features != null) features.close();
    }

    /** The improved-transparency path: per OIT stage, open its pass, then translucent terrain, translucent entities and clouds. */
    private void executeOit(ChunkSectionsToRender terrain, FeatureRenderDispatcher.PreparedFrame features) {
        OitRenderPassProvider.Parameters parameters = oitParameters;
        if (parameters == null) return;
        Minecraft mc = Minecraft.getInstance();
        CloudStatus clouds = mc.options.cloudStatus().get();
        for (OitStage stage : OitStage.values()) {
            RenderPass pass = OitRenderPassProvider.createRenderPass(stage, () -> "OIT " + stage, parameters);
            if (terrain != null) terrain.renderOit(terrain.sampler(), stage, parameters, terrain.atlas(), terrain.lightmap());
            if (features != null) features.executeOit(stage, pass);
            if (cloudRenderer != null && clouds != CloudStatus.OFF) cloudRenderer.renderOit(clouds, stage, parameters.depth(), parameters);
        }
    }

    private static final class FramePass implements RenderPass {}

    /** What the host supplies to a frame; every method has a do-nothing default. */
    public interface Hooks {
        /** Extracts, submits and prepares the frame's entities and block entities; null for none. */
        default FeatureRenderDispatcher.PreparedFrame entities(LevelRenderer renderer, CameraRenderState camera, float partialTick) {
            return null;
        }

        /** Draws particles. */
        default void particles(LevelRenderer renderer, CameraRenderState camera, float partialTick) {}

        /** Blends the accumulated OIT colour into the main render target after the three stages. */
        default void compositeOit(OitRenderPassProvider.Parameters parameters) {}
    }
}
