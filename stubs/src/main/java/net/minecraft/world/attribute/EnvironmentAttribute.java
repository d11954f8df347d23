// Stand-in for Minecraft's EnvironmentAttribute (host class): a named environment value and the rule that samples it.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EnvironmentAttribute<T> {
    /** Computes the attribute for a level at a position and partial tick. */
    public interface Sampler<T> {
        T sample(Level level, Vec3 position, float partialTick);
    }

    private final String name;
    private final Sampler<T> sampler;

    public EnvironmentAttribute(String name, Sampler<T> sampler) {
        this.name = name;
        this.sampler = sampler;
    }

    public String getName() {
        return name;
    }

    public T sample(Level level, Vec3 position, float partialTick) {
        return sampler.sample(level, position, partialTick);
    }

    @Override
    public String toString() {
        return "EnvironmentAttribute[" + name + "]";
    }
}
