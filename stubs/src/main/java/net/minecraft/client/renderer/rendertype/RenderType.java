// Stand-in for Minecraft's RenderType (host class): a named pipeline + topology + textures that geometry is grouped by.
package net.minecraft.client.renderer.rendertype;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.TextureManager;

/** Identity is the key: RenderTypes hands out one instance per (kind, texture). */
public class RenderType {
    private final String name;
    private final RenderPipeline pipeline;
    private final PrimitiveTopology topology;
    private final RenderSetup state;

    public RenderType(String name, RenderPipeline pipeline, PrimitiveTopology topology, RenderSetup state) {
        this.name = name;
        this.pipeline = pipeline;
        this.topology = topology;
        this.state = state;
    }

    public String name() { return name; }

    public RenderPipeline pipeline() { return pipeline; }

    public VertexFormat format() { return pipeline.getVertexFormatBinding(0); }

    public PrimitiveTopology primitiveTopology() { return topology; }

    /** Blended types (eyes, translucent) are drawn after the opaque ones of the same frame. */
    public boolean blends() { return name.equals("eyes") || name.equals("entity_translucent"); }

    /**
     * Resolves the texture ids into views through the texture manager (needs a current GL
     * context); overlay, when given, is bound as Sampler1 for formats with UV1.
     */
    public PreparedRenderType prepare(TextureManager textureManager, GpuTextureView overlay) {
        List<PreparedRenderType.Texture> textures = new ArrayList<>();
        for (Map.Entry<String, RenderSetup.TextureBinding> e : state.textures.entrySet())
            textures.add(new PreparedRenderType.Texture(e.getKey(),
                    textureManager.getTexture(e.getValue().location()).getTextureView()));
        if (overlay != null && format().contains("UV1") && !state.textures.containsKey("Sampler1"))
            textures.add(new PreparedRenderType.Texture("Sampler1", overlay));
        return new PreparedRenderType(this, textures);
    }

    /** Begins with the render-type name (the mod filters on it), then the textures. */
    @Override
    public String toString() { return name + state; }
}
