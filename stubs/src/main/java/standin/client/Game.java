// Stand-in for the game client's world and frame: builds the scene's level, meshes its sections,
// and each frame makes the game's calls in the game's order (input, tick, camera, lightmap,
// LevelRenderer.render, the open screen); at the end the main render target is read back.
package standin.client;

import static org.lwjgl.opengl.GL33C.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.monster.dragon.EnderDragonModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.DragonBreathParticle;
import net.minecraft.client.particle.EndRodParticle;
import net.minecraft.client.particle.PortalParticle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.TheEndPortalRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EndCrystalRenderer;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.client.renderer.entity.EndermanRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Sets the whole scene up in the constructor and then only replays frames, so every chunk, entity
 * and section mesh exists before frame 0 and nothing streams in while frames run, unlike the game.
 */
final class Game implements AutoCloseable {
    private static final float FOV = 70f;

    private final Scene scene;
    private final Minecraft mc = new Minecraft();
    private final ResourceManager resources = new ClasspathResourceManager(Game.class.getClassLoader(), "vanilla");
    private final TextureManager textures = new TextureManager(resources);
    private final TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    private final RenderTarget main;
    private final Lightmap lightmap = new Lightmap();
    private final OverlayTexture overlay = new OverlayTexture();
    private final SectionRenderDispatcher sections = new SectionRenderDispatcher();
    private final SkyRenderer sky;
    private final LevelRenderer levelRenderer;
    private final FogRenderer fog = new FogRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers(1);
    private final FeatureRenderDispatcher features;
    private final EntityRenderDispatcher entities = new EntityRenderDispatcher();
    private final SectionCompiler compiler;
    private final ClientLevel level;
    private final LocalPlayer player;
    private final List<SingleQuadParticle> particles = new ArrayList<>();
    private final Set<BlockPos> dirtySections = new LinkedHashSet<>();
    private final HostDraw draw;
    private OitRenderPassProvider.Parameters oit;
    private ViewArea viewArea;
    private ServerLevel serverLevel;
    private int mouseX, mouseY;

    Game(Scene scene, Window window) throws IOException {
        this.scene = scene;
        Minecraft.setInstance(mc);
        mc.setWindow(window);
        // The partial tick stays 0 on every frame here, where the game takes it from the real time
        // elapsed since the last tick.
        mc.setDeltaTracker(new DeltaTracker.Manual(0f));
        mc.setResourceManager(resources);
        mc.setTextureManager(textures);
        mc.setModelManager(new ModelManager());
        mc.setAtlasManager(new AtlasManager());
        mc.setEntityRenderDispatcher(entities);
        mc.setBlockEntityRenderDispatcher(new BlockEntityRenderDispatcher());
        mc.getBlockEntityRenderDispatcher().register(TheEndPortalBlockEntity.class, new TheEndPortalRenderer());
        // The scale comes from this rule alone, not from the game's GUI-scale option; at 640×360
        // it is min(640/427, 360/240) = min(1, 1) = 1.
        mc.guiScale = Math.max(1, Math.min(window.getWidth() / 427, window.getHeight() / 240));
        mc.options.improvedTransparency().set(scene.improvedTransparency);
        loadLanguages();
        // Blocks get flat one-colour 16×16 tiles instead of the textures the game loads from its
        // resource packs, so every face of a block shows a single colour.
        atlas.upload(placeholderTiles(), 4);
        textures.register(TextureAtlas.LOCATION_BLOCKS, atlas);

        main = new TextureTarget("Main", window.getWidth(), window.getHeight(), GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        Camera camera = new Camera();
        mc.gameRenderer = new GameRenderer(camera, main, lightmap, overlay);
        sky = new SkyRenderer(main);
        levelRenderer = new LevelRenderer(sky, sections);
        levelRenderer.setFogRenderer(fog);
        levelRenderer.setCloudRenderer(new CloudRenderer());
        levelRenderer.setLighting(new Lighting());
        levelRenderer.setSectionsToRender(new ChunkSectionsToRender(atlas.getTextureView(), lightmap.textureView(), new GpuSampler()));
        mc.levelRenderer = levelRenderer;
        draw = new HostDraw(main);
        PreparedRenderType.drawer = (type, info, pipeline) -> draw.prepared(type, info);
        if (scene.improvedTransparency) {
            oit = OitRenderPassProvider.Parameters.allocate(main.width, main.height, new GpuTextureView(main.getDepthTexture()));
            levelRenderer.setOitParameters(oit);
        }
        features = new FeatureRenderDispatcher(renderBuffers, mc.getModelManager(), mc.getAtlasManager(), mc.font, mc.gameRenderer.gameRenderState());
        entities.register(EnderDragon.class, new EnderDragonRenderer(new EnderDragonModel()));
        entities.register(EnderMan.class, new EndermanRenderer());
        entities.register(EndCrystal.class, new EndCrystalRenderer());
        levelRenderer.setHooks(new LevelRenderer.Hooks() {
            @Override
            public FeatureRenderDispatcher.PreparedFrame entities(LevelRenderer renderer, CameraRenderState camera, float partialTick) {
                return submitEntities(camera, partialTick);
            }

            @Override
            public void particles(LevelRenderer renderer, CameraRenderState camera, float partialTick) {
                draw.particles(particles, camera, partialTick);
            }

            @Override
            public void compositeOit(OitRenderPassProvider.Parameters parameters) {
                draw.compositeOit(parameters);
            }
        });

        FluidRenderer fluids = new FluidRenderer();
        fluids.setSprites(atlas.getSprite(Identifier.withDefaultNamespace("block/water")), atlas.getSprite(Identifier.withDefaultNamespace("block/lava")));
        compiler = new SectionCompiler(fluids, atlas);

        level = buildLevel();
        mc.level = level;
        new LevelExtractor().setLevel(level);
        player = new LocalPlayer(level);
        double[] eye = scene.camera;
        player.setPos(eye[0], eye[1] - player.getEyeHeight(), eye[2]);
        player.setYRot(scene.yaw);
        player.setXRot(scene.pitch);
        player.setDeltaMovement(new Vec3(scene.velocity[0], scene.velocity[1], scene.velocity[2]));
        if (scene.held != null) player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(scene.held))));
        level.addEntity(player);
        mc.player = player;
        addEntities();
        IntegratedServer server = new IntegratedServer();
        serverLevel = new ServerLevel(level.dimension(), level.dimensionType());
        serverLevel.setGameTime(scene.gameTime);
        serverLevel.getWeatherData().setClearWeatherTime(scene.clearWeatherTime);
        serverLevel.getWeatherData().setRainTime(scene.rainTime);
        serverLevel.getWeatherData().setRaining(scene.rain > 0);
        server.addLevel(serverLevel);
        mc.setSingleplayerServer(server);
        for (Scene.ParticleSpec p : scene.particles) particles.add(particle(p));
        buildViewArea();
        mc.gameRenderer.onResourceManagerReload(resources);
    }

    /** Every lang/en_us.json on the class path, as the game loads the languages of all packs. */
    private static void loadLanguages() throws IOException {
        for (URL root : Collections.list(Game.class.getClassLoader().getResources("assets"))) {
            URI uri = URI.create(root.toString());
            FileSystem jar = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Map.of()) : null;
            try (Stream<Path> namespaces = Files.list(jar == null ? Path.of(uri) : jar.getPath("assets"))) {
                for (Path lang : (Iterable<Path>) namespaces.map(ns -> ns.resolve("lang/en_us.json"))::iterator) {
                    if (Files.exists(lang)) try (InputStream in = Files.newInputStream(lang)) { Language.load(in); }
                }
            } finally {
                if (jar != null) jar.close();
            }
        }
    }

    /** One blank tile a block, of a plain colour made from its name, plus the portal frame's eye. */
    private static Map<Identifier, NativeImage> placeholderTiles() {
        Map<Identifier, NativeImage> tiles = new HashMap<>();
        List<Identifier> names = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) names.add(id.withPath("block/" + id.getPath()));
        names.add(Identifier.withDefaultNamespace("block/end_portal_frame_eye"));
        for (Identifier name : names) {
            int h = name.hashCode();
            // Each channel is 96 plus seven bits of the name's hash, so it falls in 96..223 and no
            // tile comes out near black or white.
            int argb = 0xFF000000 | (96 + (h & 127)) << 16 | (96 + (h >>> 8 & 127)) << 8 | (96 + (h >>> 16 & 127));
            NativeImage tile = new NativeImage(16, 16, false);
            tile.fillRect(0, 0, 16, 16, argb);
            tiles.put(name, tile);
        }
        return tiles;
    }

    private ClientLevel buildLevel() {
        ResourceKey<Level> key = switch (scene.dimension) {
            case "nether", "the_nether" -> Level.NETHER;
            case "end", "the_end" -> Level.END;
            default -> Level.OVERWORLD;
        };
        DimensionType type = key == Level.NETHER ? DimensionType.NETHER : key == Level.END ? DimensionType.END : DimensionType.OVERWORLD;
        ClientLevel world = new ClientLevel(key, type);
        String biome = scene.biome != null ? scene.biome : key == Level.NETHER ? "nether_wastes" : key == Level.END ? "the_end" : "plains";
        world.setBiome(Biomes.byName(biome));
        world.setDayTime(scene.dayTime);
        world.setGameTime(scene.gameTime);
        world.setRainLevel(scene.rain);
        world.setThunderLevel(scene.thunder);
        Set<Long> chunks = new LinkedHashSet<>();
        for (Scene.Box box : scene.blocks) {
            BlockState state = box.state();
            for (BlockPos pos : box.positions()) {
                world.loadChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
                chunks.add((long) (pos.getX() >> 4) << 32 | (pos.getZ() >> 4) & 0xFFFFFFFFL);
            }
        }
        for (long chunk : chunks) world.getChunkSource().replaceWithPacketData((int) (chunk >> 32), (int) chunk);
        return world;
    }

    private void addEntities() {
        for (Scene.EntitySpec spec : scene.entities) {
            Entity entity = switch (spec.type) {
                case "ender_dragon" -> {
                    EnderDragon dragon = new EnderDragon(level);
                    dragon.dragonDeathTime = spec.deathTime;
                    yield dragon;
                }
                case "end_crystal" -> {
                    EndCrystal crystal = new EndCrystal(level);
                    if (spec.beamTarget != null) crystal.setBeamTarget(new BlockPos(spec.beamTarget[0], spec.beamTarget[1], spec.beamTarget[2]));
                    yield crystal;
                }
                case "enderman" -> new EnderMan(level);
                case "player" -> new LocalPlayer(level);
                default -> throw new IllegalArgumentException("Unknown entity type in scene: " + spec.type);
            };
            entity.setPos(spec.pos[0], spec.pos[1], spec.pos[2]);
            entity.setOldPosAndRot();
            entity.setYRot(spec.yaw);
            entity.setXRot(spec.pitch);
            entity.setDeltaMovement(new Vec3(spec.velocity[0], spec.velocity[1], spec.velocity[2]));
            entity.setInvisible(spec.invisible);
            if (spec.held != null && entity instanceof LivingEntity living)
                living.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(spec.held))));
            level.addEntity(entity);
        }
        for (Entity entity : level.getEntities()) {
            if (entity instanceof EnderDragon dragon)
                for (Entity other : level.getEntities()) if (other instanceof EndCrystal crystal) dragon.nearestCrystal = crystal;
        }
    }

    private SingleQuadParticle particle(Scene.ParticleSpec p) {
        double[] v = p.velocity;
        return switch (p.type) {
            case "portal" -> new PortalParticle(level, p.pos[0], p.pos[1], p.pos[2], v[0], v[1], v[2]);
            case "end_rod" -> new EndRodParticle(level, p.pos[0], p.pos[1], p.pos[2], v[0], v[1], v[2]);
            case "dragon_breath" -> new DragonBreathParticle(level, p.pos[0], p.pos[1], p.pos[2], v[0], v[1], v[2]);
            default -> throw new IllegalArgumentException("Unknown particle type in scene: " + p.type);
        };
    }

    /** The sections around the scene's blocks and the camera, each meshed once. */
    private void buildViewArea() {
        int minX = (int) Math.floor(scene.camera[0]) >> 4, maxX = minX;
        int minY = (int) Math.floor(scene.camera[1]) >> 4, maxY = minY;
        int minZ = (int) Math.floor(scene.camera[2]) >> 4, maxZ = minZ;
        for (Scene.Box box : scene.blocks) {
            for (int[] corner : new int[][] {box.from, box.to == null ? box.from : box.to}) {
                minX = Math.min(minX, corner[0] >> 4); maxX = Math.max(maxX, corner[0] >> 4);
                minY = Math.min(minY, corner[1] >> 4); maxY = Math.max(maxY, corner[1] >> 4);
                minZ = Math.min(minZ, corner[2] >> 4); maxZ = Math.max(maxZ, corner[2] >> 4);
            }
        }
        // Only the scene's bounds plus one section of margin on every side are built, not the
        // render-distance area the game keeps; with no blocks and the camera in section (0,0,0)
        // that is 3×3×3 sections from (-1,-1,-1).
        viewArea = new ViewArea(minX - 1, minY - 1, minZ - 1, maxX - minX + 3, maxY - minY + 3, maxZ - minZ + 3);
        levelRenderer.setViewArea(viewArea);
        for (SectionRenderDispatcher.RenderSection section : viewArea.sections) mesh(section);
    }

    private void mesh(SectionRenderDispatcher.RenderSection section) {
        sections.release(section.getSectionMesh());
        section.setSectionMesh(sections.uploadMesh(compiler.compile(level, section.getRenderOrigin())));
    }

    /** One game tick of the client level, the server's level and the particles. */
    private void tick() {
        level.tick();
        serverLevel.tick();
        particles.forEach(SingleQuadParticle::tick);
        particles.removeIf(p -> !p.isAlive());
    }

    /** The game's calls for one frame: scene events, the ticks, the camera, then LevelRenderer.render. */
    void frame(int index) {
        for (Scene.Event event : scene.events) if (event.frame == index) apply(event);
        // Frame 0 draws the scene as built; each later frame runs exactly ticksPerFrame ticks
        // whatever the real time, where the game runs as many ticks as elapsed time calls for.
        // With 3 frames and 2 ticks a frame, 4 ticks run in all.
        for (int tick = 0; index > 0 && tick < scene.ticksPerFrame; tick++) tick();
        for (SectionRenderDispatcher.RenderSection section : viewArea.sections)
            if (dirtySections.contains(section.getRenderOrigin())) mesh(section);
        dirtySections.clear();

        Camera camera = mc.gameRenderer.mainCamera();
        camera.setup(level, player, player.getEyePosition(), player.getYRot(), player.getXRot());
        Float sunAngle = camera.attributeProbe().getValue(net.minecraft.world.attribute.EnvironmentAttributes.SUN_ANGLE, 0f);
        // A fixed curve of its own stands in for the game's sky brightness: sun angle 0 gives
        // min(1, 2.5) = 1, 90° gives 0.5, full rain scales the result by 0.7, and dimensions
        // without sky light stay at 1.
        float daylight = level.dimensionType().hasSkyLight() && sunAngle != null
                ? Math.max(0.15f, Math.min(1f, (float) Math.cos(Math.toRadians(sunAngle)) * 2f + 0.5f)) * (1f - level.getRainLevel(0f) * 0.3f) : 1f;
        lightmap.update(daylight);

        float aspect = (float) main.width / main.height;
        float far = mc.options.renderDistance().get() * 16 * 4f;
        // The field of view is fixed at 70°, so the FOV option and the sprint or effect changes
        // the game applies to it have no effect here.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(FOV), aspect, 0.05f, far);
        Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        CameraRenderState state = new CameraRenderState();
        state.pos = camera.position();
        state.orientation = new Quaternionf(camera.rotation());
        state.viewRotationMatrix = view;
        // The game's main target is reversed-Z: near is 1, far 0.
        state.projectionMatrix = new Matrix4f(projection).setRow(2, projection.getRow(2, new Vector4f()).negate());
        entities.setCameraPosition(camera.position());
        Vec3 eye = camera.position();
        levelRenderer.collectVisibleSections(new Frustum(view, projection), eye.x, eye.y, eye.z);

        draw.clearMain();
        draw.camera(state);
        levelRenderer.render(null, false, state, null, new Vector4f(), true, true);
        renderBuffers.stagedVertexBuffer().endFrame();
        Screen screen = mc.gui.screen();
        if (screen != null) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            screen.extractFrame(graphics, mouseX, mouseY, 0f);
            draw.gui(graphics.elements(), mc.guiScale);
        }
    }

    private FeatureRenderDispatcher.PreparedFrame submitEntities(CameraRenderState camera, float partialTick) {
        SubmitNodeStorage storage = new SubmitNodeStorage();
        Vec3 eye = camera.pos;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == player && mc.options.getCameraType().isFirstPerson()) continue;
            var state = entities.extractEntity(entity, partialTick);
            entities.submit(state, camera, state.x - eye.x, state.y - eye.y, state.z - eye.z, new PoseStack(), storage);
        }
        BlockEntityRenderDispatcher blockEntities = mc.getBlockEntityRenderDispatcher();
        for (LevelChunk chunk : level.loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                var state = blockEntities.tryExtractRenderState(blockEntity, partialTick, null, false);
                if (state == null) continue;
                BlockPos pos = blockEntity.getBlockPos();
                PoseStack pose = new PoseStack();
                pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
                blockEntities.submit(state, pose, storage, camera);
            }
        }
        return features.prepareFrame(storage);
    }

    private void apply(Scene.Event event) {
        long window = mc.getWindow().handle();
        if (event.key != null) mc.keyboardHandler.keyPress(window, 1, new KeyEvent(event.key, 0, 0));
        Screen screen = mc.gui.screen();
        if (event.click != null && screen != null) {
            mouseX = (int) event.click[0];
            mouseY = (int) event.click[1];
            screen.mouseClicked(new MouseButtonEvent(event.click[0], event.click[1], 0, 0), false);
        }
        if (event.drag != null && screen != null) {
            double dx = event.drag[0] - mouseX, dy = event.drag[1] - mouseY;
            mouseX = (int) event.drag[0];
            mouseY = (int) event.drag[1];
            screen.mouseDragged(new MouseButtonEvent(event.drag[0], event.drag[1], 0, 0), dx, dy);
        }
        if (event.release != null && screen != null) screen.mouseReleased(new MouseButtonEvent(event.release[0], event.release[1], 0, 0));
        if (event.scroll != null && screen != null) screen.mouseScrolled(event.scroll[0], event.scroll[1], 0, event.scroll[2]);
        if (event.setBlock != null) {
            BlockState state = event.setBlock.state();
            for (BlockPos pos : event.setBlock.positions()) {
                // Neighbours within one block are marked too, so a change on a section border also
                // remeshes the section across it: x = 15 marks the sections at x 0 and 16.
                level.setBlock(pos, state, 3, 512);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++)
                            dirtySections.add(new BlockPos((pos.getX() + dx) & ~15, (pos.getY() + dy) & ~15, (pos.getZ() + dz) & ~15));
            }
        }
        if (event.rain != null) level.setRainLevel(event.rain);
        if (event.thunder != null) level.setThunderLevel(event.thunder);
        if (event.skyFlash != null) level.setSkyFlashTime(event.skyFlash);
        if (event.reload) mc.gameRenderer.onResourceManagerReload(resources);
        for (int i = 0; i < event.ticks; i++) tick();
    }

    /** The main render target's colour, top row first. */
    BufferedImage readBack() {
        int w = main.width, h = main.height;
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4);
        glBindTexture(GL_TEXTURE_2D, ((GlTexture) main.getColorTexture()).glId());
        glGetTexImage(GL_TEXTURE_2D, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        glBindTexture(GL_TEXTURE_2D, 0);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // GL rows start at the bottom, so image row y reads GL row h-1-y; alpha is
                // dropped.
                int i = ((h - 1 - y) * w + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF);
            }
        }
        return image;
    }

    @Override
    public void close() {
        PreparedRenderType.drawer = null;
        draw.close();
        if (oit != null) oit.close();
        sections.close();
        sky.close();
        fog.close();
        renderBuffers.close();
        textures.close();
        lightmap.close();
        overlay.close();
        main.destroyBuffers();
        Minecraft.setInstance(null);
    }
}
