// Stand-in for Minecraft's Items (host class): the item constants, each registered under its id.
package net.minecraft.world.item;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new Item());
    /**
     * A plain BlockItem; Minecraft's torch item also places the wall torch.
     */
    public static final Item TORCH = register("torch", new BlockItem(Blocks.TORCH));
    public static final Item SOUL_TORCH = register("soul_torch", new BlockItem(Blocks.SOUL_TORCH));
    public static final Item GLOWSTONE = register("glowstone", new BlockItem(Blocks.GLOWSTONE));
    public static final Item SEA_LANTERN = register("sea_lantern", new BlockItem(Blocks.SEA_LANTERN));
    public static final Item END_ROD = register("end_rod", new BlockItem(Blocks.END_ROD));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item());
    public static final Item WATER_BUCKET = register("water_bucket", new Item());
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item());
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item());

    private Items() {
    }

    /** Loads this class, registering every constant above. */
    public static void bootstrap() {
    }

    /** Registers an item under minecraft:{name} (or under {name} when it holds a namespace). */
    public static <I extends Item> I register(String name, I item) {
        Identifier id = name.indexOf(':') >= 0 ? Identifier.parse(name) : Identifier.withDefaultNamespace(name);
        return ((MappedRegistry<Item>) BuiltInRegistries.ITEM).register(id, item);
    }

    /** The block's item, registered under the block's id on first request. */
    public static synchronized Item forBlock(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (BuiltInRegistries.ITEM.containsKey(id)) return BuiltInRegistries.ITEM.getValue(id);
        return register(id.toString(), new BlockItem(block));
    }
}
