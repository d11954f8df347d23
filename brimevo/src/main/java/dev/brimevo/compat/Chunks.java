/*
 * Caches one vertex buffer per section mesh and terrain layer, and closes buffers whose mesh no
 * longer belongs to any section of the current view area. buffer() creates or refreshes an entry
 * and records the section that asked for it. prune() first checks that every recorded owner is
 * still in place, and scans all view-area sections only when that check fails. The buffers and
 * owners maps are keyed alike, and close() empties both.
 */
package dev.brimevo.compat;

import dev.brimevo.mixin.ShadowChunkAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public final class Chunks {
    public record Data(SectionMesh data) {
        public boolean isEmpty() { return !data.hasRenderableLayers(); }
        /**
         * A layer with no native counterpart counts as empty for every mesh.
         */
        public boolean isEmpty(TerrainLayer layer) { return layer.nativeLayer == null || data.isEmpty(layer.nativeLayer); }
    }
    public static Data data(SectionRenderDispatcher.RenderSection section) { return new Data(section.getSectionMesh()); }
    /**
     * When a section gets a new mesh, it produces new keys, so buffers under the old mesh stay
     * cached until a full prune finds them orphaned.
     */
    private record Key(SectionMesh mesh, ChunkSectionLayer layer) {}
    private static final Map<Key, VertexBuffer> buffers = new HashMap<>();
    private static final Map<Key, SectionRenderDispatcher.RenderSection> owners = new HashMap<>();
    /**
     * Only prune() changes these counters, and they appear only in the audit summary line.
     */
    public static long fastPrunes, fullPrunes, auditedPrunes, retentionChecks;

    /**
     * Maps each section's current mesh to its section by identity. A null area gives an empty map,
     * so a full prune then closes every buffer.
     */
    private static IdentityHashMap<SectionMesh, SectionRenderDispatcher.RenderSection> live(ViewArea area) {
        IdentityHashMap<SectionMesh, SectionRenderDispatcher.RenderSection> map = new IdentityHashMap<>();
        if (area != null) for (SectionRenderDispatcher.RenderSection section : area.sections) map.put(section.getSectionMesh(), section);
        return map;
    }

    public static void prune() {
        ViewArea area = Minecraft.getInstance().levelRenderer.viewArea();
        // Fast path: every cached buffer's recorded owner still holds that mesh and still sits in its view-area slot.
        boolean allWitnessed = area != null && !Boolean.getBoolean("nahr.referenceChunkPrune50");
        // When allWitnessed is already false, iterating an empty map leaves it false and skips the
        // check.
        for (Map.Entry<Key, VertexBuffer> e : allWitnessed ? buffers.entrySet() : Map.<Key, VertexBuffer>of().entrySet()) {
            SectionRenderDispatcher.RenderSection owner = owners.get(e.getKey());
            // Each entry needs a recorded owner that still holds the key's mesh and is still the
            // section stored at its render origin. The first entry that fails ends the loop.
            allWitnessed = owner != null && owner.getSectionMesh() == e.getKey().mesh()
                && ((ShadowChunkAccess) area).nahr$chunk(owner.getRenderOrigin()) == owner;
            if (!allWitnessed) break;
        }
        // Optional debug audit: checks every retained cached buffer against the resident set
        // and verifies the fast path never keeps a nonresident mesh.
        IdentityHashMap<SectionMesh, SectionRenderDispatcher.RenderSection> current = null;
        // Audit mode builds the live set anyway and fails whenever the fast path would keep a
        // buffer whose mesh no section holds. It prints a summary on every 600th audit.
        if (Boolean.getBoolean("nahr.auditChunkPrune50")) {
            current = live(area);
            auditedPrunes++;
            for (Key key : buffers.keySet()) {
                retentionChecks++;
                if (allWitnessed && !current.containsKey(key.mesh())) throw new AssertionError("Chunk prune witness retained a nonresident mesh");
            }
            if (auditedPrunes % 600 == 0)
                System.out.println("NEO263_CHUNK_PRUNE50 exact=true audited=" + auditedPrunes
                    + " decisions=" + retentionChecks + " fast=" + fastPrunes + " full=" + fullPrunes + " entries=" + buffers.size());
        }
        // A fast prune leaves both maps untouched.
        if (allWitnessed) { fastPrunes++; return; }
        fullPrunes++;
        // Reuses the live map the audit already built, if there is one.
        if (current == null) current = live(area);
        Iterator<Map.Entry<Key, VertexBuffer>> it = buffers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, VertexBuffer> e = it.next();
            // An orphaned buffer is closed and removed from both maps. A resident one gets its
            // owner re-recorded, so the next fast check can pass.
            SectionRenderDispatcher.RenderSection owner = current.get(e.getKey().mesh());
            if (owner == null) {
                e.getValue().close(); owners.remove(e.getKey()); it.remove();
            } else owners.put(e.getKey(), owner);
        }
    }
    /**
     * Copies the view area's sections into a new list. The area must not be null.
     */
    public static List<SectionRenderDispatcher.RenderSection> all(ViewArea area) {
        ArrayList<SectionRenderDispatcher.RenderSection> result = new ArrayList<>();
        for (SectionRenderDispatcher.RenderSection section : area.sections) result.add(section);
        return result;
    }
    public static void close() { for (VertexBuffer b : buffers.values()) b.close(); buffers.clear(); owners.clear(); }
    /**
     * Throws when the layer has no uploaded draw. Otherwise it records the section as owner even
     * when the buffer already exists, and returns updateNative's result for the new or cached
     * buffer, fed the current slice and draw.
     */
    public static VertexBuffer buffer(SectionRenderDispatcher.RenderSection section, TerrainLayer layer) {
        SectionMesh mesh = section.getSectionMesh();
        SectionMesh.SectionDraw draw = mesh.getSectionDraw(layer.nativeLayer);
        if (draw == null) throw new IllegalStateException("Missing uploaded native terrain mesh");
        SectionRenderDispatcher.RenderSectionBufferSlice slice = Minecraft.getInstance().levelRenderer.sectionRenderDispatcher()
            .getRenderSectionSlice(mesh, layer.nativeLayer);
        Key key = new Key(mesh, layer.nativeLayer); owners.put(key, section);
        return buffers.computeIfAbsent(key, k -> new VertexBuffer(slice, draw)).updateNative(slice, draw);
    }
}
