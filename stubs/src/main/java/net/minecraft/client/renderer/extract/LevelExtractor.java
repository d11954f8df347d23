// Stand-in for Minecraft's LevelExtractor (host class): tracks the level the renderer draws and full rebuilds of it.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.multiplayer.ClientLevel;

public class LevelExtractor {
    private ClientLevel level;
    private int rebuilds;

    public LevelExtractor() {}

    /** A new level (or null): everything is rebuilt. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        rebuilds++;
    }

    /** Everything is to be rebuilt (e.g. after a resource reload). */
    public void allChanged() {
        rebuilds++;
    }

    public ClientLevel level() { return level; }

    /** How many full rebuilds were asked for so far; the host's mesher compares it with what it last built. */
    public int rebuilds() { return rebuilds; }
}
