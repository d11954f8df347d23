// Stand-in for Minecraft's IntegratedServer (host class): the single-player server and its levels.
package net.minecraft.client.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class IntegratedServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** Runs the task as server work; this stand-in has no separate server thread, so it runs at once. */
    public void execute(Runnable task) {
        // Minecraft queues it from other threads.
        task.run();
    }
}
