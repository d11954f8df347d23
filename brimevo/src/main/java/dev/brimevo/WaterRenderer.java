/*
 * Captures the main framebuffer's colour and depth into private textures each frame. It feeds
 * them, with camera, time, sky and configuration uniforms, to a water shader drawn with block
 * geometry and to a full-screen underwater shader. reload tears down and rebuilds both shaders,
 * the noise texture and the optional effect passes, and close releases them. Per frame the order
 * is: startWorld clears frame state, then begin captures the scene and arms drawing.
 * startReflection and finishReflection may bracket a reflection pass, end disarms drawing, and
 * finishWorld draws end effects and the underwater post pass from the matrices and textures begin
 * cached. All state is static, and a failure at any stage sets a flag that keeps water off until
 * the next reload.
 */
package dev.brimevo;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import dev.brimevo.compat.BufferRenderer;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.DepthTransport;
import dev.brimevo.compat.Environment;
import dev.brimevo.compat.Framebuffer;
import dev.brimevo.compat.LegacyResources;
import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.Tesselator;
import dev.brimevo.compat.Textures;
import dev.brimevo.compat.Uniform;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public final class WaterRenderer {
    /**
     * shader draws water geometry in block vertex format, while underwaterShader draws a
     * position-only full-screen quad. Each is null while not loaded.
     */
    private static ShaderProgram shader, underwaterShader;
    // View and projection used for the cached world frame.
    private static final org.joml.Matrix4f lastView = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f lastProjection = new org.joml.Matrix4f();
    /**
     * Cleared by startWorld and set only by a begin that got past its early returns, so
     * finishWorld never uses depth, color or the cached matrices from an earlier frame.
     */
    private static boolean frameReady;
    /**
     * color and depth are texture names sized width by height, and 0 while unallocated. noise is
     * the texture made from noise.png.
     */
    private static int color, depth, noise, width, height;
    /**
     * drawing is true only from the end of a successful begin until end or the next begin. failed
     * stays set until reload clears it.
     */
    private static boolean drawing, failed;
    /**
     * True only between startReflection returning true and finishReflection.
     */
    private static boolean reflectionPass;
    public static boolean isReflectionPass() { return reflectionPass; }
    /**
     * Base instant for animationTime, taken when the class initialises.
     */
    private static final long START = System.nanoTime();

    public static ShaderProgram program() { return shader; }
    public static int noiseTexture() { return noise; }
    /**
     * All four must hold, so a failure, a missing shader or disabling water in the config all stop
     * the water path at once.
     */
    public static boolean active() { return drawing && shader != null && !failed && WaterConfig.INSTANCE.enabled; }

    /**
     * Must run on the render thread. It first releases every shader, texture and effect state so
     * each reload starts empty, and failed is cleared so a later success re-enables water.
     */
    public static void reload(ResourceProvider vanillaResources) {
        RenderSystem.assertOnRenderThread();
        EndEnvironment.reset();
        NetherEnvironment.reset();
        PortalOptics.reload();
        CinematicMaterials.reset();
        if (shader != null) { shader.close(); shader = null; }
        if (underwaterShader != null) { underwaterShader.close(); underwaterShader = null; }
        if (noise != 0) { RenderSystem.deleteTexture(noise); noise = 0; }
        failed = false;
        DepthHierarchy.close();
        WaterRipples.reset();
        RainRipples.reset();
        ReflectionTarget.close();
        try {
            ResourceProvider resources = LegacyResources.wrap(vanillaResources);
            // Each optional pass loads independently; a failure is logged and
            // the remaining passes and the water material still load.
            try { CleanImage.reload(resources); } catch (Exception e) { BrimeVo.LOG.error("Edge cleanup shader unavailable", e); }
            try { EndDragonFire.reload(resources); } catch (Exception e) { BrimeVo.LOG.error("Dragon fire unavailable", e); }
            try { EndSky.reload(resources); } catch (Exception e) { BrimeVo.LOG.error("End sky unavailable", e); }
            try { LumaNight.reload(resources); } catch (Exception e) { BrimeVo.LOG.error("LumaSky night transfer unavailable", e); }
            try { HorizonAtmosphere.reload(resources); } catch (Exception e) { BrimeVo.LOG.error("Horizon atmosphere unavailable; normal fog retained", e); }
            try { RainPuddles.reload(resources); } catch (Exception e) { BrimeVo.LOG.error("Rain puddles unavailable", e); }
            try { EndPortalRim.reload(resources); } catch (Exception e) { BrimeVo.LOG.error("End portal rim unavailable", e); }
            try { Fireflies.reload(resources); } catch (Exception e) { BrimeVo.LOG.error("Night grass fireflies unavailable", e); }
            // Unlike the passes above, a failure here falls through to the outer catch and
            // disables water entirely.
            WaterNormalField.reload(resources);
            // Sunlight shadows load on their own path so a failure there does
            // not disable the water shaders.
            try { SunShadows.reload(resources); }
            catch (Exception e) { BrimeVo.LOG.error("Cannot load sunlight shadows", e); }
            // A failed compile of either program throws to the outer catch, which marks water
            // failed.
            shader = new ShaderProgram(resources, "nahr_water", DefaultVertexFormat.BLOCK);
            underwaterShader = new ShaderProgram(resources, "nahr_underwater", DefaultVertexFormat.POSITION);
            try { PhotonWaterRenderer.reload(resources); } catch (Exception e) { BrimeVo.LOG.error("Cannot load photon water", e); }
            try { PlanarRenderer.reload(resources); } catch (Exception e) { BrimeVo.LOG.error("Cannot load planar shader; AMD remains available", e); }
            // A missing noise.png throws from orElseThrow, so water is disabled rather than drawn
            // without noise.
            Resource resource = resources.getResource(Identifier.fromNamespaceAndPath("brimevo", "textures/noise.png")).orElseThrow();
            try (InputStream stream = resource.open(); NativeImage image = NativeImage.read(stream)) {
                noise = GL11.glGenTextures();
                // The caller's 2D binding is saved and rebound at the end of the block, so loading
                // the noise texture leaves the binding as it was.
                int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                RenderSystem.bindTexture(noise);
                // Storage is allocated at the image's size with no data, and Textures.upload fills
                // it. The filters are set again after the upload, so the texture ends up linear
                // whatever the upload set.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, image.getWidth(), image.getHeight(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                // Repeat wrapping lets the shader tile the noise across any coordinate range.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                Textures.upload(image);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                RenderSystem.bindTexture(old);
            }
            BrimeVo.LOG.info("Custom water GLSL compiled and noise.png loaded");
        } catch (Exception e) {
            // Water is an optional finishing pass. A compiler/resource
            // failure leaves vanilla rendering in place.
            failed = true;
            // Closing the water shader leaves active() and begin seeing null, so vanilla drawing
            // continues.
            if (shader != null) {
                shader.close();
                shader = null;
            }
            BrimeVo.LOG.error("Water shader disabled; vanilla rendering retained", e);
        }
    }

    /**
     * Creates a texture with storage only and leaves it bound on the active unit, so the caller
     * restores the binding. Clamp-to-edge keeps samples at screen borders from wrapping to the
     * opposite side.
     */
    private static int texture(int internal, int format, int type, int w, int h, int filter) {
        int id = GL11.glGenTextures();
        RenderSystem.bindTexture(id);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, w, h, 0, format, type, (java.nio.ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return id;
    }

    /**
     * drawing is cleared first, so every early return or exception leaves the water pass inactive
     * for this frame.
     */
    public static void begin(org.joml.Matrix4f modelView, org.joml.Matrix4f projection, double x, double y, double z) {
        drawing = false;
        Minecraft mc = Minecraft.getInstance();
        if (shader == null || failed || !WaterConfig.INSTANCE.enabled || mc.level == null) return;
        RenderSystem.assertOnRenderThread();
        Framebuffer fb = Framebuffer.wrap(mc.gameRenderer.mainRenderTarget());
        int w = fb.textureWidth, h = fb.textureHeight;
        // A zero-sized target cannot be copied, so the frame is skipped with drawing false.
        if (w < 1 || h < 1) return;
        WaterRipples.update(x, y, z);
        RainRipples.update(x, y, z);
        LocalReceiverMask.end();
        PlanarRenderer.render(modelView, projection, x, y, z);
        uniform("PlanarReady").set(PlanarRenderer.ready() ? 1 : 0);
        uniform("PlanarPlane").set(new float[]{PlanarRenderer.ready() ? PlanarRenderer.plane() : 0f});
        uniform("PlanarCount").set(PlanarRenderer.count());
        // Four planar height slots are filled. Slot 0's map is PlanarMap, set after the loop, and
        // slots 1 to 3 use PlanarMap1 to PlanarMap3. With count 2, heights 0 and 1 are real,
        // PlanarMap1 is texture(1), and slots 2 and 3 get height 0 and texture 0.
        for (int i = 0; i < 4; i++) {
            uniform("PlanarHeight" + i).set(new float[]{i < PlanarRenderer.count() ? PlanarRenderer.height(i) : 0f});
            if (i > 0) shader.addSampler("PlanarMap" + i, i < PlanarRenderer.count() ? PlanarRenderer.texture(i) : 0);
        }
        shader.addSampler("PlanarMap", PlanarRenderer.ready() ? PlanarRenderer.texture() : 0);
        // Texture unit 0 is borrowed for capture; save the active unit, its
        // binding and the read framebuffer so they can be restored afterwards.
        int oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int oldTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        try {
            // Targets are reallocated only on first use or a size change. A resize from 1920×1080
            // to 1280×720 frees both textures and allocates new ones at the new size.
            if (w != width || h != height || color == 0 || depth == 0) {
                releaseTargets();
                width = w; height = h;
                color = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, w, h, GL11.GL_LINEAR);
                depth = texture(GL14.GL_DEPTH_COMPONENT24, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT, w, h, GL11.GL_NEAREST);
            }
            DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fb.fbo);
            RenderSystem.bindTexture(color);
            // Copies the whole read framebuffer, from origin 0,0 at w by h, into level 0 of the
            // bound colour texture.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
            // Depth is bound before either branch, since the fallback copy below writes into
            // whatever texture is bound.
            DepthState.markCopied(depth, true); RenderSystem.bindTexture(depth);
            // Use the depth transport when available; otherwise, or when the
            // reference path is requested, copy from the read framebuffer.
            if (!DepthTransport.REFERENCE && DepthTransport.supported()) {
                DepthTransport.copy(fb.fbo, depth, 0, 0, w, h);
            } else {
                GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
            }
            // Colour is captured again after the shadow pass.
            SunShadows.apply(modelView, projection, x, y, z, color, depth, noise, w, h);
            // The read framebuffer and colour texture are bound again because SunShadows.apply
            // runs in between, so this copy does not depend on what that pass left bound.
            DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fb.fbo);
            RenderSystem.bindTexture(color);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
            // The depth hierarchy is built only for screen-space reflections
            // without planar reflections, and underwater only when requested
            // through nahr.referenceHierarchy.
            if (WaterConfig.INSTANCE.reflectionSteps > 0 && !PlanarRenderer.ready() && (mc.gameRenderer.mainCamera().getFluidInCamera() != FogType.WATER || Boolean.getBoolean("nahr.referenceHierarchy"))) {
                DepthHierarchy.update(depth, w, h);
                shader.addSampler("DepthHierarchy", DepthHierarchy.texture());
                uniform("HierarchySize").set(DepthHierarchy.width(), DepthHierarchy.height());
            }
            shader.addSampler("NormalTex", WaterNormalField.texture());
            uniform("NormalBlend").set(new float[]{WaterNormalField.blend(animationTime() * WaterConfig.INSTANCE.waveSpeed)});
            uniform("NormalPattern").set(WaterConfig.INSTANCE.causticPattern);
            SurfaceWaterNormals.bind(shader, x, z, animationTime() * WaterConfig.INSTANCE.waveSpeed);
            // The false and true flags select two separate normal layers, A and B, each with its
            // own origin.
            double[] normalA = WaterNormalField.origin(x, z, animationTime() * WaterConfig.INSTANCE.waveSpeed, false);
            double[] normalB = WaterNormalField.origin(x, z, animationTime() * WaterConfig.INSTANCE.waveSpeed, true);
            uniform("NormalOriginA").set((float) normalA[0], (float) normalA[1]);
            uniform("NormalOriginB").set((float) normalB[0], (float) normalB[1]);
            shader.addSampler("SceneColor", color);
            shader.addSampler("SceneDepth", depth);
            shader.addSampler("NoiseTex", noise);
            // The matrices are copied before inversion, so the caller's modelView and projection
            // stay unchanged.
            uniform("InvProjMat").set(new org.joml.Matrix4f(projection).invert());
            uniform("InvViewMat").set(new org.joml.Matrix4f(modelView).invert());
            // Cached for finishWorld, which runs after the world is drawn and has no matrices of
            // its own.
            lastView.set(modelView); lastProjection.set(projection); frameReady = true;
            // Wrap the horizontal camera position to keep shader precision
            // bounded at large coordinates.
            uniform("CameraWorld").set((float) (x % 4000.0), (float) y, (float) (z % 4000.0));
            uniform("ScreenSize").set(w, h);
            uniform("Time").set(new float[]{animationTime()});
            WaterConfig config = WaterConfig.INSTANCE;
            uniform("WaveStrength").set(new float[]{config.waveStrength});
            uniform("WaveSpeed").set(new float[]{config.waveSpeed});
            uniform("Clarity").set(new float[]{config.clarity});
            uniform("Caustics").set(new float[]{config.caustics});
            uniform("RefractionStrength").set(new float[]{config.refraction});
            uniform("ReflectionSteps").set(config.reflectionSteps);
            // The sky angle, a fraction of a full turn, is scaled to radians.
            float skyAngle = Environment.skyAngle(mc.level, 1F) * (float) Math.PI * 2F;
            // An angle of 0 gives cos 1, and negative cosines clamp to 0. Full rain (1) scales the
            // result by 1 - 0.8 = 0.2, so a clear sky at angle 0 gives 1 and the same sky in full
            // rain gives 0.2.
            uniform("Daylight").set(new float[]{Math.max(0, (float) Math.cos(skyAngle)) * (1 - mc.level.getRainLevel(1F) * 0.8F)});
            // The sky colour at the camera tints the water medium.
            Vec3 skyTint = Environment.skyColor(mc.level, mc.gameRenderer.mainCamera().position(), 1F);
            uniform("SkyTint").set((float) skyTint.x, (float) skyTint.y, (float) skyTint.z);
            // A unit vector turning in the XY plane with the sky angle: angle 0 gives (0, 1, 0),
            // straight up.
            uniform("SunDirection").set(-(float) Math.sin(skyAngle), (float) Math.cos(skyAngle), 0f);
            uniform("Underwater").set(mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER ? 1 : 0);
            // Set only after every sampler and uniform is in place, so an exception above leaves
            // drawing false.
            drawing = true;
            RainPuddles.render(modelView, projection, x, y, z, color, depth, w, h);
        } catch (Exception e) {
            failed = true;
            BrimeVo.LOG.error("Water capture disabled", e);
        } finally {
            DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead);
            RenderSystem.bindTexture(oldTex);
            RenderSystem.activeTexture(oldActive);
        }
    }

    /**
     * Every lookup goes through the water shader, so callers need it loaded.
     */
    private static Uniform uniform(String name) {
        return shader.getUniformOrDefault(name);
    }
    private static float animationTime() {
        double speed = WaterConfig.INSTANCE.waveSpeed;
        // Returns seconds since START wrapped at 1000 / speed, so time × speed stays below 1000
        // and keeps float precision. At speed 2 the period is 500 s, and 750 s elapsed gives 250.
        // A speed of 0 or less freezes time at 0 and avoids dividing by zero.
        return speed <= 0 ? 0F : (float) ((System.nanoTime() - START) * 1.0E-9 % (1000.0 / speed));
    }
    public static void end() { drawing = false; }

    /**
     * Returns true only when a reflection pass has begun. The caller must then call
     * finishReflection. Planar reflections, zero reflection steps or a camera in water skip it.
     */
    public static boolean startReflection() {
        if (!active() || PlanarRenderer.ready() || WaterConfig.INSTANCE.reflectionSteps <= 0 || Minecraft.getInstance().gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER) return false;
        try {
            ReflectionTarget.begin(); reflectionPass = true;
            // ReflectionMap is set to 0 during the pass, so the shader does not sample the target
            // being drawn into.
            shader.addSampler("ReflectionMap", 0); uniform("ReflectionPass").set(1);
            return true;
        } catch (Exception e) {
            // The target is ended before water is marked failed, so a half-started reflection
            // target is not left active.
            ReflectionTarget.end(); failed = true;
            BrimeVo.LOG.error("AMD reflection target disabled", e);
            return false;
        }
    }
    /**
     * Binds the finished reflection texture so the following water draw samples it.
     */
    public static void finishReflection() {
        reflectionPass = false;
        uniform("ReflectionPass").set(0); ReflectionTarget.end();
        shader.addSampler("ReflectionMap", ReflectionTarget.texture());
    }

    /**
     * Runs the per-frame hooks of the effect passes and starts the local receiver mask, which
     * begin ends. frameReady is cleared so finishWorld skips unless begin succeeds this frame.
     */
    public static void startWorld() {
        EndDragonFire.frame();
        EndEyeFlames.frame();
        EndPortalRim.start();
        NetherEnvironment.frame();
        PortalOptics.frame();
        CinematicMaterials.frame();
        LocalReceiverMask.begin();
        frameReady = false;
        PhotonWaterRenderer.startFrame();
    }

    public static void finishWorld() {
        LocalReceiverMask.end();
        // End portal rim and dragon fire reuse the depth, noise and matrices begin captured,
        // whatever the camera fluid.
        if (frameReady && !failed) {
            EndPortalRim.render(lastView, lastProjection, depth, noise, width, height);
            EndDragonFire.render(lastProjection, depth, noise, width, height);
        }
        Minecraft mc = Minecraft.getInstance();
        // The underwater pass needs a captured frame, a loaded underwater shader, water enabled
        // and the camera inside water.
        if (!frameReady || failed || underwaterShader == null || !WaterConfig.INSTANCE.enabled || mc.gameRenderer.mainCamera().getFluidInCamera() != FogType.WATER) return;
        // Blindness or darkness on the camera entity skips the pass, leaving the vanilla view.
        if (mc.gameRenderer.mainCamera().entity() instanceof LivingEntity living && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) return;
        // The post pass samples and then overwrites the active 2D unit. Rebind
        // the scene explicitly and restore the GL state afterwards.
        int oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int oldTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // Depth test, blend, depth mask and the current shader are saved for the finally block,
        // since the quad draw changes them all.
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), blend = GL11.glIsEnabled(GL11.GL_BLEND), depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        ShaderProgram previous = RenderSystem.getShader();
        try {
            DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, Framebuffer.wrap(mc.gameRenderer.mainRenderTarget()).fbo);
            RenderSystem.bindTexture(color);
            // Colour is copied again because the world, water included, has been drawn since
            // begin. width and height are the sizes begin allocated.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
            ShaderProgram p = underwaterShader;
            p.addSampler("SceneColor", color);
            p.addSampler("SceneDepth", depth);
            p.addSampler("NoiseTex", noise);
            p.getUniformOrDefault("InvProjMat").set(new org.joml.Matrix4f(lastProjection).invert());
            p.getUniformOrDefault("InvViewMat").set(new org.joml.Matrix4f(lastView).invert());
            Vec3 camera = mc.gameRenderer.mainCamera().position();
            p.getUniformOrDefault("CameraWorld").set((float) (camera.x % 4000.0), (float) camera.y, (float) (camera.z % 4000.0));
            p.getUniformOrDefault("ScreenSize").set(width, height);
            p.getUniformOrDefault("Time").set(new float[]{animationTime()});
            p.getUniformOrDefault("WaveSpeed").set(new float[]{WaterConfig.INSTANCE.waveSpeed});
            p.getUniformOrDefault("Caustics").set(new float[]{WaterConfig.INSTANCE.caustics});
            p.getUniformOrDefault("Clarity").set(new float[]{WaterConfig.INSTANCE.clarity});
            float skyAngle = Environment.skyAngle(mc.level, 1F) * (float) Math.PI * 2F;
            // Same formula as begin's Daylight, before the sky-light attenuation below.
            float daylight = Math.max(0, (float) Math.cos(skyAngle)) * (1 - mc.level.getRainLevel(1F) * 0.8F);
            // Sky light at the camera attenuates the beams so they fade indoors.
            UnderwaterCelestial.Light incident = UnderwaterCelestial.sample(
                skyAngle, mc.level.getRainLevel(1F), Environment.moonPhase(mc.level));
            int skyLight = mc.level.getBrightness(LightLayer.SKY,
                BlockPos.containing(camera));
            // Sky light runs from 0 to 15. At 15 daylight passes unchanged, and at 6 it is scaled
            // to 0.4.
            p.getUniformOrDefault("Daylight").set(new float[]{daylight * skyLight / 15F});
            p.getUniformOrDefault("Moonlight").set(
                new float[]{incident.moon() * incident.strength() * skyLight / 15F});
            // With moon 0 the tint is white. With moon 1 it is (0.65, 0.82, 1), a blue cast.
            p.getUniformOrDefault("BeamTint").set(1F - 0.35F * incident.moon(),
                1F - 0.18F * incident.moon(), 1F);
            // The photon map must be rendered before its texture and ready flag are read below.
            PhotonWaterRenderer.render(lastView, lastProjection, depth, width, height,
                animationTime(), incident.strength(), incident.angle());
            p.addSampler("PhotonMap", PhotonWaterRenderer.texture());
            p.getUniformOrDefault("PhotonReady").set(PhotonWaterRenderer.ready() ? 1 : 0);
            // With depth test and writes off and blending off, the quad replaces every pixel and
            // leaves the depth buffer untouched.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> p);
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
            // The four clip-space corners form one quad covering the screen.
            b.addVertex(-1, -1, 0); b.addVertex(1, -1, 0); b.addVertex(1, 1, 0); b.addVertex(-1, 1, 0);
            BufferRenderer.drawWithGlobalProgram(b.buildOrThrow());
        } catch (Exception e) {
            failed = true;
            BrimeVo.LOG.error("Underwater pass disabled", e);
        } finally {
            RenderSystem.setShader(() -> previous);
            RenderSystem.depthMask(depthMask);
            if (depthTest) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead);
            // Unit 0 is made active before rebinding oldTex, since that binding was read on unit
            // 0.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(oldTex);
            RenderSystem.activeTexture(oldActive);
        }
    }

    /**
     * The names are zeroed so begin's check reallocates both targets on the next capture.
     */
    private static void releaseTargets() {
        if (color != 0) RenderSystem.deleteTexture(color);
        if (depth != 0) RenderSystem.deleteTexture(depth);
        depth = color = 0;
    }

    /**
     * Releases every effect, target and shader. Afterwards begin returns early because shader is
     * null, until reload runs again.
     */
    public static void close() {
        EndDragonFire.close();
        EndSky.close();
        EndPortalRim.close();
        RainPuddles.close();
        Fireflies.close();
        LumaNight.close();
        CleanImage.close();
        SunShadows.close();
        HorizonAtmosphere.close();
        AetherReflectionBridge.close();
        drawing = false;
        WaterNormalField.close();
        PhotonWaterRenderer.close();
        PlanarRenderer.close();
        ReflectionTarget.close();
        DepthHierarchy.close();
        releaseTargets();
        if (noise != 0) RenderSystem.deleteTexture(noise);
        noise = 0;
        if (shader != null) { shader.close(); shader = null; }
        if (underwaterShader != null) { underwaterShader.close(); underwaterShader = null; }
    }
}
