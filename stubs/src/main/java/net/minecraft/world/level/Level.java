// Stand-in for Minecraft's Level (host class): a dimension's chunks, entities, time, weather and plain light rules.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {
    private static final Identifier DIMENSION_REGISTRY = Identifier.withDefaultNamespace("dimension");
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem(this);
    private Function<BlockPos, Holder<Biome>> biomes;
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float oRainLevel;
    private float thunderLevel;
    private float oThunderLevel;
    private int seaLevel = 63;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        // Every position shares one biome, chosen from the dimension key, until setBiome or
        // setBiomes replaces it; in Minecraft the biome varies with position.
        Holder<Biome> biome = dimension.equals(NETHER) ? Biomes.NETHER_WASTES : dimension.equals(END) ? Biomes.THE_END : Biomes.PLAINS;
        this.biomes = pos -> biome;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    // ---- time and weather ----

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long ticks) {
        gameTime = ticks;
    }

    /** Time of day in ticks (0 = sunrise, 6000 = noon, 18000 = midnight), counting whole days. */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long ticks) {
        dayTime = ticks;
    }

    public float getRainLevel(float partialTick) {
        return oRainLevel + (rainLevel - oRainLevel) * partialTick;
    }

    /** Sets the rain level 0..1 (both this and last tick's value). */
    public void setRainLevel(float level) {
        rainLevel = oRainLevel = Math.max(0, Math.min(1, level));
    }

    public float getThunderLevel(float partialTick) {
        return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick);
    }

    /** Sets the thunder level 0..1 (felt only while it rains). */
    public void setThunderLevel(float level) {
        thunderLevel = oThunderLevel = Math.max(0, Math.min(1, level));
    }

    /** Keeps this tick's rain and thunder as the previous tick's values. */
    public void tickWeather() {
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
    }

    /** One game tick: advances game time and (with ADVANCE_TIME on) day time, keeps weather, ticks every entity. */
    public void tick() {
        gameTime++;
        if (gameRules.get(GameRules.ADVANCE_TIME)) dayTime++;
        tickWeather();
        for (Entity entity : entities) entity.tick();
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    /**
     * No sky-light or ceiling check here, unlike Minecraft, which reports thunder only in
     * dimensions that have sky light and no ceiling.
     */
    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    // ---- height ----

    public int getMinY() {
        return dimensionType.minY();
    }

    /** Highest block Y inside the level (inclusive). */
    public int getMaxY() {
        return dimensionType.minY() + dimensionType.height() - 1;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    public void setSeaLevel(int y) {
        seaLevel = y;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    // ---- chunks and blocks ----

    private static long chunkKey(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(chunkKey(chunkX, chunkZ));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The loaded chunk at chunk coordinates (x, z), or a detached empty chunk when none is loaded. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        LevelChunk chunk = chunks.get(chunkKey(chunkX, chunkZ));
        return chunk != null ? chunk : new LevelChunk(this, chunkX, chunkZ);
    }

    /** The chunk at (x, z), created empty and loaded if it was not. */
    public LevelChunk loadChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(chunkKey(chunkX, chunkZ), k -> new LevelChunk(this, chunkX, chunkZ));
    }

    public LevelChunk unloadChunk(int chunkX, int chunkZ) {
        return chunks.remove(chunkKey(chunkX, chunkZ));
    }

    public List<LevelChunk> loadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk != null ? chunk.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Puts {@code state} at {@code pos}, loading its chunk if needed; false when nothing changed or
     * the position is outside the build height.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int maxUpdateDepth) {
        // flags and maxUpdateDepth are ignored here, so no neighbour updates, shape updates or
        // client sync happen; in Minecraft the flags choose which of these run.
        if (isOutsideBuildHeight(pos.getY())) return false;
        LevelChunk chunk = loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk.setBlockState(pos, state) != state;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk != null ? chunk.getBlockEntity(pos) : null;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockEntity(blockEntity);
    }

    /** One above the highest block of {@code type} in column (x, z), or getMinY() for an empty or unloaded column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunks.get(chunkKey(x >> 4, z >> 4));
        return chunk != null ? chunk.getHeight(type, x & 15, z & 15) : getMinY();
    }

    // ---- biome, sky and light ----

    public Holder<Biome> getBiome(BlockPos pos) {
        return biomes.apply(pos);
    }

    public void setBiome(Holder<Biome> biome) {
        biomes = pos -> biome;
    }

    public void setBiomes(Function<BlockPos, Holder<Biome>> rule) {
        biomes = rule;
    }

    /** Whether nothing that blocks motion (or a fluid) is above {@code pos}. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /**
     * Light 0..15. Sky: 15 under open sky, one less per block below the column's motion-blocking
     * top, 0 in dimensions without sky light. Block: the brightest nearby emitter less its
     * Manhattan distance.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            if (!dimensionType.hasSkyLight()) return 0;
            // Sky light here is 15 less the depth below the column's top, even in open air under
            // an overhang; Minecraft spreads sky light sideways through air and stops it at opaque
            // blocks. Example: top 70, y 64 gives 15 - 6 = 9.
            int top = getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
            return Math.max(0, Math.min(15, 15 - (top - pos.getY())));
        }
        // Block light here ignores walls: it is each emitter's level less its Manhattan distance,
        // with no blocking by opaque blocks as in Minecraft's light engine. Example: an emitter of
        // 14 three blocks away gives 11.
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        int[] light = {0};
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LevelChunk chunk = chunks.get(chunkKey(cx + dx, cz + dz));
                if (chunk == null) continue;
                chunk.findBlockLightSources((p, s) -> {
                    int d = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY()) + Math.abs(p.getZ() - pos.getZ());
                    light[0] = Math.max(light[0], s.getLightEmission() - d);
                });
            }
        }
        return Math.max(0, Math.min(15, light[0]));
    }

    // ---- entities ----

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        entity.setLevel(this);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getEntities() {
        return entities;
    }

    // ---- ray casts ----

    /** Walks the blocks along the segment and returns the first shape (or fluid, as asked) it enters. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int steps = 0; steps < 100000; steps++) {
            BlockHitResult hit = clipBlock(context, pos.set(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1) break;
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                if (ty > 1) break;
                y += sy;
                ty += tdy;
            } else {
                if (tz > 1) break;
                z += sz;
                tz += tdz;
            }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, nearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = context.block() == ClipContext.Block.COLLIDER ? state.getCollisionShape(this, pos) : state.getShape(this, pos);
        // Only the shape's overall bounds are tested, so a ray through an empty corner of a stair
        // or fence shape still hits; Minecraft clips against each box of the shape.
        BlockHitResult best = hitBox(shape.isEmpty() ? null : shape.bounds(), pos, from, to);
        FluidState fluid = state.getFluidState();
        boolean fluidCounts = switch (context.fluid()) {
            case NONE -> false;
            case SOURCE_ONLY -> fluid.isSource();
            case ANY -> !fluid.isEmpty();
            case WATER -> fluid.is(net.minecraft.tags.FluidTags.WATER);
        };
        if (fluidCounts) {
            BlockHitResult f = hitBox(new AABB(0, 0, 0, 1, fluid.getHeight(this, pos), 1), pos, from, to);
            if (f != null && (best == null || from.distanceToSqr(f.getLocation()) < from.distanceToSqr(best.getLocation()))) best = f;
        }
        return best;
    }

    private static BlockHitResult hitBox(AABB local, BlockPos pos, Vec3 from, Vec3 to) {
        if (local == null) return null;
        AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
        var at = box.clip(from, to);
        if (at.isEmpty()) return null;
        Vec3 p = at.get();
        double e = 1.0E-7;
        Direction face;
        // The face is guessed from which side the hit point lies on, checking x, then y, then z.
        // At an edge or corner this can name a face the ray did not enter, whereas Minecraft takes
        // the face the ray actually crosses.
        if (Math.abs(p.x - box.minX) < e) face = Direction.WEST;
        else if (Math.abs(p.x - box.maxX) < e) face = Direction.EAST;
        else if (Math.abs(p.y - box.minY) < e) face = Direction.DOWN;
        else if (Math.abs(p.y - box.maxY) < e) face = Direction.UP;
        else if (Math.abs(p.z - box.minZ) < e) face = Direction.NORTH;
        else if (Math.abs(p.z - box.maxZ) < e) face = Direction.SOUTH;
        else {
            Vec3 d = from.subtract(to);
            face = nearest(d.x, d.y, d.z);
        }
        return new BlockHitResult(p, face, pos.immutable(), false);
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
