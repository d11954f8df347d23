/*
 * Wraps an OpenGL vertex array for indexed drawing, either from its own vertex and index buffers
 * filled by upload, or from Minecraft's retained section buffer slices, which it references
 * without copying. In the native mode, bind points the VAO at the slice's buffers and sets the
 * index count, type and offset that draw then uses. It lays out attributes again only when the
 * vertex buffer, its GL name or its offset has changed. Both upload and draw act on whichever VAO
 * is currently bound, so bind must come first. drawNative is separate: it draws a staged slice
 * through one shared VAO that it lays out again on every call.
 */
package dev.brimevo.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import dev.brimevo.mixin.NativeBufferAccess;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class VertexBuffer implements AutoCloseable {
    /** When true, the native vertex layout is reissued on every bind instead of being reused. */
    public static boolean referenceNativeLayout = Boolean.getBoolean("nahr.referenceNativeLayout");
    /** Counts of native layout updates issued and skipped. */
    public static long nativeLayoutUpdates;
    public static long nativeLayoutReuses;
    /** The vertex buffer, GL name and offset this VAO was last laid out against. */
    private Object layoutBuffer;
    private int layoutBufferName;
    /**
     * Long.MIN_VALUE, together with the null layoutBuffer, makes the first nativeLayout call
     * always issue a layout.
     */
    private long layoutOffset = Long.MIN_VALUE;
    /**
     * The VAO keeps attribute pointers tied to the array buffer and byte offset they were set
     * against, so it can be reused only while the buffer object, its name and its offset all match
     * the last layout. It must run with this VAO bound, as bind does.
     */
    private void nativeLayout() {
        GpuBuffer vertices = nativeBuffers.vertexBuffer();
        int name = ((NativeBufferAccess) vertices).blazma$id();
        long offset = nativeBuffers.vertexBufferOffset();
        if (referenceNativeLayout || layoutBuffer != vertices || layoutBufferName != name
                || layoutOffset != offset) {
            // glVertexAttribPointer takes the buffer currently bound to GL_ARRAY_BUFFER, so the
            // binding must come before layout.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, name);
            layout(DefaultVertexFormat.BLOCK, offset);
            layoutBuffer = vertices;
            layoutBufferName = name;
            layoutOffset = offset;
            ++nativeLayoutUpdates;
        } else ++nativeLayoutReuses;
    }
    private final int usage;
    private int vao;
    private int vbo;
    private int ibo;
    /**
     * count, mode, indexType and indexOffset are the draw arguments, filled in by upload or by
     * bind in the native mode.
     */
    private int count;
    private VertexFormat format;
    private int mode;
    private int indexType;
    /**
     * A non-null slice selects the native mode in bind.
     */
    private SectionRenderDispatcher.RenderSectionBufferSlice nativeBuffers;
    private SectionMesh.SectionDraw nativeDraw;
    private long indexOffset;
    private boolean closed;

    /**
     * STATIC maps to GL_STATIC_DRAW and DYNAMIC to GL_DYNAMIC_DRAW.
     */
    public VertexBuffer(Usage usage) {
        this.usage = usage == Usage.STATIC ? GL15.GL_STATIC_DRAW : GL15.GL_DYNAMIC_DRAW;
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        ibo = GL15.glGenBuffers();
    }

    /** Adapt Minecraft's retained render-section slices without copying terrain. */
    public VertexBuffer(SectionRenderDispatcher.RenderSectionBufferSlice buffers, SectionMesh.SectionDraw draw) {
        // Only a VAO is created, so vbo and ibo stay 0, and GL ignores 0 when close deletes them.
        usage = GL15.GL_STATIC_DRAW;
        nativeBuffers = buffers;
        nativeDraw = draw;
        vao = GL30.glGenVertexArrays();
    }

    /**
     * The new slice takes effect at the next bind, which lays out again only if the vertex buffer
     * or offset differs.
     */
    public VertexBuffer updateNative(SectionRenderDispatcher.RenderSectionBufferSlice buffers, SectionMesh.SectionDraw draw) {
        nativeBuffers = buffers;
        nativeDraw = draw;
        return this;
    }

    public void bind() {
        GL30.glBindVertexArray(vao);
        if (nativeBuffers != null) {
            nativeLayout();
            count = nativeDraw.indexCount();
            GpuBuffer indices = nativeBuffers.indexBuffer();
            IndexType nativeType = nativeDraw.indexType();
            indexOffset = nativeBuffers.indexBufferOffset();
            // Without its own indices, the draw uses the shared sequential quad index buffer sized
            // for count indices, read from offset 0.
            if (!nativeDraw.hasCustomIndexBuffer()) {
                RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                indices = sequential.getBuffer(count);
                nativeType = sequential.type();
                indexOffset = 0L;
            }
            // The element array binding is stored in the bound VAO, so it now belongs to this
            // vertex array.
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ((NativeBufferAccess) indices).blazma$id());
            indexType = nativeType == IndexType.SHORT ? GL11.GL_UNSIGNED_SHORT : GL11.GL_UNSIGNED_INT;
            // The index buffers expand quads into triangle lists.
            mode = GL11.GL_TRIANGLES;
        }
    }

    public static void unbind() {
        GL30.glBindVertexArray(0);
    }

    public void upload(MeshData built) {
        MeshData.DrawState state = built.drawState();
        format = state.format();
        count = state.indexCount();
        // Quads become triangles because the indices built below split each quad in two. Triangle
        // strips are kept, and any other topology is drawn as triangles.
        mode = state.primitiveTopology() == PrimitiveTopology.QUADS ? GL11.GL_TRIANGLES
                : state.primitiveTopology() == PrimitiveTopology.TRIANGLE_STRIP ? GL11.GL_TRIANGLE_STRIP : GL11.GL_TRIANGLES;
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, built.vertexBuffer(), usage);
        layout(format);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
        ByteBuffer sorted = built.indexBuffer();
        if (sorted != null) {
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, sorted, usage);
            indexType = state.indexType() == IndexType.SHORT ? GL11.GL_UNSIGNED_SHORT : GL11.GL_UNSIGNED_INT;
        } else {
            // For quads, vertices 0..3 give 0,1,2,2,3,0, and vertices 4..7 give 4,5,6,6,7,4. Other
            // topologies get 0..count-1 in order.
            IntBuffer indices = BufferUtils.createIntBuffer(count);
            if (state.primitiveTopology() == PrimitiveTopology.QUADS) for (int vertex = 0; vertex < state.vertexCount(); vertex += 4)
                indices.put(vertex).put(vertex + 1).put(vertex + 2)
                        .put(vertex + 2).put(vertex + 3).put(vertex);
            else for (int i = 0; i < count; ++i) indices.put(i);
            indices.flip();
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, usage);
            indexType = GL11.GL_UNSIGNED_INT;
        }
        // The mesh is closed here, so the caller must not use it again.
        built.close();
    }

    public static void layout(VertexFormat format) {
        layout(format, 0L);
    }

    /** @param base byte offset of vertex zero inside the bound array buffer */
    public static void layout(VertexFormat format, long base) {
        // Each element's position in the format becomes its attribute location.
        List<VertexFormatElement> elements = format.getElements();
        for (int location = 0; location < elements.size(); location++) {
            VertexFormatElement element = elements.get(location);
            GpuFormat gpuFormat = element.format();
            int type;
            // The GL type comes from the part of the component type name before its first
            // underscore, together with its byte size. For example, a FLOAT component of 2 bytes
            // maps to GL_HALF_FLOAT, and a 1-byte UNORM component maps to GL_UNSIGNED_BYTE.
            switch (gpuFormat.componentType().name().split("_")[0]) {
            case "FLOAT" -> type = gpuFormat.componentType().byteSize() == 2 ? GL30.GL_HALF_FLOAT : GL11.GL_FLOAT;
            case "UNORM", "UINT" -> type = gpuFormat.componentType().byteSize() == 1 ? GL11.GL_UNSIGNED_BYTE
                    : gpuFormat.componentType().byteSize() == 2 ? GL11.GL_UNSIGNED_SHORT : GL11.GL_UNSIGNED_INT;
            case "SNORM", "SINT" -> type = gpuFormat.componentType().byteSize() == 1 ? GL11.GL_BYTE
                    : gpuFormat.componentType().byteSize() == 2 ? GL11.GL_SHORT : GL11.GL_INT;
            default -> throw new IllegalStateException("Unsupported native vertex format " + gpuFormat);
            }
            // NORM and FLOAT components reach the shader as floats through glVertexAttribPointer.
            // UINT and SINT components stay integers through glVertexAttribIPointer.
            boolean normalized = gpuFormat.componentType().name().split("_")[0].endsWith("NORM");
            GL20.glEnableVertexAttribArray(location);
            if (normalized || gpuFormat.componentType().name().split("_")[0].equals("FLOAT"))
                GL20.glVertexAttribPointer(location, gpuFormat.componentCount(), type, normalized,
                        format.getVertexSize(), base + element.offset());
            else
                GL30.glVertexAttribIPointer(location, gpuFormat.componentCount(), type,
                        format.getVertexSize(), base + element.offset());
        }
    }

    private static int nativeVao;

    /** Draws a staged buffer slice through a shared VAO, offsetting the layout by its base vertex. */
    public static void drawNative(StagedVertexBuffer.ExecuteInfo info, VertexFormat format) {
        // Created on first use and shared by all native draws.
        if (nativeVao == 0) nativeVao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(nativeVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ((NativeBufferAccess) info.vertexBuffer()).blazma$id());
        // The base vertex is applied as a byte offset on the attribute pointers. For example, base
        // vertex 100 with a 28-byte vertex starts the layout at byte 2800.
        layout(format, (long) info.baseVertex() * format.getVertexSize());
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ((NativeBufferAccess) info.indexBuffer()).blazma$id());
        // The first index is also turned into bytes. For example, index 6 with 2-byte indices
        // starts reading at byte 12.
        GL11.glDrawElements(info.topology() == PrimitiveTopology.TRIANGLE_STRIP ? GL11.GL_TRIANGLE_STRIP : GL11.GL_TRIANGLES,
                info.indexCount(), info.indexType() == IndexType.SHORT ? GL11.GL_UNSIGNED_SHORT : GL11.GL_UNSIGNED_INT,
                (long) info.firstIndex() * info.indexType().bytes);
    }

    /**
     * This needs this VAO bound, and for native slices it needs bind to have set count and offset.
     * For uploaded buffers, indexOffset stays 0.
     */
    public void draw() {
        GL11.glDrawElements(mode, count, indexType, indexOffset);
    }

    /**
     * The matrices are set before the shader is bound, and the shader is unbound after the draw.
     * The caller still has to bind this vertex buffer first.
     */
    public void draw(Matrix4f view, Matrix4f projection, ShaderProgram shader) {
        shader.modelViewMat.set(view);
        shader.projectionMat.set(projection);
        shader.bind();
        draw();
        shader.unbind();
    }

    @Override
    public void close() {
        // Each of the names is deleted once here, and isClosed then reports true.
        GL30.glDeleteVertexArrays(vao);
        GL15.glDeleteBuffers(vbo);
        GL15.glDeleteBuffers(ibo);
        closed = true;
    }

    public boolean isClosed() {
        // A flag, because a VAO name that was never bound is not yet a vertex array either.
        return closed;
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
