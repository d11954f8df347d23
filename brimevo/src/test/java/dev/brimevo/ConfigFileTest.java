/*
 * Starts StandIn with different brimevo.json contents and reads back the file left in the run
 * directory. The tests cover a first start writing every setting, and a restart keeping edited
 * values. They also cover out-of-range values clamped and non-finite ones reset, the one-time
 * migration of stock wave values keyed by motionVersion, and an unreadable file kept as it was.
 */
package dev.brimevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import standin.loader.Launcher;

class ConfigFileTest {
    /**
     * One frame is enough, since only loading and saving the config matters here.
     */
    private static final String SCENE = "{\"frames\": 1}";

    private static JsonObject config(Launcher.Result result) throws Exception {
        return JsonParser.parseString(StandIn.read(result.runDir().resolve("config/brimevo.json"))).getAsJsonObject();
    }

    @Test
    void firstStartWritesEverySettingAndLaterStartReadsItBack() throws Exception {
        // No config file is given, so this start must create one with every default.
        Launcher.Result first = StandIn.start(SCENE, Map.of());
        assertTrue(first.log().contains("standalone renderer initialized"), first.log());
        JsonObject written = config(first);
        assertEquals(2, written.get("motionVersion").getAsInt());
        assertEquals(0.62f, written.get("shadowStrength").getAsFloat());
        assertEquals("#61D6FF", written.getAsJsonObject("lightColors").get("minecraft:soul_torch").getAsString());
        // More than 60 keys shows the whole settings object was written, not only changed values.
        assertTrue(written.size() > 60, "every setting is written: " + written.keySet());

        written.addProperty("waveStrength", 0.3f);
        written.addProperty("sunShadows", false);
        // The second run reuses the first run directory with the edited JSON, so the values go
        // through one full load and save.
        Launcher.Result second = StandIn.startIn(first.runDir(), SCENE, Map.of("config/brimevo.json", written.toString()));
        JsonObject kept = config(second);
        assertEquals(0.3f, kept.get("waveStrength").getAsFloat());
        assertEquals(false, kept.get("sunShadows").getAsBoolean());
    }

    @Test
    void outOfRangeValuesAreClampedAndNonFiniteOnesReset() throws Exception {
        // The file includes NaN and Infinity, which are not finite, beside finite values beyond
        // their limits.
        JsonObject c = config(StandIn.start(SCENE, Map.of("config/brimevo.json",
                "{\"motionVersion\": 2, \"waveStrength\": 5.0, \"clarity\": 0.01, \"reflectionSteps\": 99,"
                        + " \"causticPattern\": -4, \"aoStrength\": NaN, \"cloudEvolutionDays\": Infinity}")));
        // waveStrength 5.0 clamps to 1, and clarity 0.01 rises to its lower bound 0.3.
        assertEquals(1f, c.get("waveStrength").getAsFloat());
        assertEquals(0.3f, c.get("clarity").getAsFloat());
        // reflectionSteps 99 clamps to 32, and causticPattern -4 rises to 0.
        assertEquals(32, c.get("reflectionSteps").getAsInt());
        assertEquals(0, c.get("causticPattern").getAsInt());
        // Non-finite values are replaced, not clamped: aoStrength becomes 0.28 and
        // cloudEvolutionDays 21.
        assertEquals(0.28f, c.get("aoStrength").getAsFloat());
        assertEquals(21f, c.get("cloudEvolutionDays").getAsFloat());
    }

    @Test
    void oldStockWavesAreMigratedOnceAndCustomOnesKept() throws Exception {
        JsonObject stock = config(StandIn.start(SCENE, Map.of("config/brimevo.json",
                "{\"motionVersion\": 1, \"waveStrength\": 0.14, \"waveSpeed\": 0.80}")));
        // At motionVersion 1 the stock values 0.14 and 0.80 become 0.045 and 0.4, and the version
        // is raised to 2.
        assertEquals(0.045f, stock.get("waveStrength").getAsFloat());
        assertEquals(0.4f, stock.get("waveSpeed").getAsFloat());
        assertEquals(2, stock.get("motionVersion").getAsInt());

        JsonObject custom = config(StandIn.start(SCENE, Map.of("config/brimevo.json",
                "{\"motionVersion\": 0, \"waveStrength\": 0.2, \"waveSpeed\": 0.8}")));
        // At version 0, a custom strength of 0.2 is kept while the version still moves to 2.
        assertEquals(0.2f, custom.get("waveStrength").getAsFloat());
        assertEquals(2, custom.get("motionVersion").getAsInt());

        JsonObject migrated = config(StandIn.start(SCENE, Map.of("config/brimevo.json",
                "{\"motionVersion\": 2, \"waveStrength\": 0.14, \"waveSpeed\": 0.80}")));
        // At version 2 the old stock values stay as they are, so migration does not run twice.
        assertEquals(0.14f, migrated.get("waveStrength").getAsFloat());
    }

    @Test
    void unreadableFileFallsBackToDefaultsWithAWarning() throws Exception {
        Launcher.Result result = StandIn.start(SCENE, Map.of("config/brimevo.json", "{ this is not json"));
        // Unparseable JSON gives the defaults with this warning.
        assertTrue(result.log().contains("Cannot load config, using safe defaults"), result.log());
        // The file must still hold the exact bad text, since loading does not overwrite it.
        assertEquals("{ this is not json", StandIn.read(result.runDir().resolve("config/brimevo.json")));
    }
}
