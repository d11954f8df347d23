// Stand-in for Fabric Loader's launcher: finds the fabric.mod.json files on the class path, boots the
// real Sponge Mixin with the mixin configs they name, then starts the stand-in client and calls the
// mods' client entrypoints. Tests use run() in the same JVM; Main is the command-line start.
package standin.loader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    /** What a start left behind: the last frame, the run directory and what was logged. */
    public record Result(BufferedImage image, Path runDir, String log) {
    }

    private static GameClassLoader loader;
    private static IMixinTransformer transformer;
    private static boolean loaderUsed;
    private static long window;
    private static byte[] bootLog;
    private static final Set<String> modIds = new LinkedHashSet<>();
    private static final List<String> clientEntrypoints = new ArrayList<>();

    private Launcher() {
    }

    /** Boots Mixin once per JVM; every listed mixin is applied and audited here. */
    public static synchronized void boot() throws Exception {
        if (loader != null) return;
        loader = new GameClassLoader(Launcher.class.getClassLoader());
        StandInMixinService.loader = loader;
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            modIds.add(mod.get("id").getAsString());
            // Only "client" entrypoints are collected in this stub; Fabric Loader also runs the
            // "main" (ModInitializer) entrypoints, before the client ones.
            if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has("client")) {
                for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                    clientEntrypoints.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            }
            if (mod.has("mixins")) {
                // Every listed config is added whatever its "environment" field says, while Fabric
                // Loader skips configs meant only for the other side.
                for (JsonElement e : mod.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = StandInMixinService.transformerFactory.createTransformer();
        loader.setTransformer(transformer);
        Thread.currentThread().setContextClassLoader(loader);
        // The first transformed class makes Mixin select and prepare the configs; the audit then
        // loads every target that is not loaded yet, so a target that doesn't match stops here.
        Class.forName("standin.client.Client", false, loader);
        MixinEnvironment.getCurrentEnvironment().audit();
    }

    /**
     * One start of the client on a scene: config folder under runDir, the client entrypoints, the
     * scene's frames, and the last frame written where the scene says. Everything logged during the
     * start (standard output and error) also goes to runDir/logs/latest.log.
     */
    public static synchronized Result run(Path scene, Path runDir) throws Exception {
        Files.createDirectories(runDir.resolve("logs"));
        FabricLoader.getInstance().setUp(runDir.resolve("config"), modIds);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        System.setOut(new PrintStream(tee(out, log), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(tee(err, log), true, StandardCharsets.UTF_8));
        try {
            // Mixin boots once per JVM; what it logged then belongs to every start's log.
            if (bootLog != null) log.writeBytes(bootLog);
            boot();
            if (bootLog == null) bootLog = log.toByteArray();
            // Every start gets the game and the mod afresh, as a new process would: a new class
            // loader through the same Mixin transformer (Mixin itself boots once per JVM).
            if (loaderUsed) {
                loader = new GameClassLoader(Launcher.class.getClassLoader());
                loader.setTransformer(transformer);
                StandInMixinService.loader = loader;
                Thread.currentThread().setContextClassLoader(loader);
            }
            loaderUsed = true;
            Class<?> client = Class.forName("standin.client.Client", true, loader);
            window = (long) client.getMethod("open", long.class).invoke(null, window);
            for (String name : clientEntrypoints) {
                ((ClientModInitializer) Class.forName(name, true, loader).getConstructor().newInstance()).onInitializeClient();
            }
            BufferedImage image = (BufferedImage) client.getMethod("run", Path.class, Path.class).invoke(null, scene, runDir);
            return new Result(image, runDir, log.toString(StandardCharsets.UTF_8));
        } finally {
            System.out.flush();
            System.err.flush();
            System.setOut(out);
            System.setErr(err);
            Files.write(runDir.resolve("logs/latest.log"), log.toByteArray());
        }
    }

    private static OutputStream tee(OutputStream a, ByteArrayOutputStream b) {
        return new OutputStream() {
            @Override
            public void write(int c) {
                write(new byte[] {(byte) c}, 0, 1);
            }

            @Override
            public void write(byte[] buf, int off, int len) {
                try {
                    a.write(buf, off, len);
                } catch (java.io.IOException ignored) {
                    // the console going away must not stop the run
                }
                synchronized (b) {
                    b.write(buf, off, len);
                }
            }
        };
    }
}
