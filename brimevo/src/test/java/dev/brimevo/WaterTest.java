/*
 * Renders pool, reflection and rain scenes through StandIn and compares pairs of images that
 * differ by one brimevo.json setting. The helper changed counts only clear differences, while
 * differing counts any difference at all. PuddleWeather, PuddleField and RippleEmitter are also
 * checked directly with worked numbers. STILL sets waveSpeed to 0 so that two runs of one scene
 * repeat exactly and only the setting under test shows. The image helper wraps its config in
 * braces, so callers pass bare comma-separated key-value pairs.
 */
package dev.brimevo;

import static dev.brimevo.WorldFrameTest.changed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WaterTest {
    /** A pool in a stone floor seen steeply from its near edge; it fills the middle of the frame. */
    static final String POOL = """
            {"camera": [0.5, 68, -3], "pitch": 40, %s
             "blocks": [{"block": "minecraft:stone", "from": [-12, 60, -10], "to": [12, 63, 16]},
                        {"block": "minecraft:water", "from": [-4, 62, 0], "to": [4, 63, 8]}]}""";
    /** An enderman wading across the pool, right to left in the frame. */
    static final String WADER = "\"entities\": [{\"type\": \"enderman\", \"pos\": [-2.5, 62, 4.5], \"yaw\": 90, \"velocity\": [0.12, 0, 0]}],";
    /** Frozen waves (the wave clock runs on real time), so two runs differ only by what they change. */
    static final String STILL = "\"waveSpeed\": 0";

    /** The share of pixels in the box (fractions of the frame) that differ at all: a run repeats exactly. */
    static double differing(BufferedImage a, BufferedImage b, double x0, double y0, double x1, double y1) {
        // Unlike changed there is no threshold: any change in the packed ARGB value counts,
        // including alpha.
        int n = 0, differ = 0;
        // Box edges are cast to whole pixels, so an edge falls on the pixel at or below the
        // fraction. A box so thin that it holds no pixels gives 0/0, which is NaN.
        for (int y = (int) (y0 * a.getHeight()); y < (int) (y1 * a.getHeight()); y++)
            for (int x = (int) (x0 * a.getWidth()); x < (int) (x1 * a.getWidth()); x++, n++) if (a.getRGB(x, y) != b.getRGB(x, y)) differ++;
        return (double) differ / n;
    }

    static BufferedImage image(String scene, String config) throws Exception {
        return StandIn.start(scene, Map.of("config/brimevo.json", "{" + config + "}")).image();
    }

    @Test
    void theWaterIsTheModsOwnSurfaceWithAndWithoutImprovedTransparency() throws Exception {
        // Each transparency mode is checked with the same pair of clarity values, 3 and 0.3.
        for (String oit : new String[] {"false", "true"}) {
            String scene = POOL.formatted("\"frames\": 2, \"improvedTransparency\": " + oit + ",");
            BufferedImage clear = image(scene, STILL + ", \"clarity\": 3");
            BufferedImage murky = image(scene, STILL + ", \"clarity\": 0.3");
            // Clarity must change over 30% of the pool box and under 1% of the bottom quarter of
            // the frame.
            assertTrue(changed(clear, murky, 0.3, 0.3, 0.7, 0.6) > 0.3, "clarity shows in the pool, improvedTransparency " + oit);
            assertTrue(changed(clear, murky, 0, 0.75, 1, 1) < 0.01, "and nowhere else, improvedTransparency " + oit);
            // Only with improved transparency off, turning the whole mod off must change over 90%
            // of the pool box, so the water drawn there comes from the mod.
            if (oit.equals("false")) assertTrue(changed(clear, image(scene, "\"enabled\": false"), 0.3, 0.3, 0.7, 0.6) > 0.9);
        }
    }

    @Test
    void screenSpaceReflectionsShowWithoutPlanarOnes() throws Exception {
        // Seen at a grazing angle the surface mirrors the banks; with no steps it shows the sky tint.
        String scene = """
                {"camera": [0.5, 65.2, -5], "pitch": 8, "frames": 2,
                 "blocks": [{"block": "minecraft:stone", "from": [-12, 60, -10], "to": [12, 63, 16]},
                            {"block": "minecraft:water", "from": [-5, 62, -3], "to": [5, 63, 8]}]}""";
        // The config ends with the reflectionSteps key, so the step count is appended as a bare
        // number: 24 in one run and 0 in the other.
        String config = STILL + ", \"planarReflections\": false, \"reflectionSteps\": ";
        double traced = changed(image(scene, config + 24), image(scene, config + 0), 0, 0.45, 1, 0.75);
        assertTrue(traced > 0.05, "the traced reflection changes the surface: " + traced);
    }

    @Test
    void eachPoolMirrorsAWallAboveTheFrameAtItsOwnHeight() throws Exception {
        // A low pool and a raised one; the wall behind them stands above the top of the frame, so
        // only the planar reflections can show it, each pool from its own plane.
        String scene = """
                {"camera": [0.5, 68, -6], "pitch": 40, "frames": 2,
                 "blocks": [{"block": "minecraft:stone", "from": [-14, 60, -10], "to": [14, 62, 20]},
                            {"block": "minecraft:water", "from": [-7, 62, 2], "to": [-1, 62, 8]},
                            {"block": "minecraft:stone", "from": [1, 63, 1], "to": [9, 64, 9]},
                            {"block": "minecraft:water", "from": [2, 64, 2], "to": [8, 64, 8]}%s]}""";
        // The wall spans x -10 to 12 at z 16, from y 68 to 85. It fills the last slot of the block
        // list, so the open and walled runs differ only by it.
        String wall = ", {\"block\": \"minecraft:bricks\", \"from\": [-10, 68, 16], \"to\": [12, 85, 16]}";
        for (String planar : new String[] {"true", "false"}) {
            String config = STILL + ", \"planarReflections\": " + planar;
            BufferedImage open = image(scene.formatted(""), config), walled = image(scene.formatted(wall), config);
            // "high" and "low" are two small boxes in the frame, compared between the open and
            // walled runs.
            double high = changed(open, walled, 0.27, 0.16, 0.44, 0.22), low = changed(open, walled, 0.6, 0.29, 0.68, 0.32);
            // With planar reflections on, both boxes must change by over 5%; with them off, both
            // must change by under 1%, because the wall lies above the frame.
            if (planar.equals("true")) assertTrue(high > 0.05 && low > 0.05, "both pools mirror the wall: " + high + ", " + low);
            else assertTrue(high < 0.01 && low < 0.01, "screen-space reflections cannot: " + high + ", " + low);
        }
    }

    @Test
    void aWadingEntityRipplesTheWaterWithAndWithoutImprovedTransparency() throws Exception {
        for (String oit : new String[] {"false", "true"}) {
            // WADER fills the pool template's slot ahead of the frames key. Ten frames give the
            // enderman time to move and leave a wake.
            String scene = POOL.formatted(WADER + "\"frames\": 10, \"improvedTransparency\": " + oit + ",");
            BufferedImage calm = image(scene, STILL + ", \"interactionRipples\": false");
            BufferedImage rippled = image(scene, STILL);
            // The wake box must change by over 5%, and the lower 55% of the frame by under 0.1%,
            // with ripples on versus off.
            double wake = changed(calm, rippled, 0.58, 0.32, 0.66, 0.4);
            assertTrue(wake > 0.05, "rings behind the enderman, improvedTransparency " + oit + ": " + wake);
            assertTrue(changed(calm, rippled, 0, 0.45, 1, 1) < 0.001, "nothing else, improvedTransparency " + oit);
        }
    }

    @Test
    void rainRipplesTheOpenPool() throws Exception {
        String scene = """
                {"camera": [0.5, 66, -2], "pitch": 30, "frames": 16, "rain": 1,
                 "blocks": [{"block": "minecraft:stone", "from": [-14, 60, -6], "to": [14, 63, 20]},
                            {"block": "minecraft:water", "from": [-10, 62, -3], "to": [10, 63, 16]}]}""";
        // Puddles are off in both runs so that only rainRipples differs. The value false or true
        // is appended to the trailing key.
        String config = STILL + ", \"rainPuddles\": false, \"rainRipples\": ";
        // differing is used here, so any pixel change between the two runs counts as a ring.
        double rings = differing(image(scene, config + false), image(scene, config + true), 0, 0.2, 1, 0.6);
        assertTrue(rings > 0.02, "drops ring the surface: " + rings);
    }

    @Test
    void puddlesGatherOnAnOpenFloorInRainAndGoWhenABlockIsLaidOverThem() throws Exception {
        // The camera looks down at a low spot of the puddle noise; the planks cover the right part.
        String scene = """
                {"camera": [16.5, 68, -32], "pitch": 45, "frames": 40, "rain": 1,
                 "blocks": [{"block": "minecraft:stone", "from": [0, 60, -45], "to": [40, 62, 0]}%s], "events": [%s]}""";
        String planks = "{\"block\": \"minecraft:oak_planks\", \"from\": [0, 62, -45], \"to\": [16, 62, 0]}";
        BufferedImage wet = image(scene.formatted("", ""), "");
        BufferedImage dry = image(scene.formatted("", ""), "\"rainPuddles\": false");
        // "covered" is the box where the planks will later lie. Puddles must show there too, by
        // over 30%, so the final check has a puddle to remove.
        double puddles = differing(dry, wet, 0, 0, 1, 1), covered = differing(dry, wet, 0.5, 0.1, 0.6, 0.5);
        assertTrue(puddles > 0.05 && covered > 0.3, "puddles show, also where the planks will go: " + puddles + ", " + covered);
        // The event lays the planks in frame 39 of 40, and "always" has them from the start. The
        // two images must match exactly, so a puddle under newly laid planks has to vanish within
        // that one frame.
        BufferedImage laid = image(scene.formatted("", "{\"frame\": 39, \"setBlock\": " + planks + "}"), "");
        BufferedImage always = image(scene.formatted(", " + planks, ""), "");
        assertEquals(0, differing(always, laid, 0, 0, 1, 1), "planks laid in the last frame hold no puddle");
    }

    @Test
    void puddleMoistureFillsAndDriesAndTheNoiseSetsTheEdges() {
        PuddleWeather weather = new PuddleWeather();
        // Each advance builds on the state the previous one left, so the order of these steps
        // matters. The first argument is elapsed seconds: 9 s of full rain reaching 0.5 means
        // filling runs at 1/18 per second.
        weather.advance(9, 1);
        assertEquals(0.5, weather.value(), 1e-9, "full rain fills in 18 s");
        // Rain of 3 adds what rain of 1 would, another 0.5, which reaches the cap of 1.
        weather.advance(9, 3);
        assertEquals(1, weather.value(), 1e-9, "rain above 1 counts as 1, moisture stops at 1");
        // 65 s without rain removes 0.5, so drying runs at 1/130 per second.
        weather.advance(65, 0);
        assertEquals(0.5, weather.value(), 1e-9, "no rain dries it in 130 s");
        weather.advance(Double.NaN, 1);
        weather.advance(-5, 1);
        assertEquals(0.5, weather.value(), 1e-9, "no time, no change");
        // 1000 s of drying would remove far more than 0.5, but moisture stops at 0.
        weather.advance(1000, 0);
        assertEquals(0, weather.value(), 1e-9);

        // Red weighs 0.7 and green 0.3 of the basin height (pixels are ABGR: red is the low byte).
        assertEquals(0.7, new PuddleField(1, 1, new int[] {0xff0000ff}).basin(3, 5), 1e-9);
        // On a 1x1 field, any coordinate reads the single pixel, so (3, 5) checks only the channel
        // weights.
        assertEquals(0.3, new PuddleField(1, 1, new int[] {0xff00ff00}).basin(3, 5), 1e-9);
        // A basin of 0.8 (204/255): dry at no moisture, full once wet; a shallow 0.6 only when soaked.
        PuddleField deep = new PuddleField(1, 1, new int[] {0xffcccccc}), shallow = new PuddleField(1, 1, new int[] {0xff999999});
        assertEquals(0, deep.coverage(0, 0, 0.001), 1e-9);
        assertEquals(1, deep.coverage(0, 0, 1), 1e-9);
        assertEquals(0, shallow.coverage(0, 0, 0.5), 1e-9);
        // 0x99 is 153, or 0.6 of 255. This shallow basin stays dry at moisture 0.5 and covers over
        // half once moisture reaches 1.
        assertTrue(shallow.coverage(0, 0, 1) > 0.5);
        assertTrue(deep.coverage(0, 0, 0.05) < deep.coverage(0, 0, 0.1), "puddles fade in over the first moisture");
        // The red layer repeats every 67 blocks.
        PuddleField ramp = new PuddleField(2, 1, new int[] {0xff000000, 0xff0000ff});
        assertEquals(ramp.basin(10.3, 4), ramp.basin(10.3 + 67, 4), 1e-9);
    }

    @Test
    void aRippleEmitterNeedsContactMotionAndTimeBetweenRings() {
        RippleEmitter emitter = new RippleEmitter(7);
        // update takes an x position, a second coordinate, a time in seconds, whether the entity
        // touches water, and a fifth value. Its first call returns no ring because there is no
        // earlier sample to compare against.
        assertNull(emitter.update(0, 0, 0, true, 0), "the first sample only records");
        List<Double> times = new ArrayList<>();
        for (int tick = 1; tick <= 40; tick++) {
            // Samples come every 0.05 s while x moves 0.2 blocks, which is 4 blocks per second.
            RippleEmitter.Emission e = emitter.update(tick * 0.2, 0, tick * 0.05, true, 5);
            if (e != null) {
                times.add(tick * 0.05);
                // The cap is 0.06 times 1.14, about 0.0684.
                assertTrue(e.power() <= 0.06f * 1.14f, "power is capped: " + e.power());
                assertTrue(e.axisX() > 0.9f, "the ring stretches along the motion");
            }
        }
        assertTrue(times.size() >= 8, "a moving wader rings often: " + times);
        // The samples are 0.05 s apart, so a gap over 0.114 s means at least three steps (0.15 s)
        // between rings. Over 2 s that allows about 14 rings, and the test requires at least 8.
        for (int i = 1; i < times.size(); i++) assertTrue(times.get(i) - times.get(i - 1) > 0.114, "not faster than every 0.115 s: " + times);

        // Leaving the water returns no ring, and touching again only records a new first sample.
        assertNull(emitter.update(8.2, 0, 2.05, false, 0), "out of the water");
        assertNull(emitter.update(8.4, 0, 2.10, true, 0), "touching again starts afresh");
        // x jumps by 4 (8.4 to 12.4) in 0.05 s, which is over the 3-block limit.
        assertNull(emitter.update(12.4, 0, 2.15, true, 0), "a jump of 3 blocks or more is no wading");
        // The time gap is 1.35 s (2.15 to 3.5), which is over one second.
        assertNull(emitter.update(12.6, 0, 3.5, true, 0), "nor a gap of over a second");
        // x stays at 12.6 while only time advances, so there is no motion to ring.
        for (int tick = 1; tick <= 20; tick++) assertNull(emitter.update(12.6, 0, 3.5 + tick * 0.05, true, 0), "standing still rings nothing");
    }
}
