/*
 * Renders nether and end scenes described as JSON strings and checks the mod's effects by
 * comparing boxes of pixels between a render with an effect and one without it. Boxes are given as
 * fractions of the frame. An effect is turned off either by a config file passed in the files map
 * (END_OFF or a netherEnvironment switch) or by a system property that without sets for one
 * render. The helpers channel, warmth and magenta reduce a box to a mean and deviation, a
 * red-minus-blue figure or a count of magenta pixels, while most assertions compare the figure
 * from the imported changed. The last two tests drive EndDragonFire.Spring and EndCosmic directly,
 * with no rendering.
 */
package dev.brimevo;

import static dev.brimevo.WorldFrameTest.changed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.joml.Vector3f;

class NetherEndTest {
    /**
     * A config that turns the end environment off, giving the comparison renders in which the
     * dragon and beam tests count magenta pixels.
     */
    private static final Map<String, String> END_OFF = Map.of("config/brimevo.json", "{\"endEnvironment\": false}");
    /**
     * An end stone slab at y 62, spanning x −20..20 and z −4..30, spliced into the end scenes
     * through their %s; the portal and the entities stand on it at y 63.
     */
    private static final String FLOOR = "{\"block\": \"minecraft:end_stone\", \"from\": [-20, 62, -4], \"to\": [20, 62, 30]}";
    /** A 3x3 end portal in its twelve frames, seen from above; %s: the floor, then the eye of the frame at (2, 63, 10). */
    private static final String END_PORTAL = """
            {"dimension": "end", "camera": [0.5, 66.5, 5.5], "pitch": 40, "frames": 2, "blocks": [%s,
             {"block": "minecraft:end_portal_frame", "from": [-2, 63, 8], "to": [2, 63, 8], "properties": {"eye": "true"}},
             {"block": "minecraft:end_portal_frame", "from": [-2, 63, 12], "to": [2, 63, 12], "properties": {"eye": "true"}},
             {"block": "minecraft:end_portal_frame", "from": [-2, 63, 9], "to": [-2, 63, 11], "properties": {"eye": "true"}},
             {"block": "minecraft:end_portal_frame", "from": [2, 63, 9], "to": [2, 63, 11], "properties": {"eye": "true"}},
             {"block": "minecraft:end_portal_frame", "from": [2, 63, 10], "properties": {"eye": "%s"}},
             {"block": "minecraft:end_portal", "from": [-1, 63, 9], "to": [1, 63, 11]}]}""";
    /** A nether portal in the overworld, its top row ending at x = %d (3: a whole rectangle). */
    private static final String NETHER_PORTAL = """
            {"camera": [2.5, 64.5, 0.5], "frames": 2, "blocks": [{"block": "minecraft:stone", "from": [-10, 60, -4], "to": [10, 62, 20]},
             {"block": "minecraft:obsidian", "from": [0, 63, 6], "to": [4, 67, 6]},
             {"block": "minecraft:nether_portal", "from": [1, 64, 6], "to": [3, 65, 6]},
             {"block": "minecraft:nether_portal", "from": [1, 66, 6], "to": [%d, 66, 6]}]}""";
    /** A dragon seen from beside its head, the crystal and enderman scene, and a crystal healing a dragon. */
    private static final String DRAGON = """
            {"dimension": "end", "camera": [-3.5, 67, 15.5], "pitch": 10, "yaw": -60, "frames": 3, "blocks": [%s],
             "entities": [{"type": "ender_dragon", "pos": [0.5, 66, 22], "yaw": 180}]}""".formatted(FLOOR);
    /**
     * The crystal stands five blocks straight ahead and the enderman three blocks to the −x side,
     * both on the floor; the crystal and enderman tests read their boxes from this framing.
     */
    private static final String CRYSTAL = """
            {"dimension": "end", "camera": [0.5, 65, 0.5], "pitch": 5, "frames": 2, "blocks": [%s],
             "entities": [{"type": "end_crystal", "pos": [0.5, 63, 5.5]}, {"type": "enderman", "pos": [-2.5, 63, 5.5], "yaw": 180}]}"""
            .formatted(FLOOR);
    /**
     * The crystal at x −7.5 and the dragon at x 14.5 sit on either side of the view, and the beam
     * test reads the box 0.4..0.6 across, 0.55..0.75 down, between them.
     */
    private static final String BEAM = """
            {"dimension": "end", "camera": [0.5, 68, 0.5], "pitch": -5, "frames": 2, "blocks": [%s],
             "entities": [{"type": "end_crystal", "pos": [-7.5, 63, 12.5]}, {"type": "ender_dragon", "pos": [14.5, 68, 16.5], "yaw": 90}]}"""
            .formatted(FLOOR);

    /**
     * Every render here goes through this: the scene JSON and a map from file path to content
     * (here only config files) yield the finished frame.
     */
    private static BufferedImage image(String scene, Map<String, String> files) throws Exception {
        return StandIn.start(scene, files).image();
    }

    /** The scene with one of the mod's reference switches (a system property) on: that part off. */
    private static BufferedImage without(String property, String scene) throws Exception {
        // The property is set for this one render only; the finally clears it even when the render
        // throws, so later tests in the same JVM don't see the effect switched off.
        System.setProperty(property, "true");
        try {
            return image(scene, Map.of());
        } finally {
            System.clearProperty(property);
        }
    }

    /** Mean and standard deviation of a channel (16 red, 8 green, 0 blue) over the box, in fractions of the frame. */
    private static double[] channel(BufferedImage image, int shift, double x0, double y0, double x1, double y1) {
        // Sums of values and of squares give the variance as mean of squares minus squared mean,
        // clamped at zero so rounding in a flat box can't make the square root NaN.
        double sum = 0, squares = 0;
        int n = 0;
        // Box bounds are truncated to whole pixels and the ends are exclusive; a box under one
        // pixel wide leaves n at 0, and the divisions then give NaN.
        for (int y = (int) (y0 * image.getHeight()); y < (int) (y1 * image.getHeight()); y++)
            for (int x = (int) (x0 * image.getWidth()); x < (int) (x1 * image.getWidth()); x++, n++) {
                // Shift binds tighter than &, so the shift moves the wanted channel to the bottom
                // and & 255 drops alpha and any higher channel.
                int v = image.getRGB(x, y) >> shift & 255;
                sum += v;
                squares += v * v;
            }
        // For two pixels of 10 and 30: sum 40, squares 1000, mean 20, variance 1000 / 2 − 1600 / 4
        // = 100, deviation 10.
        return new double[] {sum / n, Math.sqrt(Math.max(0, squares / n - sum * sum / n / n))};
    }

    /** Red minus blue over the far floor just under the horizon, mostly fog. */
    private static double warmth(BufferedImage image) {
        // The band is the middle 40% of the width at 34..38% of the height; the tests compare this
        // figure between renders rather than against a fixed level.
        return channel(image, 16, 0.3, 0.34, 0.7, 0.38)[0] - channel(image, 0, 0.3, 0.34, 0.7, 0.38)[0];
    }

    /** Pixels of the missing-texture magenta in the box. */
    private static int magenta(BufferedImage image, double x0, double y0, double x1, double y1) {
        int n = 0;
        for (int y = (int) (y0 * image.getHeight()); y < (int) (y1 * image.getHeight()); y++)
            for (int x = (int) (x0 * image.getWidth()); x < (int) (x1 * image.getWidth()); x++) {
                int p = image.getRGB(x, y);
                // A pixel counts when red and blue are both above 180 and green below 60; 248, 0,
                // 248 counts, a pale pink 220, 120, 220 doesn't.
                if ((p >> 16 & 255) > 180 && (p >> 8 & 255) < 60 && (p & 255) > 180) n++;
            }
        return n;
    }

    @Test
    void netherFogAndAmbientFollowTheBiomesAndWarmNearLava() throws Exception {
        // Lava buried under the camera lights the near floor and heats the air, out of sight.
        String nether = """
                {"dimension": "nether", "camera": [0.5, 66, 0.5], "pitch": 15, "frames": 2,
                 "blocks": [{"block": "minecraft:netherrack", "from": [-30, 58, -4], "to": [30, 62, 90]}%s]}""";
        // The leading comma in hot's insert lets the lava follow the netherrack entry in the
        // blocks array; cool inserts an empty string so the array stays valid.
        String cool = nether.formatted(""), hot = nether.formatted(", {\"block\": \"minecraft:lava\", \"from\": [-3, 61, -3], \"to\": [3, 61, 3]}");
        Map<String, String> off = Map.of("config/brimevo.json", "{\"netherEnvironment\": false}");
        BufferedImage on = image(cool, Map.of()), warm = image(hot, Map.of());
        // Each effect is measured against the same scene with netherEnvironment off: warmth must
        // rise by more than 15, the bottom quarter of the lava-lit scene must change over more
        // than 0.3, and the lava must add over 2.5 warmth to the far fog.
        assertTrue(warmth(on) > warmth(image(cool, off)) + 15, "the wastes' red fog over the netherrack");
        assertTrue(changed(warm, image(hot, off), 0, 0.75, 1, 1) > 0.3, "the ambient hue on the lit floor before the fog");
        assertTrue(warmth(warm) > warmth(on) + 2.5, "lava warms the far fog");
    }

    @Test
    void aNetherPortalInViewSwirlsTheSceneThroughTheWaterPass() throws Exception {
        // Argument 3 closes the top row at x 3, so portal blocks fill x 1..3 and y 64..66, the
        // whole inside of the obsidian frame at x 0..4, y 63..67.
        String portal = NETHER_PORTAL.formatted(3);
        // The box is the middle of the frame, 0.2..0.5 down, where the portal stands six blocks
        // ahead; with nahr.referenceFlatPortal set, the comparison render lacks the effect.
        assertTrue(changed(image(portal, Map.of()), without("nahr.referenceFlatPortal", portal), 0.4, 0.2, 0.6, 0.5) > 0.3);
    }

    @Test
    void theEndSkyShowsItsCosmicEventAtItsTime() throws Exception {
        // Scanning from tick 1600, the start of epoch 1 by the epoch test below, steps until
        // EndCosmic reports a nonzero strength, the event's first lit tick.
        long start = 1600;
        while (EndCosmic.sample(start).strength() == 0) start++;
        // Two ticks into the event, its x, y, z give a direction, normalised so the yaw and pitch
        // below aim the camera straight at it.
        EndCosmic.Event event = EndCosmic.sample(start + 2);
        Vector3f to = new Vector3f(event.x(), event.y(), event.z()).normalize();
        String sky = "{\"dimension\": \"%s\", \"gameTime\": %d, \"yaw\": %f, \"pitch\": %f}";
        // A direction of (0, 0, 1) gives yaw 0 and pitch 0; (0, 1, 0) gives pitch −90, straight
        // up.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z)), pitch = (float) -Math.toDegrees(Math.asin(to.y));
        BufferedImage during = image(sky.formatted("end", start + 2, yaw, pitch), Map.of());
        // The overworld sky at the same tick and angle must differ over more than half the frame,
        // so the end sky is really being drawn.
        assertTrue(changed(during, image(sky.formatted("overworld", start + 2, yaw, pitch), Map.of()), 0, 0, 1, 1) > 0.5);
        // Tick start + 16 is past the eleven lit ticks each epoch holds, so only the event should
        // be gone: the centre box must change by over 0.8 and the top-left corner by under 0.05.
        BufferedImage after = image(sky.formatted("end", start + 16, yaw, pitch), Map.of());
        assertTrue(changed(during, after, 0.45, 0.4, 0.55, 0.6) > 0.8, "the event in the middle");
        assertTrue(changed(during, after, 0, 0, 0.2, 0.2) < 0.05, "the rest of the sky");
    }

    @Test
    void theEndArtSwapsTheDragonsTexture() throws Exception {
        // With the end environment off, more than 500 magenta pixels appear across the frame; with
        // it on, not one may.
        assertTrue(magenta(image(DRAGON, END_OFF), 0, 0, 1, 1) > 500, "the game's dragon texture is missing here");
        assertEquals(0, magenta(image(DRAGON, Map.of()), 0, 0, 1, 1));
    }

    @Test
    void particlesInTheEndAreTinted() throws Exception {
        String scene = """
                {"dimension": "end", "frames": 1, "camera": [0.5, 66, 0.5], "particles": [{"type": "portal", "pos": [2, 66, 4]},
                 {"type": "end_rod", "pos": [0.5, 66, 4]}, {"type": "dragon_breath", "pos": [-1, 66, 4]}]}""";
        BufferedImage on = image(scene, Map.of()), off = image(scene, END_OFF);
        // The fractions 0.328, 0.5 and 0.672 are where the three particles at x 2, 0.5 and −1,
        // four blocks ahead, fall across the frame; each is read in a box 0.006 wide and 0.01
        // high.
        for (double x : new double[] {0.328, 0.5, 0.672}) {
            double shift = 0;
            // c runs 0, 8, 16 for blue, green and red; the sum of the three absolute mean
            // differences means 20 can come from one channel moving 20 or three moving about 7
            // each.
            for (int c = 0; c < 24; c += 8) shift += Math.abs(channel(on, c, x - 0.003, 0.495, x + 0.003, 0.505)[0] - channel(off, c, x - 0.003, 0.495, x + 0.003, 0.505)[0]);
            assertTrue(shift > 20, "particle at " + x + ": " + shift);
        }
    }

    @Test
    void aFullPortalGetsItsRim() throws Exception {
        // true gives the twelfth eye at (2, 63, 10), completing the ring of frames around the 3x3
        // portal at x −1..1, z 9..11.
        String full = END_PORTAL.formatted(FLOOR, true);
        assertTrue(changed(image(full, Map.of()), without("nahr.referenceEndRim", full), 0.3, 0.1, 0.7, 0.5) > 0.1);
    }

    @Test
    void theEndPortalSurfaceShowsTheDesignsNoise() throws Exception {
        // With the rim off, only the portal surface remains in the box; index 1 of channel's
        // result is the deviation of green, which must exceed 8.
        BufferedImage surface = without("nahr.referenceEndRim", END_PORTAL.formatted(FLOOR, true));
        assertTrue(channel(surface, 8, 0.42, 0.3, 0.58, 0.4)[1] > 8, "the plain pattern texture would give one flat colour");
    }

    @Test
    void theDragonBreathesFireAndItsEyesFlame() throws Exception {
        BufferedImage on = image(DRAGON, Map.of());
        // Each property removes one part, nahr.referenceDragonFire the fire and
        // nahr.referenceMagic the eye flames, and each box is compared only with the render
        // missing its own part.
        BufferedImage noFire = without("nahr.referenceDragonFire", DRAGON), noMagic = without("nahr.referenceMagic", DRAGON);
        assertTrue(changed(on, noFire, 0.36, 0.5, 0.46, 0.6) > 0.2, "breath at the mouth");
        assertTrue(changed(on, noFire, 0.8, 0.15, 1, 0.35) > 0.2, "fire along the tail");
        assertTrue(changed(on, noFire, 0.6, 0.28, 0.65, 0.35) > 0.1, "fire off the wing's edge");
        assertTrue(changed(on, noMagic, 0.46, 0.4, 0.5, 0.46) > 0.2, "eye flames");
    }

    @Test
    void aCrystalsBeamToTheDragonIsTheThinSpiral() throws Exception {
        // The final check makes the on render differ from the off one in the beam box, so passing
        // can't come from the beam simply being absent.
        BufferedImage on = image(BEAM, Map.of()), off = image(BEAM, END_OFF);
        assertTrue(magenta(off, 0.4, 0.55, 0.6, 0.75) > 100, "the game's thick beam");
        assertEquals(0, magenta(on, 0.4, 0.55, 0.6, 0.75));
        assertTrue(changed(on, off, 0.4, 0.55, 0.6, 0.75) > 0.1);
    }

    @Test
    void endermenFlameAtTheEyes() throws Exception {
        // The head box must change by more than 0.02 while the body box below stays under 0.01,
        // confining the flames to the head.
        BufferedImage on = image(CRYSTAL, Map.of()), off = without("nahr.referenceMagic", CRYSTAL);
        assertTrue(changed(on, off, 0.72, 0.3, 0.8, 0.4) > 0.02, "the head");
        assertTrue(changed(on, off, 0.68, 0.5, 0.8, 0.7) < 0.01, "the body");
    }

    @Test
    void crystalsShowTheirRedesign() throws Exception {
        assertTrue(changed(image(CRYSTAL, Map.of()), without("nahr.referenceCrystal", CRYSTAL), 0.42, 0.2, 0.58, 0.7) > 0.05);
    }

    @Test
    void portalsAreFoundOnlyWhole() throws Exception {
        // false leaves one of the twelve frames without its eye; with no rim drawn, the render
        // with nahr.referenceEndRim set must match over the whole frame to within 0.001.
        String eleven = END_PORTAL.formatted(FLOOR, false);
        assertTrue(changed(image(eleven, Map.of()), without("nahr.referenceEndRim", eleven), 0, 0, 1, 1) < 0.001, "one eye missing: no rim");
        // 2 ends the top row at x 2, leaving (3, 66, 6) empty, so the inside of the frame is not a
        // full rectangle and no portal effect may appear.
        String notched = NETHER_PORTAL.formatted(2);
        assertTrue(changed(image(notched, Map.of()), without("nahr.referenceFlatPortal", notched), 0, 0, 1, 1) < 0.001, "a notched portal: no optics");
    }

    @Test
    void dragonFireSpringsSettleOnTheirTargetAndResetOnGaps() {
        EndDragonFire.Spring spring = new EndDragonFire.Spring();
        // Forty steps of 0.05 toward an offset of 0.5 settle the spring at 0.5 within 0.01.
        for (int i = 0; i < 40; i++) spring.step(new Vector3f(0.5f, 0, 0), 0.05f);
        assertEquals(0.5f, spring.offset.x, 0.01f);
        // A target of 3 is held back: after forty steps the offset's length is 0.85.
        for (int i = 0; i < 40; i++) spring.step(new Vector3f(3, 0, 0), 0.05f);
        assertEquals(0.85f, spring.offset.length(), 1e-4f, "clamped");
        // One step with 0.3 as its second argument, where every earlier step passed 0.05, sets the
        // offset back to zero.
        spring.step(new Vector3f(3, 0, 0), 0.3f);
        assertEquals(0f, spring.offset.length());
        spring.step(new Vector3f(0.5f, 0, 0), 0.05f);
        // A NaN target clears both offset and velocity; the sum of the two lengths must be exactly
        // 0.
        spring.step(new Vector3f(Float.NaN, 0, 0), 0.05f);
        assertEquals(0f, spring.offset.length() + spring.velocity.length());
    }

    @Test
    void cosmicEventsComeOncePerEpochForTwelveTicks() {
        for (long epoch = 0; epoch < 5; epoch++) {
            // Each of the first five 1600-tick epochs is scanned tick by tick, counting lit ticks
            // and noting the first.
            long start = epoch * 1600, lit = 0, first = -1;
            for (long t = start; t < start + 1600; t++) {
                if (EndCosmic.sample(t).strength() > 0) {
                    lit++;
                    if (first < 0) first = t;
                }
            }
            assertEquals(11, lit, "ticks lit in epoch " + epoch);
            // The event must begin more than 240 and at most 1280 ticks into its epoch; progress
            // is 1 twenty ticks after the first lit tick and 0 two ticks before it.
            assertTrue(first - start > 240 && first - start <= 1280, "start " + (first - start));
            assertEquals(1f, EndCosmic.sample(first + 20).progress());
            assertEquals(0f, EndCosmic.sample(first - 2).progress());
        }
    }
}
