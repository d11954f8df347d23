// Stand-in for Minecraft's Fluid (host class): a fluid kind and the tags it carries.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final Set<TagKey<Fluid>> tags;

    public Fluid(String name, Set<TagKey<Fluid>> tags) {
        this.name = name;
        // Fixed here; the game loads tags from data.
        this.tags = Set.copyOf(tags);
    }

    public String getName() {
        return name;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    /** The source state of this fluid (amount 8). */
    public FluidState defaultFluidState() {
        return this == Fluids.EMPTY ? FluidState.EMPTY : new FluidState(this, 8, true);
    }

    @Override
    public String toString() {
        return "Fluid[" + name + "]";
    }
}
