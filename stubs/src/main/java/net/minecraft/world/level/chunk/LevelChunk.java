// Stand-in for Minecraft's LevelChunk (host class): the blocks, block entities and heightmaps of one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;
    /** Non-air blocks only. */
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Set<BlockPos> lightSources = new HashSet<>();
    /** Per heightmap type and column (x + z * 16): one above the highest counted block, or minY. */
    private final int[][] heights = new int[Heightmap.Types.values().length][256];

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        for (int[] h : heights) java.util.Arrays.fill(h, level.getMinY());
    }

    public Level getLevel() {
        return level;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public synchronized BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Stores {@code state} at {@code pos} (which must lie in this chunk) and returns the previous state. */
    public synchronized BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockPos key = pos.immutable();
        BlockState old = state.isAir() ? blocks.remove(key) : blocks.put(key, state);
        if (old == null) old = Blocks.AIR.defaultBlockState();
        // A block that carries a block entity gets its own when set (only the end portal's is drawn here).
        if (state.is(Blocks.END_PORTAL)) blockEntities.put(key, new TheEndPortalBlockEntity(key, state));
        else if (old.is(Blocks.END_PORTAL)) blockEntities.remove(key);
        if (state.getLightEmission() > 0) lightSources.add(key);
        else lightSources.remove(key);
        updateHeights(key, state);
        // This returns the old state even when it equals the new one; Minecraft's chunk returns
        // null then.
        return old;
    }

    private void updateHeights(BlockPos pos, BlockState state) {
        int column = (pos.getX() & 15) + (pos.getZ() & 15) * 16;
        for (Heightmap.Types type : Heightmap.Types.values()) {
            int[] h = heights[type.ordinal()];
            if (type.isOpaque(state)) {
                if (pos.getY() + 1 > h[column]) h[column] = pos.getY() + 1;
            } else if (pos.getY() + 1 == h[column]) {
                int y = pos.getY() - 1;
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.getX(), y, pos.getZ());
                while (y >= level.getMinY() && !type.isOpaque(getBlockState(p.setY(y)))) y--;
                h[column] = y + 1;
            }
        }
    }

    /** One above the highest block of {@code type} in the column at local (x, z), or the level's minimum Y. */
    public synchronized int getHeight(Heightmap.Types type, int localX, int localZ) {
        // This is one above the top block here; Minecraft's chunk getHeight returns the top
        // block's own Y, one less.
        return heights[type.ordinal()][(localX & 15) + (localZ & 15) * 16];
    }

    public synchronized Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(blockEntities));
    }

    public synchronized BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public synchronized void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public synchronized void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    /** Visits every light-emitting block of this chunk. */
    public void findBlockLightSources(BiConsumer<BlockPos, BlockState> visitor) {
        Map<BlockPos, BlockState> found = new LinkedHashMap<>();
        synchronized (this) {
            for (BlockPos pos : lightSources) found.put(pos, blocks.get(pos));
        }
        found.forEach(visitor);
    }

    /** A copy of every non-air block of this chunk. */
    public synchronized Map<BlockPos, BlockState> getBlocks() {
        return new HashMap<>(blocks);
    }
}
