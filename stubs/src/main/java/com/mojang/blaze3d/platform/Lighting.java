// Stand-in for the host's Lighting (host class): the mixin target that receives the level's light directions.
package com.mojang.blaze3d.platform;

import org.joml.Vector3fc;

public class Lighting {
    /**
     * The host calls this each frame with Entry.LEVEL and the level's two light directions. The
     * stand-in keeps no lighting uniform buffer, so the body is empty; the mod's mixin reads the
     * arguments at its head.
     */
    public void updateBuffer(Entry entry, Vector3fc light0, Vector3fc light1) {
    }

    public enum Entry {
        LEVEL
    }
}
