// Stand-in for Minecraft's EnvironmentAttributeSystem (host class): a level's environment attributes, with host overrides.
package net.minecraft.world.attribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EnvironmentAttributeSystem {
    private final Level level;
    private final Map<EnvironmentAttribute<?>, Object> overrides = new ConcurrentHashMap<>();

    public EnvironmentAttributeSystem(Level level) {
        this.level = level;
    }

    public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 position) {
        return getValue(attribute, position, 0.0F);
    }

    @SuppressWarnings("unchecked")
    public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 position, float partialTick) {
        Object fixed = overrides.get(attribute);
        return fixed != null ? (V) fixed : attribute.sample(level, position, partialTick);
    }

    /** Makes {@code attribute} answer {@code value} everywhere until cleared. */
    public <V> void set(EnvironmentAttribute<V> attribute, V value) {
        overrides.put(attribute, value);
    }

    public void clear(EnvironmentAttribute<?> attribute) {
        overrides.remove(attribute);
    }
}
