/*
 * Captures the geometry of entities and block entities near the camera into per-texture vertex
 * buffers, then draws them with the entity shadow shader. prepare runs at most once per frame
 * number and level. While it runs, a buffer source sends textured quad layers into Batch consumers
 * keyed by texture and by whether the player pass produced them. It submits up to 24 nearest
 * entities and up to 32 block entities through a private feature dispatcher, then renders the
 * player in a second pass and uploads each used batch. reload must run first: until a shader
 * exists, prepare and draw return at once.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import dev.brimevo.compat.LayerTextures;
import dev.brimevo.compat.MultiBufferSource;
import dev.brimevo.compat.NativePasses;
import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.Textures;
import dev.brimevo.compat.VertexBuffer;
import dev.brimevo.mixin.ShadowLayerAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Captures the entities and block entities near the camera into
    per-texture meshes which are drawn under the entity shadow shader. */
public final class EntityShadowMeshes {
    /**
     * Created on first capture in prepare and released only by close.
     */
    private static RenderBuffers captureBuffers;
    private static FeatureRenderDispatcher captureRenderer;
    /**
     * Non-null only while prepare is capturing; the finally block resets it with the capturing
     * flag.
     */
    public static MultiBufferSource captureConsumers;
    /** True while prepare captures geometry through captureConsumers. */
    public static boolean capturing;
    /**
     * Re-read on every real prepare through Boolean.getBoolean, so it is true only when the system
     * property is set to "true", ignoring case.
     */
    private static boolean referenceVertices;
    private static ShaderProgram shader;
    /**
     * Level of the last enabled capture; with preparedFrame it decides whether prepare can skip.
     */
    private static Object world;
    private static int frame;

    /**
     * The owner flag gives one texture two batches, one for the player pass and one for everything
     * else, so draw can leave the player out.
     */
    private record BatchKey(Identifier texture, boolean owner) {}
    /** Per-texture shadow meshes of one prepared frame. */
    private static final Map<BatchKey, Batch> batches = new HashMap<>();
    /**
     * Camera position given to the last capture; captured vertices are stored relative to it.
     */
    public static double x, y, z;
    /** Number of entities captured this frame, including the player. */
    public static int count;

    /** Entity and block-entity centers captured this frame. */
    private static final List<double[]> centers = new ArrayList<>();

    /**
     * Closing first means batches, capture buffers and the dispatcher are all rebuilt after a
     * resource reload.
     */
    public static void reload(ResourceProvider resources) throws IOException {
        close();
        shader = new ShaderProgram(resources, "nahr_entity_shadow", DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    /**
     * Leaves shader null, so prepare and draw do nothing until the next reload.
     */
    public static void close() {
        if (captureRenderer != null) { captureRenderer.close(); captureRenderer = null; }
        if (captureBuffers != null) { captureBuffers.close(); captureBuffers = null; }
        for (var b : batches.values()) { b.gpu.close(); b.allocator.close(); }
        batches.clear();
        centers.clear();
        count = 0;
        world = null;
        if (shader != null) { shader.close(); shader = null; }
    }

    /**
     * Strict test against radius squared; with no captured centers it returns false. For a center
     * at (0,0,0), the point (3,4,0) and radius 5, 25 < 25 fails, so the point is not near.
     */
    public static boolean near(double px, double py, double pz, double radius) {
        for (var c : centers)
            if (sq(c[0] - px) + sq(c[1] - py) + sq(c[2] - pz) < radius * radius) return true;
        return false;
    }
    private static double sq(double v) { return v * v; }

    /** Captures the entities near the camera into the shadow meshes. */
    public static void prepare(double cx, double cy, double cz) {
        Minecraft mc = Minecraft.getInstance();
        if (shader == null || mc.level == null) return;
        // A second call in the same frame on the same level keeps the meshes already built.
        if (preparedFrame == NativePasses.frameNumber && world == mc.level) return;
        preparedFrame = NativePasses.frameNumber;
        referenceVertices = Boolean.getBoolean("nahr.referenceShadowVertices");
        // When shadows are off, every batch is marked unused so draw skips it; world and the
        // camera position stay as they were.
        if (!WaterConfig.INSTANCE.entityShadows) {
            // The batches stay allocated until close; they are only marked unused.
            for (var b : batches.values()) b.used = false;
            centers.clear();
            count = 0;
            return;
        }
        world = mc.level;
        x = cx;
        y = cy;
        z = cz;
        count = 0;
        centers.clear();
        // Clearing used lets the provider give each batch touched this frame a fresh builder.
        for (var b : batches.values()) b.used = false;

        var dispatcher = mc.getEntityRenderDispatcher();
        var queue = new SubmitNodeStorage();
        var cameraState = new CameraRenderState();
        cameraState.pos = mc.gameRenderer.mainCamera().position();
        cameraState.orientation = mc.gameRenderer.mainCamera().rotation();

        MultiBufferSource provider = layer -> {
            String name = layer.toString();
            // Only quad layers are captured; text, glint, eyes and beacon layers are skipped.
            if (layer.primitiveTopology() != PrimitiveTopology.QUADS
                || name.startsWith("text") || name.contains("glint")
                || name.startsWith("eyes") || name.startsWith("beacon")) return DISCARD;
            // Layers that do not implement the shadow accessor are dropped like the skipped kinds
            // above.
            if (!(layer instanceof ShadowLayerAccess)) return DISCARD;
            var texture = LayerTextures.id(layer);
            // Layers without a texture and the white translucent end crystal
            // pass are skipped.
            if (texture.isEmpty()) return DISCARD;
            if (name.startsWith("entity_translucent")
                && texture.get().toString().equals("brimevo:textures/end/crystal_white.png"))
                return DISCARD;
            // ownerCapture is read when the layer is requested, so the player pass creates or
            // reuses the owner batch for the same texture.
            var batch = batches.computeIfAbsent(
                new BatchKey(texture.get(), ownerCapture), Batch::new);
            // The first request for a batch in a frame starts a new builder over its allocator;
            // later layers with the same texture append to that builder.
            if (!batch.used) {
                batch.builder = new BufferBuilder(
                    batch.allocator, PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
                batch.used = true;
            }
            return batch;
        };
        captureConsumers = provider;
        // The try/finally resets the capture flags and consumers even if a render step throws.
        capturing = true;
        try {

        var entities = new ArrayList<Entity>();
        for (var e : mc.level.entitiesForRendering())
            if (!e.isSpectator() && !e.isInvisible() && e.distanceToSqr(cx, cy, cz) < 64 * 64) entities.add(e);
        entities.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(cx, cy, cz)));

        Entity owner = null;
        ownerCapture = false;
        float dt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The local player is held back and captured separately into owner batches.
        for (var e : entities.subList(0, Math.min(24, entities.size()))) {
            if (e == mc.player) { owner = e; continue; }
            // Positions are interpolated with the partial tick and submitted relative to the
            // camera, so vertices arrive camera-relative.
            double ex = Mth.lerp(dt, e.xOld, e.getX());
            double ey = Mth.lerp(dt, e.yOld, e.getY());
            double ez = Mth.lerp(dt, e.zOld, e.getZ());
            var state = dispatcher.extractEntity(e, dt);
            // The vanilla shadow pieces are not used by the capture.
            state.shadowPieces.clear();
            dispatcher.submit(state, cameraState,
                ex - cx, ey - cy, ez - cz, new PoseStack(), queue);
            centers.add(new double[] {ex, ey, ez});
            count++;
        }
        // Block entities from the surrounding 5x5 chunks, at most 32 of them.
        int bx = (int) Math.floor(cx) >> 4;
        int bz = (int) Math.floor(cz) >> 4;
        int blocks = 0;
        scan: for (int dz = -2; dz <= 2; dz++)
            for (int dx = -2; dx <= 2; dx++) {
                if (!mc.level.hasChunk(bx + dx, bz + dz)) continue;
                var chunk = mc.level.getChunk(bx + dx, bz + dz);
                for (var be : chunk.getBlockEntities().values()) {
                    var pos = be.getBlockPos();
                    // 48 * 48 = 2304 is the squared limit, measured to the block's low corner,
                    // while the stored center is offset by half a block.
                    if (pos.distToLowCornerSqr(cx, cy, cz) > 48 * 48) continue;
                    var matrices = new PoseStack();
                    matrices.translate(pos.getX() - cx, pos.getY() - cy, pos.getZ() - cz);
                    var state = mc.getBlockEntityRenderDispatcher()
                        .tryExtractRenderState(be, dt, null, false);
                    if (state != null)
                        mc.getBlockEntityRenderDispatcher().submit(
                            state, matrices, queue, cameraState);
                    // The center and the 32 limit also cover block entities whose render state
                    // came back null; block entities do not add to count.
                    centers.add(new double[] {pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5});
                    // The labeled break leaves both chunk loops once the limit is reached.
                    if (++blocks >= 32) break scan;
                }
            }
        if (captureRenderer == null) {
            captureBuffers = new RenderBuffers(1);
            captureRenderer = new FeatureRenderDispatcher(
                captureBuffers, mc.getModelManager(), mc.getAtlasManager(),
                mc.font, mc.gameRenderer.gameRenderState());
        }
        // Renders the queued submissions into the capture consumers and
        // ends the staged vertex frame.
        var renderer = captureRenderer;
        var prepared = renderer.prepareFrame(queue);
        // Nothing is kept from the prepared frame, so it is closed at once.
        if (prepared != null) prepared.close();
        captureBuffers.stagedVertexBuffer().endFrame();
        // The player renders in a second pass so its geometry lands in the owner batches.
        if (owner != null) {
            // Setting the flag before this submission routes the player's layers into owner
            // batches.
            ownerCapture = true;
            double ex = Mth.lerp(dt, owner.xOld, owner.getX());
            double ey = Mth.lerp(dt, owner.yOld, owner.getY());
            double ez = Mth.lerp(dt, owner.zOld, owner.getZ());
            var state = dispatcher.extractEntity(owner, dt);
            state.shadowPieces.clear();
            dispatcher.submit(state, cameraState, ex - cx, ey - cy, ez - cz, new PoseStack(), queue);
            var preparedOwner = renderer.prepareFrame(queue);
            if (preparedOwner != null) preparedOwner.close();
            captureBuffers.stagedVertexBuffer().endFrame();
            // The player's center and count are added after all other captures.
            centers.add(new double[] {ex, ey, ez});
            count++;
        }
        } finally { ownerCapture = false; capturing = false; captureConsumers = null; }

        for (var b : batches.values()) {
            if (!b.used) continue;
            b.textureId = Textures.id(mc.getTextureManager().getTexture(b.texture));
            // Flushing writes a vertex that is still pending before the builder is built.
            b.flush();
            var built = b.builder.build();
            // A null build means the batch got no vertices, so it is marked unused and draw skips
            // it.
            if (built == null) { b.used = false; continue; }
            // The batch buffer is bound before upload, replacing last frame's contents.
            b.gpu.bind();
            b.gpu.upload(built);
        }
        VertexBuffer.unbind();
    }

    private static boolean ownerCapture;
    /**
     * Starts at -1, before prepare has stored any frame number.
     */
    private static long preparedFrame = -1;

    /** Draws every used batch under the entity shadow shader. */
    public static void draw(org.joml.Matrix4f light, double ax, double ay, double az) {
        // Passing false also draws the batches captured from the player.
        draw(light, ax, ay, az, false);
    }

    /** `omitOwner`: skips the batches captured from the player. */
    public static void draw(org.joml.Matrix4f light, double ax, double ay, double az, boolean omitOwner) {
        if (shader == null) return;
        shader.getUniformOrDefault("LightMat").set(light);
        // Carries the capture position minus the given anchor: a capture at x = 100 with ax = 96
        // gives 4.
        shader.getUniformOrDefault("EntityOffset").set(
            (float) (x - ax), (float) (y - ay), (float) (z - az));
        for (var b : batches.values()) {
            if (!b.used || (omitOwner && b.owner)) continue;
            // Each batch sets its own texture as Sampler0 and binds and unbinds the shader around
            // its draw.
            shader.addSampler("Sampler0", b.textureId);
            shader.bind();
            b.gpu.bind();
            b.gpu.draw();
            shader.unbind();
        }
        VertexBuffer.unbind();
    }

    /** Collects the quads of one texture into its own builder and uploads
        them to its own VertexBuffer. */
    private static class Batch implements VertexConsumer {
        final Identifier texture;
        final boolean owner;
        final com.mojang.blaze3d.vertex.ByteBufferBuilder allocator =
            new com.mojang.blaze3d.vertex.ByteBufferBuilder(4096);
        BufferBuilder builder;
        /**
         * The buffer is dynamic because prepare re-uploads it each time a capture runs.
         */
        final VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        boolean used;
        int textureId;
        float px, py, pz, u, v;
        /**
         * White and opaque is the color a pending vertex gets when setColor is not called.
         */
        int red = 255, green = 255, blue = 255, alpha = 255;
        boolean pending;

        Batch(BatchKey key) { texture = key.texture(); owner = key.owner(); }

        void flush() {
            // Without a pending vertex there is nothing to write, so calling it twice is harmless.
            if (!pending) return;
            builder.addVertex(px, py, pz).setUv(u, v)
                .setColor(red, green, blue, alpha);
            pending = false;
        }

        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // Flushing first keeps a pending chained vertex ahead of this one in the buffer.
            flush();
            // Overlay, light and normal are dropped.
            builder.addVertex(x, y, z, color, u, v, 0, 0, 0, 0, 0);
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            flush();
            px = x;
            py = y;
            pz = z;
            // Defaults for a vertex that sets no uv or color; it is written
            // on the next flush.
            red = green = blue = alpha = 255;
            u = v = 0;
            pending = true;
            return this;
        }
        /**
         * Only the pending vertex uses these values; after the full addVertex they have no effect
         * until the next chained vertex.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { red = r; green = g; blue = b; alpha = a; return this; }
        @Override public VertexConsumer setUv(float u, float v) { this.u = u; this.v = v; return this; }
        /**
         * Second and third uv, line width and normal are ignored because the buffer format holds
         * only position, uv and color.
         */
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setColor(int packed) {
            // Alpha is the top byte: 0x80FF0000 gives red 255, green 0, blue 0, alpha 128.
            return setColor(packed >>> 16 & 255, packed >>> 8 & 255, packed & 255, packed >>> 24 & 255);
        }
        public VertexConsumer setUv3(float u, float v) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
        @Override public VertexConsumer setNormal(float nx, float ny, float nz) { return this; }
    }

    /** Consumer that drops everything it is given. */
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        // Each method returns the same instance so chained calls on a skipped layer still work; it
        // keeps no state.
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setColor(int packed) {
            // Unpacks the color the same way as Batch, then drops it like every other call here.
            return setColor(packed >>> 16 & 255, packed >>> 8 & 255, packed & 255, packed >>> 24 & 255);
        }
        public VertexConsumer setUv3(float u, float v) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
        @Override public VertexConsumer setNormal(float nx, float ny, float nz) { return this; }
    };
}
