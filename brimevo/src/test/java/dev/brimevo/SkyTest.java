/*
 * Checks the mod's sky and weather effects two ways: in rendered scenes and in the tick-driven
 * cycles behind them. Render tests build a JSON scene, render it once with the baseline config and
 * once with a single switch in config/brimevo.json turned off, then compare boxes of the frames
 * with mean, differ or the imported changed. run always also writes config/cynevo.json with the
 * cumulus style disabled, and the god-ray test calls StandIn directly to keep the clouds. The
 * later tests drive SkyPalette, RainbowCycle, PreludeCycle, MeteorTrack and MistMoisture with game
 * ticks and check their values with no rendering.
 */
package dev.brimevo;

import static dev.brimevo.WorldFrameTest.changed;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SkyTest {
    /** A grass plain round the camera; the clouds are off where a test doesn't need them (they are slow here). */
    static final String PLAIN = "{\"block\": \"minecraft:grass_block\", \"from\": [-100, 62, -100], \"to\": [100, 62, 100]}";
    /**
     * Turns the cumulus style off through the second config file that run writes.
     */
    static final String NO_CLOUDS = "{\"styles\": {\"cumulus\": {\"enabled\": false}}}";

    /**
     * The config string is the whole of brimevo.json, so "{}" is the baseline each test compares
     * with, and each switch is tested with every other setting left at that baseline.
     */
    static BufferedImage run(String scene, String config) throws Exception {
        return StandIn.start(scene, Map.of("config/brimevo.json", config, "config/cynevo.json", NO_CLOUDS)).image();
    }

    /** Mean colour (r, g, b) of a box given in fractions of the frame. */
    static double[] mean(BufferedImage image, double x0, double y0, double x1, double y1) {
        double[] sum = new double[3];
        int n = 0;
        for (int y = (int) (y0 * image.getHeight()); y < (int) (y1 * image.getHeight()); y++) {
            for (int x = (int) (x0 * image.getWidth()); x < (int) (x1 * image.getWidth()); x++, n++) {
                int p = image.getRGB(x, y);
                // Channel c is shifted by 16 − 8c, which puts the result in r, g, b order, the
                // reverse of the shift order differ walks.
                for (int c = 0; c < 3; c++) sum[c] += p >> (16 - 8 * c) & 255;
            }
        }
        // An empty box leaves n at 0 and all three means NaN.
        for (int c = 0; c < 3; c++) sum[c] /= n;
        return sum;
    }

    /** How many pixels in the box differ by more than the threshold in some channel. */
    static int differ(BufferedImage a, BufferedImage b, double x0, double y0, double x1, double y1, int threshold) {
        int n = 0;
        // Only a's size sets the box, so b must be at least as large.
        for (int y = (int) (y0 * a.getHeight()); y < (int) (y1 * a.getHeight()); y++) {
            for (int x = (int) (x0 * a.getWidth()); x < (int) (x1 * a.getWidth()); x++) {
                int p = a.getRGB(x, y), q = b.getRGB(x, y);
                for (int shift = 0; shift < 24; shift += 8) {
                    // The break counts a pixel once, at its first channel over the threshold:
                    // (100, 50, 0) against (90, 50, 0) counts at threshold 8 but not at 10.
                    if (Math.abs((p >> shift & 255) - (q >> shift & 255)) > threshold) { n++; break; }
                }
            }
        }
        return n;
    }

    @Test
    void aFarFloorFadesIntoHorizonFog() throws Exception {
        // From 34 blocks up, a floor reaching 200 blocks north; the fog runs from 90 to 180 blocks.
        String scene = """
                {"camera": [0.5, 96, 0.5], "pitch": 12, "frames": 2,
                 "blocks": [{"block": "minecraft:grass_block", "from": [-150, 62, -10], "to": [150, 62, 200]}]}""";
        BufferedImage fog = run(scene, "{}"), off = run(scene, "{\"horizonFog\": false}");
        // near is the bottom tenth of the frame, the floor under the camera; far is a thin band
        // just below mid-height, where the floor is far off.
        double[] near = mean(fog, 0, 0.9, 1, 1), far = mean(fog, 0.3, 0.48, 0.7, 0.51);
        // The near floor must be green, with blue under 60% of green, and the far floor bluer than
        // green, covered by fog.
        assertTrue(near[2] < 0.6 * near[1] && far[2] > far[1], "clear near floor " + Arrays.toString(near) + ", fogged far floor " + Arrays.toString(far));
        // The band just above, over the far edge, must change by more than 0.9 when horizonFog is
        // off.
        assertTrue(changed(fog, off, 0.3, 0.43, 0.7, 0.46) > 0.9, "the sky over the far edge is hazed too");
    }

    @Test
    void raysShowThroughBrokenCloudsAgainstALowSun() throws Exception {
        // Morning: the sun 28 degrees up in the east, straight ahead; the clouds are on.
        String scene = "{\"camera\": [0.5, 66, 0.5], \"yaw\": -90, \"pitch\": -22, \"dayTime\": 1000, \"frames\": 2, \"blocks\": [" + PLAIN + "]}";
        // These two renders skip run so the clouds stay on; the rays are at strength 1.0 in one
        // and switched off in the other.
        BufferedImage rays = StandIn.start(scene, Map.of("config/brimevo.json", "{\"cloudGodRayStrength\": 1.0}")).image();
        BufferedImage off = StandIn.start(scene, Map.of("config/brimevo.json", "{\"cloudGodRays\": false}")).image();
        // The shafts fan out below the clouds, between the sun and the horizon.
        double[] shafts = mean(rays, 0.3, 0.55, 0.7, 0.8), none = mean(off, 0.3, 0.55, 0.7, 0.8);
        // The red mean between sun and horizon must gain more than 3, while the bottom tenth of
        // the frame must change by under 0.05.
        assertTrue(shafts[0] > none[0] + 3, "below the sun " + shafts[0] + " without rays " + none[0]);
        assertTrue(changed(rays, off, 0, 0.9, 1, 1) < 0.05, "the floor at the feet is left alone");
    }

    @Test
    void noonDuskAndMidnightGiveDayDuskAndNightTones() throws Exception {
        String scene = """
                {"camera": [0.5, 66, 0.5], "pitch": 10, "frames": 2, "dayTime": %d, "blocks": [%s,
                 {"block": "minecraft:stone", "from": [-6, 63, 12], "to": [6, 70, 14]}]}""";
        // dayTime 6000, 12500 and 18000 stand for noon, dusk and midnight; the stone wall at z
        // 12..14 is the side the day lighting darkens.
        BufferedImage noon = run(scene.formatted(6000, PLAIN), "{}"), noonOff = run(scene.formatted(6000, PLAIN), "{\"daylightLighting\": false}");
        BufferedImage dusk = run(scene.formatted(12500, PLAIN), "{}");
        BufferedImage night = run(scene.formatted(18000, PLAIN), "{}"), nightOff = run(scene.formatted(18000, PLAIN), "{\"lumaNight\": false}");
        // Day: the sun overhead lights the floor more and the wall (a side) less.
        assertTrue(mean(noon, 0, 0.85, 1, 1)[1] > mean(noonOff, 0, 0.85, 1, 1)[1] + 8, "lit floor");
        assertTrue(mean(noon, 0.4, 0.2, 0.6, 0.4)[1] < mean(noonOff, 0.4, 0.2, 0.6, 0.4)[1] - 8, "shaded wall");
        // Dusk: a warm sky over the horizon, where noon's is blue.
        double[] duskSky = mean(dusk, 0, 0.25, 0.2, 0.34), noonSky = mean(noon, 0, 0.25, 0.2, 0.34);
        // Red minus blue in the top-left sky box must be over 40 higher at dusk than at noon.
        assertTrue(duskSky[0] - duskSky[2] > noonSky[0] - noonSky[2] + 40, "dusk " + Arrays.toString(duskSky) + " noon " + Arrays.toString(noonSky));
        // Night: the floor turns to a grey-blue moonlight.
        double[] floor = mean(night, 0, 0.85, 1, 1), floorOff = mean(nightOff, 0, 0.85, 1, 1);
        // Comparing blue over green, rather than blue alone, keeps a floor that is only darker
        // from passing; the ratio must rise by more than 0.3 over the lumaNight-off render.
        assertTrue(floor[2] / floor[1] > floorOff[2] / floorOff[1] + 0.3, "night " + Arrays.toString(floor) + " off " + Arrays.toString(floorOff));
    }

    @Test
    void aClearNightShowsNebulaeAndAMeteorAtItsTime() throws Exception {
        // The first meteor cycle's meteor flies at game time 535..569, up to the north-east of the camera.
        String scene = "{\"camera\": [0.5, 66, 0.5], \"yaw\": 51, \"pitch\": -45, \"dayTime\": 18000, \"gameTime\": %d, \"frames\": %d}";
        // At game time 300 no meteor is in flight, so only the nebulae differ in the top half.
        BufferedImage night = run(scene.formatted(300, 2), "{}"), noNebulae = run(scene.formatted(300, 2), "{\"nebulae\": false}");
        assertTrue(changed(night, noNebulae, 0, 0, 1, 0.5) > 0.02, "nebulae in the sky");
        // Game time 540 lies inside the meteor's flight; the change must be above 0.00005 and
        // under 0.01, a streak rather than a wash over the frame.
        BufferedImage meteor = run(scene.formatted(540, 8), "{}"), noMeteor = run(scene.formatted(540, 8), "{\"meteors\": false}");
        double streak = changed(meteor, noMeteor, 0, 0, 1, 1);
        assertTrue(streak > 0.00005 && streak < 0.01, "a small bright streak: " + streak);
        // Its orange light falls on the ground.
        String ground = "{\"camera\": [0.5, 66, 0.5], \"yaw\": 51, \"pitch\": 30, \"dayTime\": 18000, \"gameTime\": 540, \"frames\": 8, \"blocks\": [" + PLAIN + "]}";
        // Pitch 30 looks down at the plain at the same tick; the meteor's light must lift the red
        // mean of the lower 40% by more than 4.
        assertTrue(mean(run(ground, "{}"), 0, 0.6, 1, 1)[0] > mean(run(ground, "{\"meteors\": false}"), 0, 0.6, 1, 1)[0] + 4, "lit ground");
    }

    @Test
    void theSunIsRound() throws Exception {
        // Morning sun straight ahead, at the middle of the frame.
        String scene = "{\"camera\": [0.5, 66, 0.5], \"yaw\": -90, \"pitch\": -27.6, \"dayTime\": 1000, \"frames\": 1}";
        BufferedImage round = run(scene, "{}"), off = run(scene, "{\"roundSun\": false}");
        assertTrue(changed(round, off, 0.47, 0.47, 0.53, 0.53) > 0.9, "a disc in the middle");
        // The disc's radius is about 32 pixels: 27 pixels level or upright from the centre is in it;
        // 27, 27 diagonally (where a square sun would still be) is outside.
        int cx = round.getWidth() / 2, cy = round.getHeight() / 2, side = 0, corner = 0;
        for (int[] d : new int[][] {{27, 0}, {-27, 0}, {0, 27}, {0, -27}}) side += (round.getRGB(cx + d[0], cy + d[1]) >> 16 & 255) - (off.getRGB(cx + d[0], cy + d[1]) >> 16 & 255);
        for (int[] d : new int[][] {{27, 27}, {-27, 27}, {27, -27}, {-27, -27}}) corner += (round.getRGB(cx + d[0], cy + d[1]) >> 16 & 255) - (off.getRGB(cx + d[0], cy + d[1]) >> 16 & 255);
        // side must exceed 320, an average of 80 per point, and corner must stay under a third of
        // side.
        assertTrue(side > 4 * 80 && corner < side / 3, "side " + side + " corner " + corner);
    }

    @Test
    void aRainbowAppearsOppositeTheSunAfterRainStops() throws Exception {
        // Heavy rain stops at game time 1000 (a tick that draws a rainbow); 5 s later the bow stands
        // in the west, opposite the morning sun.
        String scene = """
                {"camera": [0.5, 66, 0.5], "yaw": 90, "pitch": -8, "dayTime": 1000, "gameTime": 980, "rain": 1,
                 "frames": 7, "ticksPerFrame": 20, "events": [{"frame": 1, "rain": 0}], "blocks": [%s]}""".formatted(PLAIN);
        // weatherMist is off in both renders, so only the rainbow switch differs between them.
        BufferedImage bow = run(scene, "{\"weatherMist\": false}"), off = run(scene, "{\"weatherMist\": false, \"rainbow\": false}");
        // More than 300 pixels in the band 0.4..0.55 down must differ by over 8, and none in the
        // top 35% of the frame.
        assertTrue(differ(bow, off, 0.3, 0.4, 0.7, 0.55, 8) > 300, "the bow");
        assertEquals(0, differ(bow, off, 0, 0, 1, 0.35, 8), "above it nothing");
    }

    @Test
    void mistPatchesLieOverTheGroundInMoistWeather() throws Exception {
        // The first cells probed lie 70-120 blocks to the north.
        String scene = "{\"camera\": [0.5, 66, 0.5], \"yaw\": 180, \"pitch\": 3, \"rain\": %s, \"frames\": 6, \"blocks\": [" + PLAIN + "]}";
        BufferedImage mist = run(scene.formatted("0.6"), "{}"), off = run(scene.formatted("0.6"), "{\"weatherMist\": false}");
        double patches = changed(mist, off, 0, 0.3, 1, 0.5);
        // Bounding the change from both sides tells patches from a uniform layer, which would push
        // the band above 0.9.
        assertTrue(patches > 0.1 && patches < 0.9, "patches, not a blanket: " + patches);
    }

    @Test
    void firefliesGlowOverAGrassFieldAtNight() throws Exception {
        String scene = """
                {"camera": [0.5, 64.6, 0.5], "pitch": 8, "dayTime": 18000, "frames": 12, "ticksPerFrame": 10, "blocks": [
                 {"block": "minecraft:grass_block", "from": [-45, 62, -45], "to": [45, 62, 45]},
                 {"block": "minecraft:short_grass", "from": [-40, 63, -40], "to": [40, 63, 40]}]}""";
        // Twelve frames of ten ticks each give the fireflies time to appear.
        BufferedImage flies = run(scene, "{}"), off = run(scene, "{\"fireflies\": false}");
        int glowing = differ(flies, off, 0, 0, 1, 1, 24);
        // At least 4 and fewer than 2000 pixels must differ by more than 24 in some channel.
        assertTrue(glowing >= 4 && glowing < 2000, "green points: " + glowing);
    }

    @Test
    void edgeCleanUpSoftensAHardDiagonalEdge() throws Exception {
        // A stone wall seen at a slant: its top and bottom edges cross the frame diagonally.
        String scene = "{\"camera\": [0.5, 66, 0.5], \"yaw\": 30, \"pitch\": 10, \"frames\": 1, \"blocks\": [{\"block\": \"minecraft:stone\", \"from\": [-3, 60, 8], \"to\": [3, 72, 8]}]}";
        BufferedImage clean = run(scene, "{}"), off = run(scene, "{\"edgeCleanAA\": false}");
        int edges = differ(clean, off, 0, 0, 1, 1, 8);
        // A lower bound of 100 and an upper bound of 2000 pixels show that changes exist yet stay
        // few, as they would along edges alone.
        assertTrue(edges > 100 && edges < 2000, "only along the edges: " + edges);
    }

    @Test
    void skyPaletteRunsThroughItsKeyframesAndGreysInRain() {
        // The noon sky is sampled with the last flag false, the dusk horizon with it true; both
        // weather arguments are 0.
        assertArrayEquals(new double[] {0.12, 0.39, 0.75}, SkyPalette.sample(6000, 0, 0, false), 1e-9, "noon sky");
        assertArrayEquals(new double[] {0.76, 0.36, 0.38}, SkyPalette.sample(12500, 0, 0, true), 1e-9, "dusk horizon");
        // The day loops: a day later, and a day earlier, the same colour.
        assertArrayEquals(SkyPalette.sample(6000, 0, 0, false), SkyPalette.sample(30000, 0, 0, false), 1e-9);
        // The day is 24000 ticks long: 30000 and −18000 both wrap to 6000, and 23999.999 meets
        // tick 0 within 1e-6, so the keyframes join across midnight.
        assertArrayEquals(SkyPalette.sample(6000, 0, 0, false), SkyPalette.sample(-18000, 0, 0, false), 1e-9);
        assertArrayEquals(SkyPalette.sample(23999.999, 0, 0, true), SkyPalette.sample(0, 0, 0, true), 1e-6);
        // Halfway between keyframes, halfway between their colours.
        assertEquals((0.12 + 0.22) / 2, SkyPalette.sample(7750, 0, 0, false)[0], 1e-9);
        // Red at 7750 must be 0.17, the mean of 0.12 and 0.22, making 7750 halfway between the
        // keyframe at 6000 and the next at 9500; the second argument 1 greys the noon sky, and the
        // third also at 1 brings green under 60% of the rain value.
        double[] rain = SkyPalette.sample(6000, 1, 0, false), storm = SkyPalette.sample(6000, 1, 1, false);
        assertTrue(rain[2] - rain[0] < 0.2 && rain[1] < 0.39, "rain greys and darkens: " + Arrays.toString(rain));
        assertTrue(storm[1] < rain[1] * 0.6, "thunder darkens further");
    }

    @Test
    void aRainbowFollowsOnlyTheEndOfHeavyRainAtASelectedTick() {
        // 2001 is a selected tick (about 40% are), 1002 is not.
        assertTrue(RainbowCycle.selected(2001) && !RainbowCycle.selected(1002));
        RainbowCycle cycle = new RainbowCycle();
        // Rain of only 0.2 ending at tick 1000 arms nothing.
        cycle.advance(990, 0.2);
        cycle.advance(1000, 0);
        assertEquals(0, cycle.strength(1200, 0), "light rain arms nothing");
        cycle.advance(1001, 0.3);
        cycle.advance(1002, 0);
        assertEquals(0, cycle.strength(1200, 0), "rain ending on an unselected tick");
        // Rain of 0.3 dropping to 0.01 at the selected tick 2001 counts as heavy rain ending:
        // strength is 0 on that tick and 1 a hundred ticks (5 s) later.
        cycle.advance(1003, 0.3);
        cycle.advance(2001, 0.01);
        assertEquals(0, cycle.strength(2001, 0));
        assertEquals(1, cycle.strength(2101, 0), 1e-9, "full 5 s after");
        assertEquals(0, cycle.strength(2101, 0.21), 1e-9, "new rain hides it");
        assertEquals(0, cycle.strength(2001 + 180 * 20, 0), "gone after three minutes");
        // Advancing to tick 1500, earlier than the last tick 2001, clears the pending bow.
        cycle.advance(1500, 0);
        assertEquals(0, cycle.strength(2101, 0), "time set back clears it");
    }

    @Test
    void theRainPreludeBuildsInTheLastTwoMinutesAndFadesOnceItRains() {
        // −1 means no prelude, either with weather frozen (first argument false) or with rain
        // already falling (second true).
        assertEquals(-1, PreludeCycle.remaining(false, false, 100, 0), "weather frozen");
        assertEquals(-1, PreludeCycle.remaining(true, true, 100, 0), "already raining");
        assertEquals(101, PreludeCycle.remaining(true, false, 100, 0));
        assertEquals(50, PreludeCycle.remaining(true, false, 0, 50));
        PreludeCycle cycle = new PreludeCycle();
        // The first advance gives a starting tick; 4900 remaining at tick 100 lies outside the
        // lead window.
        cycle.advance(0, 5000, false, true);
        assertEquals(0, cycle.advance(100, 4900, false, true), "outside the lead window");
        // From tick 100 to 150 with 1 remaining, fifty ticks at the 0.01 cap give 0.5.
        assertEquals(0.5, cycle.advance(150, 1, false, true), 1e-9, "rises 0.01 a tick at most");
        // When the third argument turns true at tick 200, the level holds at 0.5, then falls below
        // 0.2 by tick 1000 and to 0 by 1400, 1200 ticks after the rain began.
        assertEquals(0.5, cycle.advance(200, 0, true, true), 1e-9, "held as the rain begins");
        assertTrue(cycle.advance(1000, 0, true, true) < 0.2, "then fades");
        assertEquals(0, cycle.advance(1400, 0, true, true), "and is gone a minute in");
    }

    @Test
    void eachMeteorCycleHoldsOneFixedMeteorInsideIt() {
        for (long cycle = -3; cycle < 40; cycle++) {
            MeteorTrack track = new MeteorTrack(cycle), again = new MeteorTrack(cycle);
            // Each cycle spans 720 ticks, and its meteor must start at least 60 ticks in and end
            // by the cycle's close.
            assertTrue(track.start >= cycle * 720 + 60 && track.start + track.duration <= cycle * 720 + 720, "cycle " + cycle);
            // A second track built for the same cycle must match, so start and heading depend only
            // on the cycle number.
            assertEquals(track.start, again.start);
            assertEquals(track.heading, again.heading);
            assertEquals(0, track.envelope(track.start), "not before it starts");
            assertEquals(0, track.envelope(track.start + track.duration), 1e-6, "nor after");
            assertTrue(track.envelope(track.start + track.duration * 0.4) > 0.85, "bright in the middle");
            // heading and azimuth must differ by exactly π/2, a quarter turn.
            assertEquals(Math.PI / 2, Math.abs(track.heading - track.azimuth), 1e-9, "flies across the line of sight");
        }
    }

    @Test
    void mistMoistureWetsQuicklyAndDriesSlowly() {
        MistMoisture moisture = new MistMoisture();
        // advance takes a tick and a wetness and returns the new value; on a fresh instance the
        // first reading is returned unchanged.
        assertEquals(0.4, moisture.advance(0, 0.4), "the first reading is taken as it is");
        moisture = new MistMoisture();
        moisture.advance(0, 0);
        // Seven steps of 40 ticks (2 s each at 20 ticks a second) add up to 14 s, one wetting time
        // constant, taking moisture from 0 to 1 − e⁻¹ ≈ 0.632.
        for (int tick = 40; tick <= 280; tick += 40) moisture.advance(tick, 1);
        assertEquals(1 - Math.exp(-1), moisture.value(), 1e-9, "14 s of rain: one time constant");
        double wet = moisture.value();
        // Seven dry steps, another 14 s, multiply the value by e^(−14/160), about 0.916.
        for (int tick = 320; tick <= 560; tick += 40) moisture.advance(tick, 0);
        assertEquals(wet * Math.exp(-14 / 160.0), moisture.value(), 1e-9, "drying takes 160 s for the same");
        // Tick 100 is before the last tick 560, so the value comes back unchanged.
        assertEquals(moisture.value(), moisture.advance(100, 1), "a clock running back changes nothing");
        double before = moisture.value();
        // From 560 to 1100 is 540 ticks, 27 s, yet only 2 s are applied, closing 1 − e^(−2/14) ≈
        // 0.133 of the gap to 1.
        moisture.advance(1100, 1);
        assertEquals(before + (1 - before) * (1 - Math.exp(-2 / 14.0)), moisture.value(), 1e-9, "a long gap counts as 2 s");
    }
}
