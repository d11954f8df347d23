/*
 * Checks that StandIn's runs show the mod's terrain and entities where the scene places them, keep
 * drawing through a reload, and go on when a program is missing. Its changed helper is shared with
 * TerrainTest and WaterTest. FLOOR leaves its closing brace off, so callers append "}" or further
 * keys and then the brace.
 */
package dev.brimevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.loader.Launcher;

class WorldFrameTest {
    /** The camera looks down at a stone floor ahead of it; the top of the frame shows the sky. */
    static final String FLOOR = """
            {"camera": [0.5, 66, 0.5], "pitch": 35, "frames": 2,
             "blocks": [{"block": "minecraft:stone", "from": [-20, 60, -4], "to": [20, 62, 30]}]""";
    static final String SKY = "{\"camera\": [0.5, 66, 0.5], \"pitch\": 35, \"frames\": 2}";

    /** The share of pixels in the box (fractions of the frame) that differ clearly between a and b. */
    static double changed(BufferedImage a, BufferedImage b, double x0, double y0, double x1, double y1) {
        int n = 0, changed = 0;
        // Box fractions are cast to whole pixels, and a box with no pixels gives 0/0, which is
        // NaN.
        for (int y = (int) (y0 * a.getHeight()); y < (int) (y1 * a.getHeight()); y++) {
            for (int x = (int) (x0 * a.getWidth()); x < (int) (x1 * a.getWidth()); x++, n++) {
                int p = a.getRGB(x, y), q = b.getRGB(x, y);
                // Shifts 0, 8 and 16 test blue, green and red, and alpha is never compared. A
                // pixel counts once if any channel differs by more than 24. For example, 0x808080
                // against 0x809A80 differs by 26 in green, so it counts.
                for (int shift = 0; shift < 24; shift += 8) {
                    if (Math.abs((p >> shift & 255) - (q >> shift & 255)) > 24) { changed++; break; }
                }
            }
        }
        return (double) changed / n;
    }

    @Test
    void terrainShowsWhereTheSceneSaysAndNotWhenDisabled() throws Exception {
        BufferedImage empty = StandIn.start(SKY, Map.of()).image();
        BufferedImage floor = StandIn.start(FLOOR + "}", Map.of()).image();
        // The floor must change over 90% of the lower 40% of the frame, while the top 5% of sky
        // changes by under 10%.
        assertTrue(changed(empty, floor, 0, 0.6, 1, 1) > 0.9, "the floor fills the lower frame");
        assertTrue(changed(empty, floor, 0, 0, 1, 0.05) < 0.1, "the sky above is left alone");

        Map<String, String> disabled = Map.of("config/brimevo.json", "{\"enabled\": false}");
        BufferedImage off = StandIn.start(FLOOR + "}", disabled).image();
        // With the mod off, the sky and floor runs may differ by under 5%, since only the mod
        // draws the terrain.
        assertTrue(changed(StandIn.start(SKY, disabled).image(), off, 0, 0.6, 1, 1) < 0.05, "the stand-in draws no terrain of its own");
    }

    @Test
    void anEntityShowsWithAndWithoutImprovedTransparency() throws Exception {
        String scene = """
                {"camera": [0.5, 70, 0.5], "frames": 2, "improvedTransparency": %s, "entities": [%s]}""";
        String enderman = "{\"type\": \"enderman\", \"pos\": [0.5, 68.5, 4.5], \"yaw\": 180}";
        for (String oit : new String[] {"false", "true"}) {
            BufferedImage without = StandIn.start(scene.formatted(oit, ""), Map.of()).image();
            BufferedImage with = StandIn.start(scene.formatted(oit, enderman), Map.of()).image();
            // The enderman stands 4 blocks ahead on the camera's x. The central column must change
            // by over half, while the left 30% of the frame changes by under 2%.
            assertTrue(changed(without, with, 0.47, 0.3, 0.53, 0.6) > 0.5, "enderman in the middle, improvedTransparency " + oit);
            assertTrue(changed(without, with, 0, 0, 0.3, 1) < 0.02, "nothing else changes");
        }
    }

    @Test
    void aReloadMidRunKeepsDrawing() throws Exception {
        Launcher.Result result = StandIn.start(FLOOR + ", \"frames\": 3, \"events\": [{\"frame\": 1, \"reload\": true}]}", Map.of());
        // A split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of times the mark appears, and it must be exactly 2.
        assertEquals(2, result.log().split("FABRIC263_RELOAD_DONE", -1).length - 1, result.log());
        assertTrue(changed(StandIn.start(SKY, Map.of()).image(), result.image(), 0, 0.6, 1, 1) > 0.9);
    }

    @Test
    void aMissingProgramIsLoggedAndTheFramesGoOn() throws Exception {
        // The tiled caustics' compute and point programs are not shipped: the water pass logs the
        // failure, keeps its raster path, and the frames still draw the terrain.
        Launcher.Result result = StandIn.start(FLOOR + "}", Map.of());
        assertTrue(result.log().contains("Tiled caustics unavailable; raster backend retained"), result.log());
        // The run must still draw the floor after the missing program, just as a normal run does.
        assertTrue(changed(StandIn.start(SKY, Map.of()).image(), result.image(), 0, 0.6, 1, 1) > 0.9);
    }
}
