// Stand-in for Minecraft's ClientChunkCache (host class): the client level's chunk loading and unloading.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    /**
     * Announces chunk (x, z) as (re)loaded with its current contents and returns it; the chunk is
     * created empty if it was not loaded. The host calls this after filling a chunk.
     */
    public LevelChunk replaceWithPacketData(int chunkX, int chunkZ) {
        return level.loadChunk(chunkX, chunkZ);
    }

    /** Unloads chunk (x, z). */
    public void drop(int chunkX, int chunkZ) {
        level.unloadChunk(chunkX, chunkZ);
    }
}
