/*
 * Renders scenes through StandIn with cloud and main config files given as strings, then checks
 * the frames and the saved cynevo.json. Frames are compared with WorldFrameTest.changed and with
 * meanDifference over the sky band. The settings tests drive the panel with a key press and clicks
 * at fixed screen points, then read back what save wrote. A failing save is forced by putting a
 * directory where the config file should be.
 */
package dev.brimevo;

import static dev.brimevo.WorldFrameTest.changed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import standin.loader.Launcher;

class CloudsTest {
    /** The camera looks up at the sky over a grass field; the upper 60% of the frame is sky. */
    static final String SKY = """
            {"camera": [0.5, 70, 0.5], "pitch": -25, %s
             "blocks": [{"block": "minecraft:grass_block", "from": [-30, 63, -10], "to": [30, 63, 60]}]}""";
    /** The camera looks straight down at a stone floor, so the settings panel is drawn over plain ground. */
    static final String FLOOR = """
            {"camera": [0.5, 66, 0.5], "pitch": 90, "frames": 2, "events": [%s],
             "blocks": [{"block": "minecraft:stone", "from": [-30, 60, -30], "to": [30, 62, 30]}]}""";
    /**
     * Presses key 65 on frame 0; the tests treat it as the A key that toggles the settings panel.
     */
    static final String OPEN = "{\"frame\": 0, \"key\": 65}";

    /**
     * fields is pasted into SKY just before "blocks", so it must be empty or end with a comma, as
     * every caller's text does.
     */
    static BufferedImage sky(String fields, String brimevo, String cynevo) throws Exception {
        return StandIn.start(SKY.formatted(fields), Map.of("config/brimevo.json", brimevo, "config/cynevo.json", cynevo)).image();
    }

    /** Mean difference per colour channel (0-255) between a and b over the sky part of the frame. */
    static double meanDifference(BufferedImage a, BufferedImage b) {
        long sum = 0;
        // Multiplying before dividing keeps the cut exact, e.g. a height of 180 gives 108 sky
        // rows.
        int h = a.getHeight() * 6 / 10;
        // Shifts 0, 8 and 16 take blue, green and red; the alpha byte is left out.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < a.getWidth(); x++)
                for (int shift = 0; shift < 24; shift += 8) sum += Math.abs((a.getRGB(x, y) >> shift & 255) - (b.getRGB(x, y) >> shift & 255));
        // Divides by three channels times the pixels counted, so every channel differing by 30
        // gives 30.
        return sum / (3.0 * h * a.getWidth());
    }

    static JsonObject saved(Launcher.Result result) throws Exception {
        // Reads the file the run itself wrote, so this is what save produced, not the input map.
        return JsonParser.parseString(StandIn.read(result.runDir().resolve("config/cynevo.json"))).getAsJsonObject();
    }

    @Test
    void cloudsShowInAVolumeAndAPixelStyleAndNotWithTheStyleDisabled() throws Exception {
        // cumulus is CloudConfig's default style, so disabling only it gives a cloudless sky as
        // the baseline.
        BufferedImage off = sky("", "{}", "{\"styles\": {\"cumulus\": {\"enabled\": false}}}");
        BufferedImage volume = sky("", "{}", "{}");
        BufferedImage pixel = sky("", "{}", "{\"cloudStyle\": \"pixel_cumulus\"}");
        assertTrue(changed(off, volume, 0, 0, 1, 0.6) > 0.3, "volume clouds fill the sky");
        assertTrue(changed(off, pixel, 0, 0, 1, 0.6) > 0.3, "pixel clouds fill the sky");
        assertTrue(changed(volume, pixel, 0, 0, 1, 0.6) > 0.2, "the two styles differ");
        // The bottom strip is grass below the sky, which neither style should touch.
        assertTrue(changed(off, volume, 0, 0.95, 1, 1) < 0.02, "the ground in front stays");
    }

    @Test
    void evolutionChangesTheCloudsOverTheDays() throws Exception {
        // At 24000 ticks a day, 246000 is ten and a quarter days after the first run's start.
        String later = "\"dayTime\": 246000,";
        assertTrue(changed(sky("", "{}", "{}"), sky(later, "{}", "{}"), 0, 0, 1, 0.6) > 0.3, "ten days on, the field has drifted");
        String off = "{\"cloudEvolution\": false}";
        // With cloudEvolution off the same ten days must leave the sky almost unchanged.
        assertTrue(changed(sky("", off, "{}"), sky(later, off, "{}"), 0, 0, 1, 0.6) < 0.01, "without evolution it stays");
    }

    @Test
    void stormWeatherChangesTheCloudsInAThunderstormOnly() throws Exception {
        // Under the storm centre, at midday of a day that has a storm vortex.
        String storm = "\"camera\": [1024.5, 70, 1024.5], \"pitch\": -60, \"gameTime\": 12000, \"rain\": 1, \"thunder\": 1,";
        // Turning off weatherMotion in both runs isolates the storm's own effect on the clouds.
        String off = "{\"weatherMotion\": false}";
        assertTrue(meanDifference(sky(storm, "{}", "{}"), sky(storm, off, "{}")) > 3, "the storm swells and twists the clouds");
        // The replace must match storm's text exactly; if storm is edited and it no longer
        // matches, clear stays stormy and this check fails.
        String clear = storm.replace("\"rain\": 1, \"thunder\": 1,", "");
        assertTrue(meanDifference(sky(clear, "{}", "{}"), sky(clear, off, "{}")) < 0.5, "clear weather leaves them");
    }

    @Test
    void skyHarmonyShadesTheClouds() throws Exception {
        assertTrue(meanDifference(sky("", "{}", "{}"), sky("", "{\"cloudSkyHarmony\": false}", "{}")) > 2);
    }

    @Test
    void preRainCloudsGatherWhenTheServersWeatherIsAboutToTurn() throws Exception {
        // Under the first prelude cell; 100 ticks pass so the prelude can build up fully.
        String scene = "\"camera\": [500.5, 70, 450.5], \"yaw\": -90, \"pitch\": -50, \"clearWeatherTime\": %d,"
                + " \"frames\": 2, \"events\": [{\"frame\": 1, \"ticks\": 100}],";
        // clearWeatherTime 100 puts the turn within the 100 ticks that pass on frame 1, while
        // 20000 keeps it far off.
        BufferedImage soon = sky(scene.formatted(100), "{}", "{}"), later = sky(scene.formatted(20000), "{}", "{}");
        assertTrue(meanDifference(soon, later) > 8, "storm-grey clouds gather 100 ticks before rain");
    }

    @Test
    void cloudDetailSharpensTheVolumeStyles() throws Exception {
        Launcher.Result detail = StandIn.start(SKY.formatted(""), Map.of());
        // With no cynevo.json both runs use cumulus's stored defaults, a divisor of 4 and 32
        // steps, which the plain log line shows unchanged.
        Launcher.Result plain = StandIn.start(SKY.formatted(""), Map.of("config/brimevo.json", "{\"cloudDetail\": false}"));
        // The log is passed as the message so a failure prints it; cloud detail doubles each
        // dimension and raises the steps from 32 to 48.
        assertTrue(detail.log().contains("style=cumulus, 320x180, 48 steps"), detail.log());
        assertTrue(plain.log().contains("style=cumulus, 160x90, 32 steps"), plain.log());
        assertTrue(meanDifference(detail.image(), plain.image()) > 2);
    }

    @Test
    void keyAOpensTheSettingsAndClicksChangeTheSavedStyle() throws Exception {
        // Same scene with no events, as the panel-closed baseline.
        BufferedImage plain = StandIn.start(FLOOR.formatted(""), Map.of()).image();
        // Pixel tab, then Billows, then a click and drag on the opacity slider.
        Launcher.Result open = StandIn.start(FLOOR.formatted(OPEN + ", {\"frame\": 0, \"click\": [565, 86]},"
                + " {\"frame\": 1, \"click\": [532, 172]}, {\"frame\": 1, \"click\": [470, 286]}, {\"frame\": 1, \"drag\": [500, 286]}"), Map.of());
        // The compared box covers the right-hand area where the panel draws.
        assertTrue(changed(plain, open.image(), 0.75, 0.1, 0.9, 0.9) > 0.5, "the panel shows");
        JsonObject config = saved(open);
        assertEquals("pixel_billows", config.get("cloudStyle").getAsString());
        float opacity = config.getAsJsonObject("styles").getAsJsonObject("pixel_billows").get("opacity").getAsFloat();
        // pixel_billows defaults to 0.85 opacity, so a value between 0.3 and 0.5 shows the drag
        // moved the slider; a range allows for rounding in the mapping.
        assertTrue(opacity > 0.3 && opacity < 0.5, "opacity " + opacity);

        // A second press on frame 1 closes the panel, so the whole frame must match the baseline.
        BufferedImage closed = StandIn.start(FLOOR.formatted(OPEN + ", {\"frame\": 1, \"key\": 65}"), Map.of()).image();
        assertTrue(changed(plain, closed, 0, 0, 1, 1) < 0.01, "A closes it again");
    }

    @Test
    void eachTabRemembersItsStyleAndStoredValuesAreClamped() throws Exception {
        // Pixel tab, back to the volume tab, then Done.
        Launcher.Result result = StandIn.start(FLOOR.formatted(OPEN + ", {\"frame\": 0, \"click\": [565, 86]},"
                + " {\"frame\": 1, \"click\": [495, 86]}, {\"frame\": 1, \"click\": [532, 308]}"), Map.of("config/cynevo.json",
                "{\"cloudStyle\": \"stratocumulus\", \"pixelStyle\": \"pixel_ink\", \"styles\": {\"stratocumulus\": {\"opacity\": 5, \"coverage\": -1, \"steps\": 999}}}"));
        // The pixel tab click restores pixelStyle pixel_ink, and the volume tab click returns to
        // stratocumulus, which load remembered through selectStyle.
        JsonObject config = saved(result);
        assertEquals("stratocumulus", config.get("cloudStyle").getAsString());
        assertEquals("pixel_ink", config.get("pixelStyle").getAsString());
        JsonObject strato = config.getAsJsonObject("styles").getAsJsonObject("stratocumulus");
        // Opacity 5 clamps to the upper bound 1.
        assertEquals(1f, strato.get("opacity").getAsFloat());
        // Coverage -1 clamps to the volume styles' lower bound 0.2; pixel styles would get 0.1.
        assertEquals(0.2f, strato.get("coverage").getAsFloat());
        // Steps 999 clamps to the upper bound 128.
        assertEquals(128, strato.get("steps").getAsInt());
    }

    @Test
    void aFailedSaveIsShownOnTheStatusLine() throws Exception {
        String clickCirrus = OPEN + ", {\"frame\": 1, \"click\": [532, 253]}";
        BufferedImage saved = StandIn.start(FLOOR.formatted(clickCirrus), Map.of()).image();
        Path run = Files.createTempDirectory("brimevo-run");
        // With a directory at the file's path, writing the file fails, so save returns false and
        // logs its warning.
        Files.createDirectories(run.resolve("config/cynevo.json"));
        // The empty map leaves the directory in place for the run.
        Launcher.Result failed = StandIn.startIn(run, FLOOR.formatted(clickCirrus), Map.of());
        assertTrue(failed.log().contains("Cannot save cloud settings"), failed.log());
        // Only the thin status band near the bottom right may differ between the saved and failed
        // runs.
        assertTrue(changed(saved, failed.image(), 0.72, 0.89, 0.95, 0.93) > 0.02, "the status line differs");
        // Everything above 0.88 of the height must stay alike, so the failure shows only on the
        // status line.
        assertTrue(changed(saved, failed.image(), 0, 0, 1, 0.88) < 0.01, "nothing else does");
    }
}
