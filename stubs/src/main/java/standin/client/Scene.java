// Stand-in client's scene file (JSON): what the small synthetic world holds and how long to run it.
package standin.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;

public final class Scene {
    /** Frames to render before the screenshot. */
    public int frames = 1;
    /** Where the last frame goes, relative to the run directory. */
    public String png = "screenshot.png";

    static Scene read(Path file) throws IOException {
        Scene scene = new Gson().fromJson(Files.readString(file), Scene.class);
        return scene == null ? new Scene() : scene;
    }
}
