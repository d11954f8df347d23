// Stand-in for Minecraft's Biomes (host class): a few biomes, each held with its key.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Unlike Minecraft, whose Biomes holds only resource keys while the biome data comes from
 * registries, this stub pairs each key with a fixed Biome in a Holder and keeps its own name
 * lookup.
 */
public final class Biomes {
    private static final Map<String, Holder<Biome>> BY_NAME = new LinkedHashMap<>();

    public static final Holder<Biome> PLAINS = register("plains", new Biome(true, 0.8F, 0x78A7FF, 0xC0D8FF, 0x3F76E4));
    public static final Holder<Biome> FOREST = register("forest", new Biome(true, 0.7F, 0x79A6FF, 0xC0D8FF, 0x3F76E4));
    public static final Holder<Biome> DESERT = register("desert", new Biome(false, 2.0F, 0x6EB1FF, 0xC0D8FF, 0x3F76E4));
    public static final Holder<Biome> SNOWY_PLAINS = register("snowy_plains", new Biome(true, 0.0F, 0x7FA1FF, 0xC0D8FF, 0x3F76E4));
    public static final Holder<Biome> NETHER_WASTES = register("nether_wastes", new Biome(false, 2.0F, 0x6EB1FF, 0x330808, 0x3F76E4));
    public static final Holder<Biome> SOUL_SAND_VALLEY = register("soul_sand_valley", new Biome(false, 2.0F, 0x6EB1FF, 0x1B4745, 0x3F76E4));
    public static final Holder<Biome> CRIMSON_FOREST = register("crimson_forest", new Biome(false, 2.0F, 0x6EB1FF, 0x330303, 0x3F76E4));
    public static final Holder<Biome> WARPED_FOREST = register("warped_forest", new Biome(false, 2.0F, 0x6EB1FF, 0x1A051A, 0x3F76E4));
    public static final Holder<Biome> BASALT_DELTAS = register("basalt_deltas", new Biome(false, 2.0F, 0x6EB1FF, 0x685F70, 0x3F76E4));
    public static final Holder<Biome> THE_END = register("the_end", new Biome(false, 0.5F, 0x000000, 0xA080A0, 0x3F76E4));

    private Biomes() {
    }

    private static Holder<Biome> register(String name, Biome biome) {
        ResourceKey<Biome> key = ResourceKey.create(Identifier.withDefaultNamespace("worldgen/biome"), Identifier.withDefaultNamespace(name));
        Holder<Biome> holder = Holder.of(key, biome);
        BY_NAME.put(name, holder);
        return holder;
    }

    /** The biome called {@code name} ("plains", "minecraft:plains", ...), or null. */
    public static Holder<Biome> byName(String name) {
        return BY_NAME.get(name.startsWith("minecraft:") ? name.substring(10) : name);
    }
}
