// Stand-in for Minecraft's EnvironmentAttributeProbe (host class): environment attributes read at the camera.
package net.minecraft.world.attribute;

import net.minecraft.client.Camera;
import net.minecraft.world.level.Level;

public class EnvironmentAttributeProbe {
    private final Camera camera;

    public EnvironmentAttributeProbe(Camera camera) {
        this.camera = camera;
    }

    /** The attribute at the camera's position in the camera's level; null when the camera has no level. */
    public <V> V getValue(EnvironmentAttribute<V> attribute, float partialTick) {
        Level level = camera.level();
        if (level == null) return null;
        return level.environmentAttributes().getValue(attribute, camera.position(), partialTick);
    }
}
