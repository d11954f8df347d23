// Stand-in for Minecraft's FluidTags (host class): the water and lava fluid tags.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private static final Identifier REGISTRY = Identifier.withDefaultNamespace("fluid");

    public static final TagKey<Fluid> WATER = TagKey.create(REGISTRY, Identifier.withDefaultNamespace("water"));
    public static final TagKey<Fluid> LAVA = TagKey.create(REGISTRY, Identifier.withDefaultNamespace("lava"));

    private FluidTags() {
    }
}
