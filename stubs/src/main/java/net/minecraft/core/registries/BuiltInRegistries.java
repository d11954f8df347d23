// Stand-in for Minecraft's BuiltInRegistries (host class): the block and item registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new MappedRegistry<>(Identifier.withDefaultNamespace("air"));
    public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>(Identifier.withDefaultNamespace("air"));

    private BuiltInRegistries() {
    }

    /** Registers every block and item constant; call once before looking values up by id. */
    public static void bootstrap() {
        Blocks.bootstrap();
        Items.bootstrap();
    }
}
