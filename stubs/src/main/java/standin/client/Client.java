// Stand-in for the game client: a GLFW window with an OpenGL 3.3 core context, the scene's frames,
// and the last frame read back into a PNG.
package standin.client;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL33C.*;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;

public final class Client {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 180;

    private static long window;

    private Client() {
    }

    /** Opens the window and its context once per JVM. */
    public static void open() {
        if (window != 0) return;
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start (is there a display?)");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        glfwWindowHint(GLFW_RESIZABLE, GLFW_FALSE);
        window = glfwCreateWindow(WIDTH, HEIGHT, "stand-in client", 0, 0);
        if (window == 0) throw new IllegalStateException("no OpenGL 3.3 core context");
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    /** Runs the scene's frames and returns the last one, also written to the scene's PNG path. */
    public static BufferedImage run(Path sceneFile, Path runDir) throws Exception {
        Scene scene = Scene.read(sceneFile);
        for (int frame = 0; frame < scene.frames; frame++) {
            glfwPollEvents();
            glViewport(0, 0, WIDTH, HEIGHT);
            glClearColor(0f, 0f, 0f, 1f);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        }
        BufferedImage image = readBack();
        glfwSwapBuffers(window);
        Path png = runDir.resolve(scene.png);
        Files.createDirectories(png.toAbsolutePath().getParent());
        ImageIO.write(image, "png", png.toFile());
        return image;
    }

    private static BufferedImage readBack() {
        ByteBuffer pixels = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
        glReadBuffer(GL_BACK);
        glReadPixels(0, 0, WIDTH, HEIGHT, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int i = ((HEIGHT - 1 - y) * WIDTH + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF);
            }
        }
        return image;
    }
}
