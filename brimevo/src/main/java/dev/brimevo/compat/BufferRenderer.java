/*
 * Draws a finished mesh through one dynamic vertex buffer, created on first use and reused for
 * every later call, with whatever program the render system currently holds.
 */
package dev.brimevo.compat;

import com.mojang.blaze3d.vertex.MeshData;

public final class BufferRenderer {
    private static VertexBuffer immediate;
    public static void drawWithGlobalProgram(MeshData buffer) {
        if (immediate == null) immediate = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        immediate.bind();
        immediate.upload(buffer);
        ShaderProgram shader = RenderSystem.getShader();
        // The mesh is already uploaded when this throws, and the buffer stays bound.
        if (shader == null) throw new IllegalStateException("No Blazma program");
        shader.bind();
        immediate.draw();
        shader.unbind();
        VertexBuffer.unbind();
    }
    public static void draw(MeshData buffer) { drawWithGlobalProgram(buffer); }
}
