package dev.brimevo.compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public final class Chunks {

    /// Native side: the per-section mesh of an upload.
    public record Data(SectionMesh data) {

        public boolean isEmpty() {
            return !data.hasRenderableLayers();
        }

        public boolean isEmpty(TerrainLayer layer) {
            // A layer with no native counterpart is treated as empty rather than queried.
            return layer.nativeLayer == null || data.isEmpty(layer.nativeLayer);
        }
    }

    public static Data data(SectionRenderDispatcher.RenderSection c) {
        return new Data(c.getSectionMesh());
    }

    /// A buffer only ever holds the draw range of the section it was
    /// uploaded for, so buffers are keyed by the upload's mesh and layer,
    /// never by where the section appears in the current list.
    private record Key(SectionMesh mesh, ChunkSectionLayer layer) {}

    private static final Map<Key, VertexBuffer> buffers = new HashMap<>();

    /// Drop buffers whose mesh is no longer in the view. Meshes are matched
    /// by identity, so a replaced upload is freed while unchanged sections
    /// keep their buffers.
    public static void prune() {
        // Identity set, because two distinct uploads may compare equal yet own different buffers.
        Set<SectionMesh> live = Collections.newSetFromMap(new IdentityHashMap<SectionMesh, Boolean>());
        ViewArea area = Minecraft.getInstance().levelRenderer.viewArea();
        // With no view area every mesh counts as gone, so all buffers are freed.
        if (area != null) {
            for (SectionRenderDispatcher.RenderSection c : area.sections) {
                live.add(c.getSectionMesh());
            }
        }
        Iterator<Map.Entry<Key, VertexBuffer>> it = buffers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, VertexBuffer> e = it.next();
            if (!live.contains(e.getKey().mesh())) {
                e.getValue().close();
                it.remove();
            }
        }
    }

    /**
     * Copies the sections into a new list, so callers may reorder or filter it without touching
     * the view area.
     */
    public static List<SectionRenderDispatcher.RenderSection> all(ViewArea area) {
        ArrayList<SectionRenderDispatcher.RenderSection> result = new ArrayList<SectionRenderDispatcher.RenderSection>();
        for (SectionRenderDispatcher.RenderSection section : area.sections) result.add(section);
        return result;
    }

    /**
     * Frees every buffer and leaves the map empty; later calls to buffer create fresh ones.
     */
    public static void close() {
        for (VertexBuffer b : buffers.values()) b.close();
        buffers.clear();
    }

    public static VertexBuffer buffer(SectionRenderDispatcher.RenderSection c, TerrainLayer layer) {
        SectionMesh mesh = c.getSectionMesh();
        SectionMesh.SectionDraw draw = mesh.getSectionDraw(layer.nativeLayer);
        // A section only reaches here for a layer its mesh reports as non-empty, so a missing draw
        // means the mesh and the caller disagree.
        if (draw == null) {
            throw new IllegalStateException("Missing uploaded native terrain mesh");
        }
        SectionRenderDispatcher.RenderSectionBufferSlice slice = Minecraft.getInstance().levelRenderer.sectionRenderDispatcher().getRenderSectionSlice(mesh, layer.nativeLayer);
        // One buffer per mesh and layer; an existing buffer is refreshed with the current slice
        // and draw range rather than rebuilt, so a moved slice still draws correctly.
        return buffers.computeIfAbsent(new Key(mesh, layer.nativeLayer), k -> new VertexBuffer(slice, draw)).updateNative(slice, draw);
    }
}
