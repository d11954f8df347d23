// Stand-in for Minecraft's Blocks (host class): the block constants, each registered under its id.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft, where the grass block, oak log, iron bars and chorus plant and flower carry
 * state properties (a snowy flag, an axis, side connections, an age), here each of these is a
 * plain Block with no properties, so each has a single state.
 */
public final class Blocks {
    private static final Supplier<Properties> PLANT = () -> Properties.of().noCollision().noOcclusion();
    private static final Supplier<Properties> TORCH_LIKE =
            () -> Properties.of().noCollision().noOcclusion().shape(VoxelShape.box(0.375, 0, 0.375, 0.625, 0.625, 0.625));

    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Properties.of()));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of()));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of()));
    public static final Block PODZOL = register("podzol", new Block(Properties.of()));
    public static final Block MUD = register("mud", new Block(Properties.of()));
    public static final Block CLAY = register("clay", new Block(Properties.of()));
    public static final Block SAND = register("sand", new Block(Properties.of()));
    public static final Block RED_SAND = register("red_sand", new Block(Properties.of()));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of()));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of()));
    public static final Block STONE = register("stone", new Block(Properties.of()));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of()));
    public static final Block DIORITE = register("diorite", new Block(Properties.of()));
    public static final Block GRANITE = register("granite", new Block(Properties.of()));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of()));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of()));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of()));
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of()));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", new Block(Properties.of()));
    public static final Block BRICKS = register("bricks", new Block(Properties.of()));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(Properties.of()));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(Properties.of()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of()));
    public static final Block END_STONE = register("end_stone", new Block(Properties.of()));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", new Block(Properties.of()));
    public static final Block PURPUR_BLOCK = register("purpur_block", new Block(Properties.of()));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of()));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of()));
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of()));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of()));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of()));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().lightLevel(10)));
    public static final Block GLOWSTONE = register("glowstone", new Block(Properties.of().lightLevel(15)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().lightLevel(15)));
    public static final Block GLASS = register("glass", new Block(Properties.of().noOcclusion()));
    public static final Block IRON_BARS = register("iron_bars", new Block(Properties.of().noOcclusion().shape(VoxelShape.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    /**
     * Minecraft's snow is a layer block whose height and shape follow a layers property; here it
     * is a plain block with no properties and one fixed shape one eighth of a block high.
     */
    public static final Block SNOW = register("snow", new Block(Properties.of().noCollision().noOcclusion().shape(VoxelShape.box(0, 0, 0, 1, 0.125, 1))));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().noOcclusion()) {});
    public static final Block SHORT_GRASS = register("short_grass", new VegetationBlock(PLANT.get()) {});
    public static final Block FERN = register("fern", new VegetationBlock(PLANT.get()) {});
    public static final Block POPPY = register("poppy", new VegetationBlock(PLANT.get()) {});
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlant(PLANT.get()));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlant(PLANT.get()));
    /**
     * Minecraft's water and lava are liquid blocks with a level property; here both are plain
     * blocks with no properties, each holding only its fluid's default state.
     */
    public static final Block WATER = register("water", new Block(Properties.of().liquid(Fluids.WATER.defaultFluidState())));
    public static final Block LAVA = register("lava", new Block(Properties.of().liquid(Fluids.LAVA.defaultFluidState()).lightLevel(15)));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of().noCollision().noOcclusion().invisible()));
    public static final Block TORCH = register("torch", new TorchBlock(TORCH_LIKE.get().lightLevel(14)));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(TORCH_LIKE.get().lightLevel(14)));
    public static final Block SOUL_TORCH = register("soul_torch", new TorchBlock(TORCH_LIKE.get().lightLevel(10)));
    public static final Block LANTERN = register("lantern", new Block(Properties.of().noOcclusion().lightLevel(15).shape(VoxelShape.box(0.3125, 0, 0.3125, 0.6875, 0.5625, 0.6875))));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(Properties.of().noOcclusion().lightLevel(10).shape(VoxelShape.box(0.3125, 0, 0.3125, 0.6875, 0.5625, 0.6875))));
    public static final Block END_ROD = register("end_rod", new Block(Properties.of().lightLevel(14).noOcclusion().shape(VoxelShape.box(0.375, 0, 0.375, 0.625, 1, 0.625))));
    /**
     * Minecraft's fire is a fire block with age and side properties; here fire and soul fire are
     * anonymous subclasses of BaseFireBlock given no state properties.
     */
    public static final Block FIRE = register("fire", new BaseFireBlock(Properties.of().noCollision().noOcclusion().lightLevel(15)) {});
    public static final Block SOUL_FIRE = register("soul_fire", new BaseFireBlock(Properties.of().noCollision().noOcclusion().lightLevel(10)) {});
    public static final Block NETHER_PORTAL = register("nether_portal", new NetherPortalBlock(Properties.of().noCollision().noOcclusion().lightLevel(11)));
    public static final Block END_PORTAL = register("end_portal", new Block(Properties.of().noCollision().noOcclusion().lightLevel(15).invisible().shape(VoxelShape.box(0, 0.375, 0, 1, 0.75, 1))));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new EndPortalFrameBlock(Properties.of().noOcclusion().lightLevel(1).shape(VoxelShape.box(0, 0, 0, 1, 0.8125, 1))));
    public static final Block DRAGON_EGG = register("dragon_egg", new Block(Properties.of().noOcclusion().lightLevel(1).shape(VoxelShape.box(0.0625, 0, 0.0625, 0.9375, 1, 0.9375))));
    public static final Block CHORUS_PLANT = register("chorus_plant", new Block(Properties.of().noOcclusion().shape(VoxelShape.box(0.1875, 0, 0.1875, 0.8125, 1, 0.8125))));
    public static final Block CHORUS_FLOWER = register("chorus_flower", new Block(Properties.of().noOcclusion()));

    private Blocks() {
    }

    /** Loads this class, registering every constant above. */
    public static void bootstrap() {
    }

    /** Registers a block under minecraft:{name} (or under {name} when it holds a namespace). */
    public static <B extends Block> B register(String name, B block) {
        Identifier id = name.indexOf(':') >= 0 ? Identifier.parse(name) : Identifier.withDefaultNamespace(name);
        return ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).register(id, block);
    }

    /** Two-block-tall plant; the default state is the lower half. */
    private static final class DoublePlant extends VegetationBlock {
        DoublePlant(Properties properties) {
            super(properties, BlockStateProperties.DOUBLE_BLOCK_HALF);
            setDefault(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
        }
    }
}
