// Stand-in for Minecraft's ClientLevel (host class): the level the client shows, with its chunk cache and sky flash.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private int skyFlashTime;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType);
    }

    /** A block change made on the client. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int maxUpdateDepth) {
        return super.setBlock(pos, state, flags, maxUpdateDepth);
    }

    /** A block change confirmed by the server. */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        super.setBlock(pos, state, flags, 512);
    }

    /** Packed light for meshing: block light << 4 | sky light << 20, from getBrightness. */
    @Override
    public int getLightCoords(BlockPos pos) {
        return getBrightness(LightLayer.BLOCK, pos) << 4 | getBrightness(LightLayer.SKY, pos) << 20;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getEntities();
    }

    /** Time of day of the overworld clock, in ticks. */
    public long getOverworldClockTime() {
        return getDayTime();
    }

    /** One game tick, also fading the sky flash. */
    @Override
    public void tick() {
        super.tick();
        if (skyFlashTime > 0) skyFlashTime--;
    }

    /** Ticks left of the lightning flash in the sky (0 = none). */
    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    public void setSkyFlashTime(int ticks) {
        skyFlashTime = ticks;
    }
}
