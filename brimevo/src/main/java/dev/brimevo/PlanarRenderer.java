/*
 * Renders mirror images of the world into offscreen framebuffers, one for each water height below
 * the camera, for other code to sample. render runs at most once per frame number. It asks the
 * tracker for candidate heights and fills one slot of targets and planes per height through
 * renderPlane. renderPlane mirrors the view about the plane, draws the sky and then solid and
 * cutout terrain sections, and restores the captured GL and shader state afterwards. reload must
 * run before render produces anything, because render returns early while terrain is null; close
 * releases the framebuffers and the shader.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.brimevo.compat.Chunks;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.FogShape;
import dev.brimevo.compat.Framebuffer;
import dev.brimevo.compat.GlScope;
import dev.brimevo.compat.GlUniform;
import dev.brimevo.compat.NativePasses;
import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.SimpleFramebuffer;
import dev.brimevo.compat.SkyPass;
import dev.brimevo.compat.TerrainLayer;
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
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Reflects loaded voxels in the detected water plane without nesting geometry or water shaders. */
public final class PlanarRenderer {
    /**
     * Built by reload; renderPlane uploads the CameraY and WaterPlane uniforms to it.
     */
    private static ShaderProgram terrain;
    private static SimpleFramebuffer target;
    /**
     * drawing is true only while the terrain layers are drawn into a reflection target, so other
     * code can tell reflection draws apart through drawing(); ready is true when at least one
     * plane succeeded in the current frame.
     */
    private static boolean drawing, ready, failed;
    /**
     * Height of the plane being rendered, or of slot 0 after a successful frame; NaN before any
     * plane is rendered and after close.
     */
    private static double plane = Double.NaN;
    /**
     * Counts failed planes so the error is logged only when the counter reads 0, 120, 240 and so
     * on; reset only by reload.
     */
    private static int frames;
    private static final ReflectionPlaneTracker tracker = new ReflectionPlaneTracker();
    /**
     * Framebuffers reused across frames, with slot i paired with planes[i]; only the first count
     * slots hold this frame's results.
     */
    private static final SimpleFramebuffer[] targets = new SimpleFramebuffer[4];
    private static final float[] planes = new float[4];
    private static int count;

    public static int count() {
        return count;
    }

    /**
     * Reads the stored height without checking count, so callers keep slot below count().
     */
    public static float height(int slot) {
        return planes[slot];
    }

    /**
     * Returns 0, which GL treats as no texture, for slots not filled this frame or never
     * allocated.
     */
    public static int texture(int slot) {
        return slot < count && targets[slot] != null ? targets[slot].getColorAttachment() : 0;
    }

    public static int depthTexture(int slot) {
        return slot < count && targets[slot] != null ? targets[slot].getDepthAttachment() : 0;
    }

    public static boolean drawing() {
        return drawing;
    }

    public static boolean ready() {
        return ready;
    }

    public static ShaderProgram terrain() {
        return terrain;
    }

    /**
     * After a successful render this is slot 0's color texture, because render points target back
     * at targets[0].
     */
    public static int texture() {
        return target == null ? 0 : target.getColorAttachment();
    }

    public static float plane() {
        return (float) plane;
    }

    /**
     * Closes first so old framebuffers and the old shader are released before compiling; if the
     * constructor throws, terrain stays null and render keeps returning early.
     */
    public static void reload(ResourceProvider resources) throws IOException {
        close();
        terrain = new ShaderProgram(resources, "nahr_planar_terrain", DefaultVertexFormat.BLOCK);
        failed = false;
        frames = 0;
    }

    /**
     * Last NativePasses.frameNumber that render handled; -1 lets the first frame through.
     */
    private static long preparedFrame = -1;

    public static void render(Matrix4f view, Matrix4f projection, double x, double y, double z) {
        if (preparedFrame == NativePasses.frameNumber) return;
        preparedFrame = NativePasses.frameNumber;
        // Cleared before the checks below, so a frame that returns early reports no reflections.
        ready = false;
        count = 0;
        Minecraft mc = Minecraft.getInstance();
        // Skips when the sky accessor returns null, the shader is missing, reflections are off or
        // have no steps, there is no level, or the camera is inside water.
        if (((WorldRendererAccess) mc.levelRenderer).blazma$sky() == null || terrain == null
                || !WaterConfig.INSTANCE.planarReflections || WaterConfig.INSTANCE.reflectionSteps <= 0
                || mc.level == null || mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER) return;
        for (double h : tracker.update(view, projection, x, y, z)) {
            // Only heights below the eye are mirrored, and at most four per frame. Example: with
            // the camera at y=64, h=63 is used and h=64 is skipped.
            if (h >= y - 1.0e-4 || count == planes.length) continue;
            plane = h;
            // renderPlane works on the target field and may allocate or resize it, so the result
            // is stored back even on failure and reused next frame; count advances only on
            // success, so the next height overwrites a failed slot.
            target = targets[count];
            boolean ok = renderPlane(view, projection, x, y, z);
            targets[count] = target;
            if (ok) planes[count++] = (float) h;
        }
        ready = count > 0;
        if (ready) { target = targets[0]; plane = planes[0]; }
    }

    /**
     * Captures framebuffer bindings, viewport, front face, clip plane, depth, blend, cull, fog,
     * color and shader before changing anything; the finally block restores them whether or not
     * drawing threw. Returns true only when every pass ran.
     */
    private static boolean renderPlane(Matrix4f view, Matrix4f projection, double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        boolean completed = false;
        int oldDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4]; GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        int oldFront = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        boolean oldClip = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
        boolean oldDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), oldBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean oldDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK), oldCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        float[] oldFog = RenderSystem.getShaderFogColor().clone(), oldColor = RenderSystem.getShaderColor().clone();
        FogShape oldFogShape = RenderSystem.getShaderFogShape(); float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        ShaderProgram previous = RenderSystem.getShader();
        try (GlScope ownedState = new GlScope()) {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);

            // Size is the main target times planarScale, at least 1 pixel. Example: 1920x1080 at
            // 0.5 gives 960x540.
            int width = Math.max(1, (int) (Framebuffer.wrap(mc.gameRenderer.mainRenderTarget()).textureWidth * WaterConfig.INSTANCE.planarScale));
            int height = Math.max(1, (int) (Framebuffer.wrap(mc.gameRenderer.mainRenderTarget()).textureHeight * WaterConfig.INSTANCE.planarScale));
            // Allocates on first use and resizes only when the dimensions change.
            if (target == null) target = new SimpleFramebuffer(width, height, true, false);
            else if (target.textureWidth != width || target.textureHeight != height) target.resize(width, height, false);
            target.setTexFilter(GL11.GL_LINEAR);
            // Cleared to the current opaque fog color, so pixels nothing draws on read as fog.
            target.setClearColor(oldFog[0], oldFog[1], oldFog[2], 1);
            target.clear(false);
            target.beginWrite(true);

            // Flips camera-relative height d to 2(plane-y)-d. Example: camera y=70, plane 62: the
            // translation is -16, so a point at d=5 (world 75, 13 above the plane) lands at d=-21
            // (world 49, 13 below).
            Matrix4f reflection = new Matrix4f().translation(0, (float) (2 * (plane - y)), 0).scale(1, -1, 1);
            PoseStack mirrored = new PoseStack(); mirrored.last().pose().set(view).mul(reflection);
            // Clip distance is off for the sky passes so the plane does not cut the sky.
            GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            // Reflecting the camera reverses rasterized winding for geometry whose authored
            // polygon orientation is unchanged; terrain and sky encode intentional culling.
            GL11.glFrontFace(oldFront == GL11.GL_CCW ? GL11.GL_CW : GL11.GL_CCW);
            // Zeroing the translation leaves only rotation, so the sky stays centred on the
            // camera.
            PoseStack skyView = new PoseStack(); skyView.last().pose().set(mirrored.last().pose()).m30(0).m31(0).m32(0);
            RenderSystem.disableBlend(); RenderSystem.enableDepthTest();
            SkyPass.render(skyView.last().pose(), projection, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false), target.nativeTarget);
            // Passes the mirrored eye height 2*plane-y; with camera 70 and plane 62 that is 54.
            AetherReflectionBridge.render(skyView.last().pose(), projection, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false), x, 2 * plane - y, z);
            HorizonAtmosphere.apply(skyView.last().pose(), projection, false);
            // Puts back the fog and shader color that the sky passes may have changed, so the
            // terrain is fogged like the main scene.
            RenderSystem.setShaderFogColor(oldFog[0], oldFog[1], oldFog[2], oldFog[3]);
            RenderSystem.setShaderFogShape(oldFogShape);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderColor(oldColor[0], oldColor[1], oldColor[2], oldColor[3]);
            terrain.getUniformOrDefault("CameraY").set(new float[]{(float) y});
            terrain.getUniformOrDefault("WaterPlane").set(new float[]{(float) plane});
            // Binds the reflection target again for terrain, whatever framebuffer the sky passes
            // left bound, and reapplies the state below after those passes.
            target.beginWrite(true);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            GL11.glFrontFace(oldFront == GL11.GL_CCW ? GL11.GL_CW : GL11.GL_CCW);
            DepthState.function(GL11.GL_LEQUAL);
            GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);

            drawing = true;
            // Culls with a frustum built from the mirrored view and keeps only sections whose top
            // reaches the plane. Example with plane 62: origin y=48 (top 64) is kept, origin y=32
            // (top 48) is dropped.
            ViewArea viewArea = ((WorldRendererAccess) mc.levelRenderer).nahr$chunks();
            Frustum frustum = new Frustum(mirrored.last().pose(), projection);
            frustum.prepare(x, y, z);
            ArrayList<SectionRenderDispatcher.RenderSection> visible = new ArrayList<>();
            if (viewArea != null) for (SectionRenderDispatcher.RenderSection chunk : viewArea.sections) {
                var origin = chunk.getRenderOrigin();
                if (origin.getY() + 16 >= plane && frustum.isVisible(new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 16, origin.getY() + 16, origin.getZ() + 16))) visible.add(chunk);
            }
            // Solid draws first, then the two cutout layers, all with LEQUAL depth testing into
            // the same depth buffer.
            drawLayer(TerrainLayer.getSolid(), mirrored, x, y, z, projection, visible);
            drawLayer(TerrainLayer.getCutoutMipped(), mirrored, x, y, z, projection, visible);
            drawLayer(TerrainLayer.getCutout(), mirrored, x, y, z, projection, visible);
            drawing = false;
            GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            Fireflies.render(mirrored.last().pose(), projection, x, y, z, plane);
            completed = true;
        } catch (Exception e) {
            // Logs on the first failure and every 120th after it; the shader and framebuffers are
            // kept, so the next frame tries again.
            if (frames++ % 120 == 0) BrimeVo.LOG.error("Planar reflection frame failed; retaining renderer for retry", e);
        } finally {
            drawing = false;
            GL11.glFrontFace(oldFront);
            if (oldClip) GL11.glEnable(GL30.GL_CLIP_DISTANCE0); else GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldDraw);
            DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.depthMask(oldDepthMask);
            if (oldDepth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (oldBlend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (oldCull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.setShaderFogColor(oldFog[0], oldFog[1], oldFog[2], oldFog[3]);
            RenderSystem.setShaderFogShape(oldFogShape); RenderSystem.setShaderFogStart(fogStart); RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderColor(oldColor[0], oldColor[1], oldColor[2], oldColor[3]);
            // Restores the shader captured before the passes, passed as a supplier.
            RenderSystem.setShader(() -> previous);
        }
        return completed;
    }

    /**
     * startDrawing selects the layer's shader. The method copies the current RenderSystem state
     * into its uniforms, binds it, and draws each visible section's buffer for this layer with an
     * offset relative to the camera. It then zeroes the offset and unbinds the shader and the
     * buffer.
     */
    private static void drawLayer(TerrainLayer renderLayer, PoseStack matrices, double cameraX, double cameraY, double cameraZ, Matrix4f projection, List<SectionRenderDispatcher.RenderSection> visible) {
        renderLayer.startDrawing();
        {
            ShaderProgram shaderProgram = RenderSystem.getShader();
            Minecraft mc = Minecraft.getInstance();
            shaderProgram.addSampler("Sampler0", mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS));
            shaderProgram.addSampler("Sampler2", mc.gameRenderer.lightmap().texture());
            if (shaderProgram.modelViewMat != null) shaderProgram.modelViewMat.set(matrices.last().pose());
            if (shaderProgram.projectionMat != null) shaderProgram.projectionMat.set(projection);
            if (shaderProgram.colorModulator != null) shaderProgram.colorModulator.set(RenderSystem.getShaderColor());
            if (shaderProgram.glintAlpha != null) shaderProgram.glintAlpha.set(new float[]{RenderSystem.getShaderGlintAlpha()});
            if (shaderProgram.fogStart != null) shaderProgram.fogStart.set(new float[]{RenderSystem.getShaderFogStart()});
            if (shaderProgram.fogEnd != null) shaderProgram.fogEnd.set(new float[]{RenderSystem.getShaderFogEnd()});
            if (shaderProgram.fogColor != null) shaderProgram.fogColor.set(RenderSystem.getShaderFogColor());
            if (shaderProgram.fogShape != null) shaderProgram.fogShape.set(RenderSystem.getShaderFogShape().getId());
            if (shaderProgram.textureMat != null) shaderProgram.textureMat.set(RenderSystem.getTextureMatrix());
            if (shaderProgram.gameTime != null) shaderProgram.gameTime.set(new float[]{RenderSystem.getShaderGameTime()});
            RenderSystem.setupShaderLights(shaderProgram);
            shaderProgram.bind();
            GlUniform chunkOffset = shaderProgram.chunkOffset;
            for (SectionRenderDispatcher.RenderSection section : visible) {
                // Sections with no geometry in this layer are skipped without binding a buffer.
                if (Chunks.data(section).isEmpty(renderLayer)) continue;
                VertexBuffer vertexBuffer = Chunks.buffer(section, renderLayer);
                BlockPos blockPos = section.getRenderOrigin();
                if (chunkOffset != null) {
                    // The offset moves section-local vertices into camera-relative space. Example:
                    // origin x=160 and camera x=165.5 give -5.5.
                    chunkOffset.set((float) (blockPos.getX() - cameraX), (float) (blockPos.getY() - cameraY), (float) (blockPos.getZ() - cameraZ));
                    chunkOffset.upload();
                }
                vertexBuffer.bind();
                vertexBuffer.draw();
            }
            // Leaves the offset at zero so later users of this shader do not inherit the last
            // section's offset.
            if (chunkOffset != null) chunkOffset.set(0.0F, 0.0F, 0.0F);
            shaderProgram.unbind();
            VertexBuffer.unbind();
        }
        renderLayer.endDrawing();
    }

    /**
     * Also resets the tracker and sets plane back to NaN; the null checks let it run before
     * anything was allocated.
     */
    public static void close() {
        ready = false; drawing = false; count = 0; tracker.reset();
        for (int i = 0; i < targets.length; i++) { if (targets[i] != null) targets[i].delete(); targets[i] = null; }
        target = null;
        if (terrain != null) { terrain.close(); terrain = null; }
        plane = Double.NaN;
    }
}
