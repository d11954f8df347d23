// Stand-in for the game's launcher main: starts the client with the mod on a scene file.
package standin.loader;

import java.nio.file.Path;

public final class Main {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Main <scene.json> <run directory>");
            System.exit(2);
        }
        Launcher.Result result = Launcher.run(Path.of(args[0]), Path.of(args[1]));
        System.out.println("wrote " + result.image().getWidth() + "x" + result.image().getHeight() + " frame; run directory " + result.runDir().toAbsolutePath());
        System.exit(0);
    }
}
