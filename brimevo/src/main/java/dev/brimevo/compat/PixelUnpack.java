/*
 * Saves the pixel-unpack buffer binding and eight unpack parameters, forces a tightly packed
 * client-memory layout, and puts all of them back on close, for use in try-with-resources around
 * texture uploads.
 */
package dev.brimevo.compat;

/** Unbinds the pixel unpack buffer and resets unpack parameters, restoring both on close. */
public final class PixelUnpack implements AutoCloseable {
    private static final int[] NAMES = {
            org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT,
            org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH,
            org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS,
            org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS,
            org.lwjgl.opengl.GL12.GL_UNPACK_IMAGE_HEIGHT,
            org.lwjgl.opengl.GL12.GL_UNPACK_SKIP_IMAGES,
            org.lwjgl.opengl.GL11.GL_UNPACK_SWAP_BYTES,
            org.lwjgl.opengl.GL11.GL_UNPACK_LSB_FIRST
    };
    /**
     * Field initializers run before the constructor body, so the binding is read before it is set
     * to 0.
     */
    private final int buffer = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
    private final int[] values = new int[NAMES.length];
    public PixelUnpack() {
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        for (int i = 0; i < NAMES.length; i++) {
            values[i] = org.lwjgl.opengl.GL11.glGetInteger(NAMES[i]);
            // Alignment (index 0) becomes 1 and every other parameter becomes 0.
            org.lwjgl.opengl.GL11.glPixelStorei(NAMES[i], i == 0 ? 1 : 0);
        }
    }
    @Override public void close() {
        // Parameters are restored first, then the saved buffer binding.
        for (int i = 0; i < NAMES.length; i++) org.lwjgl.opengl.GL11.glPixelStorei(NAMES[i], values[i]);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER, buffer);
    }
}
