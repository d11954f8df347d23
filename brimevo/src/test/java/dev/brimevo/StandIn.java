package dev.brimevo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import standin.loader.Launcher;

/** Starts the stand-in client with the mod, as the README's start command does, in this JVM. */
final class StandIn {
    private StandIn() {
    }

    /** Runs a scene in a fresh run directory that first holds the given files (path -> text). */
    static Launcher.Result start(String sceneJson, Map<String, String> files) throws Exception {
        return startIn(Files.createTempDirectory("brimevo-run"), sceneJson, files);
    }

    /**
     * Files are written before the scene, so a "scene.json" key in files is overwritten by
     * sceneJson. Keys are paths relative to the run directory.
     */
    static Launcher.Result startIn(Path runDir, String sceneJson, Map<String, String> files) throws Exception {
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = runDir.resolve(file.getKey());
            // Creates folders such as "config" so that nested keys like "config/brimevo.json" can
            // be written.
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
        Path scene = runDir.resolve("scene.json");
        Files.writeString(scene, sceneJson);
        return Launcher.run(scene, runDir);
    }

    static String read(Path file) throws IOException {
        return Files.readString(file);
    }
}
