package dev.brimevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each test renders the same scene with a feature on and off and compares the two images.
 */
class LightTest {
    /** A stone floor at y 63 at night; the camera looks straight down on it (screen right is -X, up is +Z). */
    static final String NIGHT_FLOOR = """
            {"dayTime": 18000, "camera": [0.5, %d, 0.5], "pitch": 90, "frames": %d, %s
             "blocks": [{"block": "minecraft:stone", "from": [-20, 60, -20], "to": [20, 63, 20]}%s]}""";

    /** Mean of a channel (16 red, 8 green, 0 blue, -1 all three) over a box given in fractions of the frame. */
    static double mean(BufferedImage image, int channel, double x0, double y0, double x1, double y1) {
        // An empty box leaves n at 0, so the result is NaN and every comparison against it fails.
        double sum = 0;
        int n = 0;
        for (int y = (int) (y0 * image.getHeight()); y < (int) (y1 * image.getHeight()); y++) {
            for (int x = (int) (x0 * image.getWidth()); x < (int) (x1 * image.getWidth()); x++, n++) {
                int p = image.getRGB(x, y);
                // The shift binds before the mask, so this reads (p >> channel) & 255. Channel -1
                // averages red, green and blue.
                sum += channel >= 0 ? p >> channel & 255 : ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255)) / 3.0;
            }
        }
        return sum / n;
    }

    static BufferedImage run(String scene, String config) throws Exception {
        return StandIn.start(scene, Map.of("config/brimevo.json", config)).image();
    }

    @Test
    void sunShadowsFallAwayFromTheSunNearAndFarAndGoWhenOff() throws Exception {
        // Mid-morning: the sun stands high toward +X, so shadows fall toward -X (screen right). The
        // pillar 8 blocks ahead lies in the near map, the box 30 blocks further only in the wide one.
        String scene = """
                {"dayTime": 4000, "camera": [0.5, 76, -8], "pitch": 30, "frames": 2,
                 "blocks": [{"block": "minecraft:stone", "from": [-24, 60, -16], "to": [24, 63, 48]},
                  {"block": "minecraft:stone_bricks", "from": [-3, 64, 0], "to": [-3, 68, 0]},
                  {"block": "minecraft:stone_bricks", "from": [6, 64, 28], "to": [8, 68, 36]}]}""";
        // A shadowed box must be darker than 60% of the same box with sun shadows off.
        BufferedImage on = run(scene, "{}"), off = run(scene, "{\"sunShadows\": false}");
        assertTrue(mean(on, -1, .62, .82, .66, .84) < .6 * mean(off, -1, .62, .82, .66, .84), "near pillar's shadow");
        assertTrue(mean(on, -1, .445, .32, .465, .345) < .6 * mean(off, -1, .445, .32, .465, .345), "far box's shadow");
        // The sun side may differ by at most 2 of 255.
        assertEquals(mean(off, -1, .52, .82, .56, .84), mean(on, -1, .52, .82, .56, .84), 2, "the sun side stays lit");
        assertEquals(mean(off, -1, .38, .32, .42, .345), mean(on, -1, .38, .32, .42, .345), 2, "the sun side stays lit");
    }

    @Test
    void aPlacedTorchShadesAndTintsTheFloorAndAHeldTorchLightsAroundThePlayer() throws Exception {
        // The torch is placed as the game places blocks, beside a stone block on its +X side.
        String torch = NIGHT_FLOOR.formatted(74, 3, "\"events\": [{\"frame\": 1, \"setBlock\": {\"block\": \"minecraft:torch\", \"from\": [0, 64, 0], \"to\": [0, 64, 0]}}],",
                ", {\"block\": \"minecraft:stone\", \"from\": [2, 64, 0], \"to\": [2, 64, 0]}");
        BufferedImage on = run(torch, "{}"), off = run(torch, "{\"localShadows\": false}");
        // Channel 16 is red: the floor beyond the stone block must lose at least 15% of its red.
        assertTrue(mean(on, 16, .2, .45, .35, .55) < .85 * mean(off, 16, .2, .45, .35, .55), "the block's shadow beyond it");
        assertEquals(mean(off, 16, .55, .45, .62, .55), mean(on, 16, .55, .45, .62, .55), 2, "the lit side keeps its red");
        // Channel 0 is blue. On the lit side red holds while blue drops by more than 3, which is
        // the warmer tint.
        assertTrue(mean(on, 0, .55, .45, .62, .55) < mean(off, 0, .55, .45, .62, .55) - 3, "and turns warmer");

        String held = "{\"dayTime\": 18000, \"camera\": [0.5, 66, 0.5], \"pitch\": 90, \"frames\": 2, %s"
                + " \"blocks\": [{\"block\": \"minecraft:stone\", \"from\": [-16, 60, -16], \"to\": [16, 63, 16]}]}";
        double lit = mean(run(held.formatted("\"held\": \"minecraft:torch\","), "{}"), -1, .3, .3, .6, .7);
        // The held torch must make the floor more than three times as bright as the same scene
        // with nothing held.
        assertTrue(lit > 3 * mean(run(held.formatted(""), "{}"), -1, .3, .3, .6, .7), "the held torch lights the floor");
    }

    @Test
    void anEntityCastsAShadowThatGoesWithEntityShadowsOff() throws Exception {
        String scene = """
                {"dayTime": 4000, "camera": [0.5, 72, -3], "pitch": 45, "frames": 2,
                 "blocks": [{"block": "minecraft:stone", "from": [-16, 60, -16], "to": [16, 63, 24]}],
                 "entities": [{"type": "enderman", "pos": [0.5, 64, 3.5], "yaw": 180}]}""";
        BufferedImage on = run(scene, "{}"), off = run(scene, "{\"entityShadows\": false}");
        assertTrue(mean(on, -1, .53, .565, .55, .58) < .6 * mean(off, -1, .53, .565, .55, .58), "its shadow toward -X");
        assertEquals(mean(off, -1, .42, .565, .46, .58), mean(on, -1, .42, .565, .46, .58), 2, "nothing on the sun side");
    }

    @Test
    void underWaterTheCameraSeesFogAndLightShafts() throws Exception {
        String scene = """
                {"dayTime": 6000, "camera": [0.5, %s, 0.5], "pitch": 10, "frames": 3,
                 "blocks": [{"block": "minecraft:stone", "from": [-24, 50, -24], "to": [24, 55, 40]},
                  {"block": "minecraft:water", "from": [-24, 56, -24], "to": [24, 63, 40]},
                  {"block": "minecraft:stone", "from": [-3, 56, 8], "to": [3, 60, 9]}]}""";
        BufferedImage under = run(scene.formatted("62.5"), "{}");
        // A camera at 62.5 sits inside the water (y 56 to 63), and at 65.5 it is above it. The two
        // renders must differ over nearly the whole frame.
        assertTrue(WorldFrameTest.changed(under, run(scene.formatted("65.5"), "{}"), 0, 0, 1, 1) > .9, "the same pool seen from above");
        BufferedImage dark = run(scene.formatted("62.5"), "{\"waterLightStrength\": 0}");
        // The upper half of the frame must be more than 20 levels brighter than with
        // waterLightStrength 0.
        assertTrue(mean(under, -1, 0, 0, 1, .5) > mean(dark, -1, 0, 0, 1, .5) + 20, "the shafts light the water");
    }

    @Test
    void theLightsThatReachFurthestAreChosen() throws Exception {
        // Four torches 6 blocks out and a soul torch (less light) nearer, all placed in frame 1; the
        // score is distance squared over light radius squared, so the four torches fill the four slots
        // and the soul torch, tinted pure blue, stays unused.
        StringBuilder events = new StringBuilder("\"events\": [");
        for (int[] p : new int[][] {{6, 0}, {-6, 0}, {0, 6}, {0, -6}})
            events.append("{\"frame\": 1, \"setBlock\": {\"block\": \"minecraft:torch\", \"from\": [%d, 64, %d], \"to\": [%1$d, 64, %2$d]}}, ".formatted(p[0], p[1]));
        // The soul torch at (3, 64, 3) is sqrt(18) ≈ 4.24 blocks out, nearer than the four torches
        // at 6.
        events.append("{\"frame\": 1, \"setBlock\": {\"block\": \"minecraft:soul_torch\", \"from\": [3, 64, 3], \"to\": [3, 64, 3]}}],");
        String scene = NIGHT_FLOOR.formatted(76, 6, events, "");
        // The pure blue tint makes any use of the soul torch show as a colour shift around it.
        BufferedImage on = run(scene, "{\"lightColors\": {\"minecraft:soul_torch\": \"#0000FF\"}}");
        BufferedImage off = run(scene, "{\"localShadows\": false}");
        // Boxes at .26 and .68 lie over the torches at +6 and -6 on X (screen right is -X). Their
        // blue must drop by more than 5.
        for (double x : new double[] {.26, .68})
            assertTrue(mean(on, 0, x, .45, x + .05, .55) < mean(off, 0, x, .45, x + .05, .55) - 5, "a torch's warm light at " + x);
        // Red around the soul torch may not fall by more than 5.
        assertTrue(mean(on, 16, .37, .29, .42, .35) > mean(off, 16, .37, .29, .42, .35) - 5, "no blue light around the soul torch");
    }

    @Test
    void moonLightScalesWithThePhase() {
        // Directional shadow power: the moon's is scaled by its size, the sun's is not.
        assertEquals(.62f * .3f, DirectionalLight.power(true, true, true, .62f, .3f, 1f, 1f, 1f), 1e-6);
        assertEquals(.62f * .3f * .5f, DirectionalLight.power(true, true, true, .62f, .3f, .5f, 1f, 1f), 1e-6);
        assertEquals(0f, DirectionalLight.power(true, true, true, .62f, .3f, 0f, 1f, 1f));
        // For the sun the size argument is ignored, so power stays .62 even at size 0.
        assertEquals(.62f, DirectionalLight.power(false, true, true, .62f, .3f, 0f, 1f, 1f), 1e-6);
        assertEquals(0f, DirectionalLight.power(true, true, false, .62f, .3f, 1f, 1f, 1f));
        assertEquals(0f, DirectionalLight.presence(0f));
        // presence is 0 at 0 and symmetric in sign.
        assertEquals(DirectionalLight.presence(.1f), DirectionalLight.presence(-.1f));
        // Underwater light at midnight: full moon, half at the quarter, none at the new moon; phases wrap.
        float full = UnderwaterCelestial.sample((float) Math.PI, 0f, 0).strength();
        // The phase argument runs full (0), quarter (2), new (4) and wraps every 8, so -8 reads as
        // full.
        assertEquals(.24f, full, 1e-6);
        assertEquals(full / 2, UnderwaterCelestial.sample((float) Math.PI, 0f, 2).strength(), 1e-6);
        assertEquals(0f, UnderwaterCelestial.sample((float) Math.PI, 0f, 4).strength(), 1e-6);
        assertEquals(full, UnderwaterCelestial.sample((float) Math.PI, 0f, -8).strength(), 1e-6);
        assertEquals(1f, UnderwaterCelestial.sample((float) Math.PI, 0f, 0).moon());
        // At angle 0 moon() is 0 even for the phase that gives full moon at angle π.
        assertEquals(0f, UnderwaterCelestial.sample(0f, 0f, 4).moon());
    }
}
