/*
 * Draws the Aether cloud pass a second time for a reflected camera by swapping its internal
 * render-target fields, read and written by reflection, with a private set of handles kept here.
 * render saves the main-view values, writes in the reflected set, calls CloudRenderer.render, then
 * copies whatever the renderer left back into the private set and restores the main values.
 * cloudTexture hands out a colour or distance texture from either set, and close deletes the
 * private GL objects. Once failed is set, render does nothing, and nothing here clears it.
 */
package dev.brimevo;

import dev.cynevo.CloudConfig;
import dev.cynevo.CloudRenderer;

import java.lang.reflect.Field;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Aether fields are internal, so this bridge is intentionally optional and restoring. */
public final class AetherReflectionBridge {
    /**
     * Order matters: indices 0 to 6 are GL handles, with 1 and 4 framebuffers and the rest
     * textures, while 7 to 10 are sizes; render, cloudTexture and close all rely on this split.
     */
    private static final String[] NAMES = {
        "depthTexture", "framebuffer", "colorTexture", "distanceTexture",
        "resolveFbo", "resolveColor", "resolveDepth", "width", "height", "lowWidth", "lowHeight"
    };
    private static final Field[] fields = new Field[NAMES.length];
    /**
     * Values the reflected view uses for each field; a zero in slot 0 means its GL objects have
     * not been created yet.
     */
    private static final int[] reflection = new int[NAMES.length];
    private static Field program;
    private static boolean ready, failed, reported;

    /**
     * ready is set only after every field resolves, so a throw leaves it false and render's catch
     * sets failed.
     */
    private static void resolve() throws Exception {
        for (int i = 0; i < NAMES.length; i++) {
            fields[i] = CloudRenderer.class.getDeclaredField(NAMES[i]);
            fields[i].setAccessible(true);
        }
        program = CloudRenderer.class.getDeclaredField("program");
        program.setAccessible(true);
        ready = true;
    }

    public static void render(Matrix4f view, Matrix4f projection, float tick,
                              double x, double y, double z) {
        var mc = Minecraft.getInstance();
        if (failed || mc.level == null || mc.options.cloudStatus().get() == CloudStatus.OFF
            || !CloudConfig.get().current().enabled) return;
        var main = new int[NAMES.length];
        boolean swapped = false;
        try {
            if (!ready) resolve();
            // A zero program handle means Aether has no cloud shader to draw with.
            if (program.getInt(null) == 0) return;
            if (reflection[0] == 0) {
                // Sizes in slots 7 to 10 start at zero and change only when the renderer writes
                // them during a swapped call and finally copies them back.
                for (int i = 0; i < 7; i++) reflection[i] = i == 1 || i == 4
                    ? GL30.glGenFramebuffers() : GL11.glGenTextures();
            }
            for (int i = 0; i < fields.length; i++) main[i] = fields[i].getInt(null);
            // Set before any write so that finally restores the main values even if a setInt
            // throws part way.
            swapped = true;
            for (int i = 0; i < fields.length; i++) fields[i].setInt(null, reflection[i]);
            if (CloudRenderer.render(view, projection, tick, x, y, z) && !reported) {
                reported = true;
                BrimeVo.LOG.info("Original Aether cloud reflection active with isolated per-view targets");
            }
        } catch (Exception e) {
            failed = true;
            BrimeVo.LOG.error("Aether reflected-camera bridge disabled; original main-view clouds retained", e);
        } finally {
            if (swapped) for (int i = 0; i < fields.length; i++) {
                try {
                    // Reading back before restoring keeps anything the renderer changed during the
                    // reflected pass, so the next reflected call starts from it.
                    reflection[i] = fields[i].getInt(null);
                    fields[i].setInt(null, main[i]);
                } catch (Exception e) {
                    failed = true;
                    BrimeVo.LOG.error("Cannot restore Aether main-view targets", e);
                }
            }
        }
    }

    /** Slots into NAMES: 2 colour, 3 distance, 5 and 6 their resolved forms under pixel-style edge AA. */
    public static int cloudTexture(boolean reflected, boolean distance) {
        if (Minecraft.getInstance().options.cloudStatus().get()
            == CloudStatus.OFF || !CloudConfig.get().current().enabled) return 0;
        try {
            if (!ready) resolve();
            if (program.getInt(null) == 0) return 0;
            boolean aa = CloudConfig.get().current().edgeAA
                && CloudConfig.get().cloudStyle.startsWith("pixel_");
            int slot = distance ? (aa ? 6 : 3) : (aa ? 5 : 2);
            // The reflected copy is only as current as the last render call; otherwise the live
            // field is read, which holds the main view.
            return reflected ? reflection[slot] : fields[slot].getInt(null);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static void close() {
        for (int i = 0; i < 7; i++) {
            if (reflection[i] != 0) {
                if (i == 1 || i == 4) GL30.glDeleteFramebuffers(reflection[i]);
                else GL11.glDeleteTextures(reflection[i]);
            }
            reflection[i] = 0;
        }
        // Sizes are zeroed too, so the next render starts the reflected set from scratch.
        for (int i = 7; i < reflection.length; i++) reflection[i] = 0;
    }
}
