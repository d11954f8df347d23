/*
 * Renders scenes through StandIn under different brimevo.json settings and compares pairs of
 * images with WorldFrameTest.changed, covering plant wind, the metal highlight, a normal map
 * beside a sprite, and the grass shadow pass. Two tests instead run the game once, load the nested
 * Rules class through the game's class loader, and compare the alpha markers TerrainTags writes
 * onto a white quad against fixed strings. The scenes are JSON templates filled by
 * String.formatted, so the order of their %d and %s arguments must match the placeholders.
 */
package dev.brimevo;

import static dev.brimevo.WorldFrameTest.changed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.Fluids;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import standin.loader.Launcher;

class TerrainTest {
    /** A bush of leaves and short grass on a dirt floor, seen from above. */
    private static final String PLANTS = """
            {"camera": [0.5, 67, -3], "pitch": 40, "frames": 2, "gameTime": %d, "blocks": [
             {"block": "minecraft:dirt", "from": [-12, 60, -8], "to": [12, 63, 20]},
             {"block": "minecraft:short_grass", "from": [-4, 64, 1], "to": [4, 64, 3]},
             {"block": "minecraft:oak_leaves", "from": [-1, 64, 4], "to": [1, 65, 5]}]}""";
    /** A floor of the given block in the sun, the camera looking down on it. */
    private static final String FLOOR = """
            {"dayTime": %d, "camera": [0.5, 70, -3], "pitch": 55, "frames": 2, "blocks": [
             {"block": "minecraft:dirt", "from": [-12, 60, -8], "to": [12, 63, 20]},
             {"block": "minecraft:%s", "from": [-3, 64, -1], "to": [4, 64, 6]}]}""";

    /**
     * Each call is a complete run in a new temporary directory, with the config written to
     * config/brimevo.json, so no run sees files left by another.
     */
    private static BufferedImage frame(String scene, String config) throws Exception {
        return StandIn.start(scene, Map.of("config/brimevo.json", config)).image();
    }

    @Test
    void grassAndLeavesSwayInTheWind() throws Exception {
        // Both wind settings render the same pair of game times, 0 and 30. With wind on, over 1%
        // of the top half of the frame must change. With it off, none of it may, so anything else
        // that moved with game time would fail the off case.
        for (String wind : new String[] {"true", "false"}) {
            String config = "{\"plantWind\": " + wind + "}";
            double moved = changed(frame(PLANTS.formatted(0), config), frame(PLANTS.formatted(30), config), 0, 0, 1, 0.5);
            assertTrue(wind.equals("true") ? moved > 0.01 : moved == 0, "plantWind " + wind + ": " + moved);
        }
    }

    @Test
    void metalAnswersTheSun() throws Exception {
        String scene = FLOOR.formatted(6000, "iron_block");
        // "on" passes an empty config, so it gets the default materialResponse, which the test
        // expects to be on; "off" turns the setting off explicitly.
        BufferedImage on = frame(scene, "{}"), off = frame(scene, "{\"materialResponse\": false}");
        // The iron box must change in over 30% of its pixels, while the dirt in the bottom quarter
        // must show no clear change at all (changed returns exactly 0).
        assertTrue(changed(on, off, 0.45, 0.45, 0.75, 0.66) > 0.3, "a highlight on the near iron");
        assertEquals(0, changed(on, off, 0, 0.75, 1, 1), "the dirt below stays");
    }

    @Test
    void aNormalMapBesideASpriteIsPickedUp() throws Exception {
        // Test resources hold assets/minecraft/textures/block/clay_n.png: a plain normal that
        // tilts the clay away from the morning sun, towards the evening sun.
        String morning = FLOOR.formatted(3000, "clay"), evening = FLOOR.formatted(9000, "clay"), off = "{\"materialResponse\": false}";
        // This run has no config file, so the default settings apply, and its log must report
        // exactly one sprite in the material companion atlases.
        Launcher.Result on = StandIn.start(morning, Map.of());
        assertTrue(on.log().contains("Material companion atlases loaded: 1 sprites"), on.log());
        // Both times of day use the same box, which must change by over 90% in the morning and by
        // under 10% in the evening. A normal map that only switched shading on or off, without a
        // direction, would fail one of the two.
        assertTrue(changed(on.image(), frame(morning, off), 0.3, 0.3, 0.7, 0.6) > 0.9, "changed in the morning");
        assertTrue(changed(frame(evening, "{}"), frame(evening, off), 0.3, 0.3, 0.7, 0.6) < 0.1, "hardly in the evening");
    }

    @Test
    void grassCastsItsLighterShadowInItsOwnPass() throws Exception {
        String scene = """
                {"dayTime": 10000, "camera": [0.5, 69, -4], "pitch": 40, "frames": 2, "blocks": [
                 {"block": "minecraft:stone", "from": [-12, 60, -8], "to": [12, 63, 20]},
                 {"block": "minecraft:tall_grass", "from": [-3, 64, 2], "to": [3, 64, 4]},
                 {"block": "minecraft:tall_grass", "from": [-3, 65, 2], "to": [3, 65, 4], "properties": {"half": "upper"}}]}""";
        BufferedImage pass = frame(scene, "{}"), solid;
        // The property is read inside this same JVM by the run that follows; the finally block
        // clears it so later tests are not rendered with it.
        System.setProperty("nahr.referenceGrassOpacity", "true");
        try {
            solid = frame(scene, "{}");
        } finally {
            System.clearProperty("nahr.referenceGrassOpacity");
        }
        // The grass region must change in over 5% of its pixels between the grass pass and the
        // reference opacity.
        assertTrue(changed(pass, solid, 0.2, 0.25, 0.7, 0.5) > 0.05);
    }

    /** The markers TerrainTags gives, worked out in the game's classes (see Rules). */
    private static String rules(String group) throws Exception {
        // This run is made only so that it leaves the game's class loader as the thread's context
        // loader, which the next line relies on.
        StandIn.start("{\"frames\": 1}", Map.of());
        ClassLoader game = Thread.currentThread().getContextClassLoader();
        // Class.forName with initialize set to true loads Rules through the game loader, and the
        // named public static no-argument method is called reflectively. The cast works across
        // loaders because String comes from the bootstrap loader.
        return (String) Class.forName("dev.brimevo.TerrainTest$Rules", true, game).getMethod(group).invoke(null);
    }

    @Test
    void eachFamilyOfBlocksGetsItsMarker() throws Exception {
        // Each entry is a block's registry path and the marker for its default state at height 1
        // with a sprite named "x", all taken in the Overworld. Compare end_stone 248 here with 243
        // in the End list of the next test.
        assertEquals("oak_leaves 250, short_grass 223, fern 223, poppy 239, iron_block 252, polished_andesite 251, "
                + "smooth_stone 251, oak_log 249, oak_planks 249, stone 248, deepslate 248, sand 248, stone_bricks 248, "
                + "nether_portal 247, fire 245, soul_fire 245, end_stone 248, obsidian 255, dirt 255, glass 255",
                rules("families"));
    }

    @Test
    void theEndTheEyeWaterAndHeightChangeTheMarker() throws Exception {
        // The End list is taken with an End level set, and everything after it with the Overworld
        // set again. The three grass numbers are heights 0, 0.5 and 1; the tall grass and poppy
        // pairs are heights 0 and 1.
        assertEquals("end: end_stone 243, end_stone_bricks 243, obsidian 242, crying_obsidian 242, bedrock 242, "
                + "dragon_egg 242, purpur_block 241, chorus_plant 240, chorus_flower 240, oak_leaves 250; "
                + "frame 255, eye on an empty frame 255, frame with its eye 255, its eye 244; "
                + "plant in water 255; grass 208 216 223, tall grass 208 223 upper 223 223, poppy 224 239; "
                + "wind at -16 64 -32 true, at 0 64 0 false", rules("states"));
    }

    /**
     * Loaded by the game's class loader (the mod's classes are only whole there), so it calls
     * TerrainTags as the section compiler's join does.
     */
    public static final class Rules {
        /**
         * The level is set before any marker is read, because the End and Overworld results differ
         * for the same blocks.
         */
        public static String families() {
            level(Level.OVERWORLD, DimensionType.OVERWORLD);
            return markers(Blocks.OAK_LEAVES, Blocks.SHORT_GRASS, Blocks.FERN, Blocks.POPPY, Blocks.IRON_BLOCK,
                    Blocks.POLISHED_ANDESITE, Blocks.SMOOTH_STONE, Blocks.OAK_LOG, Blocks.OAK_PLANKS, Blocks.STONE,
                    Blocks.DEEPSLATE, Blocks.SAND, Blocks.STONE_BRICKS, Blocks.NETHER_PORTAL, Blocks.FIRE,
                    Blocks.SOUL_FIRE, Blocks.END_STONE, Blocks.OBSIDIAN, Blocks.DIRT, Blocks.GLASS);
        }

        public static String states() {
            level(Level.END, DimensionType.END);
            String end = "end: " + markers(Blocks.END_STONE, Blocks.END_STONE_BRICKS, Blocks.OBSIDIAN,
                    Blocks.CRYING_OBSIDIAN, Blocks.BEDROCK, Blocks.DRAGON_EGG, Blocks.PURPUR_BLOCK,
                    Blocks.CHORUS_PLANT, Blocks.CHORUS_FLOWER, Blocks.OAK_LEAVES);
            // The level must be switched back here: frame, water, grass and wind are expected with
            // Overworld markers.
            level(Level.OVERWORLD, DimensionType.OVERWORLD);
            BlockState frame = Blocks.END_PORTAL_FRAME.defaultBlockState();
            BlockState eyed = frame.setValue(EndPortalFrameBlock.HAS_EYE, true);
            BlockState upper = Blocks.TALL_GRASS.defaultBlockState()
                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
            // An anonymous VegetationBlock whose properties carry a water fluid state, so it acts
            // as a plant in water without being placed in a world.
            Block wet = new VegetationBlock(Block.Properties.of().liquid(Fluids.WATER.defaultFluidState())) {};
            BlockState grass = Blocks.SHORT_GRASS.defaultBlockState(), tall = Blocks.TALL_GRASS.defaultBlockState();
            // The same frame states are tagged once with the "frame" sprite and once with EYE, so
            // the sprite name alone separates the frame from its eye. Only the eye sprite on a
            // frame that has its eye gives a value other than 255.
            return end + "; frame " + marker(frame, 1, "frame") + ", eye on an empty frame " + marker(frame, 1, EYE)
                    + ", frame with its eye " + marker(eyed, 1, "frame") + ", its eye " + marker(eyed, 1, EYE)
                    + "; plant in water " + marker(wet.defaultBlockState(), 1, "plant")
                    + "; grass " + marker(grass, 0, "x") + " " + marker(grass, 0.5f, "x") + " " + marker(grass, 1, "x")
                    + ", tall grass " + marker(tall, 0, "x") + " " + marker(tall, 1, "x")
                    + " upper " + marker(upper, 0, "x") + " " + marker(upper, 1, "x")
                    + ", poppy " + marker(Blocks.POPPY.defaultBlockState(), 0, "x") + " "
                    + marker(Blocks.POPPY.defaultBlockState(), 1, "x")
                    + "; wind at -16 64 -32 " + TerrainTags.hasWind(new BlockPos(-16, 64, -32))
                    + ", at 0 64 0 " + TerrainTags.hasWind(new BlockPos(0, 64, 0));
        }

        private static final String EYE = "block/end_portal_frame_eye";

        /**
         * The Minecraft singleton is created only on the first call; later calls replace just its
         * level, so each switch of dimension keeps the same instance.
         */
        private static void level(net.minecraft.resources.ResourceKey<Level> key, DimensionType type) {
            if (Minecraft.getInstance() == null) Minecraft.setInstance(new Minecraft());
            Minecraft.getInstance().level = new ClientLevel(key, type);
        }

        private static String markers(Block... blocks) {
            StringBuilder out = new StringBuilder();
            for (Block block : blocks) {
                // The separator is added only once the builder holds text, so the first block gets
                // no leading ", ".
                out.append(out.length() > 0 ? ", " : "").append(BuiltInRegistries.BLOCK.getKey(block).getPath())
                        .append(' ').append(marker(block.defaultBlockState(), 1, "x"));
            }
            return out.toString();
        }

        /** The alpha TerrainTags gives a white quad at height y in the block, drawn with the named sprite. */
        private static int marker(BlockState state, float y, String sprite) {
            // A one-element array lets the lambda store a result that this method then returns; it
            // stays 0 if the output never forwards the quad.
            int[] alpha = new int[1];
            Vector3f corner = new Vector3f(0, y, 0);
            // Every call uses a 16x16 sprite at the atlas origin, and only its identifier changes,
            // so TerrainTags can tell sprites apart only by name.
            TextureAtlasSprite tile = new TextureAtlasSprite(new SpriteContents(Identifier.withDefaultNamespace(sprite), 16, 16), 0, 0, 16, 16);
            QuadInstance white = new QuadInstance();
            // All four vertex colours start at alpha 255, so a result of 255 means the marker
            // alpha equals the input alpha.
            for (int i = 0; i < 4; i++) white.setColor(i, 0xFFFFFFFF);
            // Placed at (-3, 70, -20): sections there start at (-16, 64, -32).
            TerrainTags.output((x, yy, z, quad, instance) -> alpha[0] = instance.getColor(0) >>> 24, state, new BlockPos(-3, 70, -20))
                    .put(13, 6, 12, new BakedQuad(corner, corner, corner, corner, new BakedQuad.MaterialInfo(tile)), white);
            // The value is the top byte of vertex 0's colour, taken with >>> 24 so it lies in
            // 0..255 rather than being sign-extended.
            return alpha[0];
        }
    }
}
