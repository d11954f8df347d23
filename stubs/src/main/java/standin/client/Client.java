// Stand-in for the game client: a GLFW window with an OpenGL 3.3 core context, the scene's world and
// frames (Game), and the last frame written to a PNG.
package standin.client;

import static org.lwjgl.glfw.GLFW.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Client {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;

    private static long window;

    private Client() {
    }

    /** Opens the window and its context once per JVM; a later start is handed the window back. */
    public static long open(long existing) {
        if (existing != 0) {
            window = existing;
            return window;
        }
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start (is there a display?)");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        // Fixed at 640 by 360 and not resizable; the game's window can be resized.
        glfwWindowHint(GLFW_RESIZABLE, GLFW_FALSE);
        window = glfwCreateWindow(WIDTH, HEIGHT, "stand-in client", 0, 0);
        if (window == 0) throw new IllegalStateException("no OpenGL 3.3 core context");
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        return window;
    }

    /** Runs the scene's frames and returns the last one, also written to the scene's PNG path. */
    public static BufferedImage run(Path sceneFile, Path runDir) throws Exception {
        RenderSystem.initRenderThread();
        BuiltInRegistries.bootstrap();
        Scene scene = Scene.read(sceneFile);
        BufferedImage image;
        try (Game game = new Game(scene, new Window(window, WIDTH, HEIGHT))) {
            for (int frame = 0; frame < scene.frames; frame++) {
                glfwPollEvents();
                game.frame(frame);
            }
            image = game.readBack();
        }
        glfwSwapBuffers(window);
        Path png = runDir.resolve(scene.png);
        Files.createDirectories(png.toAbsolutePath().getParent());
        ImageIO.write(image, "png", png.toFile());
        return image;
    }
}
