/*
 * Starts the mod once with a one-frame scene and no config files, then checks the log for a
 * force-load line for each of five mixin targets, for the entrypoint's message, and for a
 * logs/latest.log written into the run directory.
 */
package dev.brimevo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.loader.Launcher;

class StartTest {
    @Test
    void startAppliesAndAuditsEveryMixinAndRunsTheEntrypoint() throws Exception {
        Launcher.Result result = StandIn.start("{\"frames\": 1}", Map.of());
        String log = result.log();
        for (String target : new String[] {"net.minecraft.client.renderer.LevelRenderer", "net.minecraft.client.KeyboardHandler",
                "net.minecraft.client.renderer.entity.EnderDragonRenderer", "dev.cynevo.CloudRenderer", "dev.brimevo.compat.ShaderProgram"}) {
            assertTrue(log.contains("Force-loading class " + target), target + " audited:\n" + log);
        }
        // Both checks are plain substring tests on the whole log, so any line that contains
        // "failed" anywhere fails the test.
        assertFalse(log.contains("FATAL") || log.contains("failed"), log);
        assertTrue(log.contains("standalone renderer initialized"), log);
        assertTrue(Files.exists(result.runDir().resolve("logs/latest.log")));
    }
}
