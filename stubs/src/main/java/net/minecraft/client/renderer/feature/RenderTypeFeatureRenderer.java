// Stand-in for Minecraft's RenderTypeFeatureRenderer (host class): turns queued submissions into one mesh per render type.
package net.minecraft.client.renderer.feature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureManager;

public class RenderTypeFeatureRenderer {
    private final RenderBuffers buffers;
    private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

    public RenderTypeFeatureRenderer(RenderBuffers buffers) {
        this.buffers = buffers;
    }

    /**
     * Writes every node through getVertexBuilder (the only place consumers come from), then
     * stages each non-empty mesh and returns its draw, blended types last. Needs a current GL context.
     */
    public List<FeatureRenderDispatcher.PreparedFrame.Draw> render(List<SubmitNodeStorage.Node> nodes) {
        for (SubmitNodeStorage.Node node : nodes)
            node.renderer().render(node.pose(), getVertexBuilder(node.renderType()));
        List<FeatureRenderDispatcher.PreparedFrame.Draw> draws = new ArrayList<>();
        if (builders.isEmpty()) return draws;
        Minecraft mc = Minecraft.getInstance();
        TextureManager textures = mc.getTextureManager();
        GpuTextureView overlay = mc.gameRenderer == null || mc.gameRenderer.overlayTexture() == null
                ? null : mc.gameRenderer.overlayTexture().getTextureView();
        StagedVertexBuffer staged = buffers.stagedVertexBuffer();
        for (Map.Entry<RenderType, BufferBuilder> e : builders.entrySet()) {
            MeshData mesh = e.getValue().build();
            if (mesh == null) continue;
            StagedVertexBuffer.ExecuteInfo info;
            try {
                info = staged.stage(mesh);
            } finally {
                mesh.close();
            }
            draws.add(new FeatureRenderDispatcher.PreparedFrame.Draw(e.getKey().prepare(textures, overlay), info));
        }
        builders.clear();
        draws.sort(Comparator.comparing(draw -> draw.type().renderType().blends()));
        return draws;
    }

    /** The consumer that geometry of this render type is written into this frame. */
    private VertexConsumer getVertexBuilder(RenderType renderType) {
        return builders.computeIfAbsent(renderType,
                type -> new BufferBuilder(buffers.allocator(type), type.primitiveTopology(), type.format()));
    }
}
