// Stand-in for Minecraft's PreparedRenderType (host class): a render type with its textures resolved, ready to draw staged vertices.
package net.minecraft.client.renderer.rendertype;

import java.util.List;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.renderer.StagedVertexBuffer;

public class PreparedRenderType {
    /**
     * The host's own way to draw entity geometry (the stand-in has no built-in entity programs).
     * When null, draw() draws nothing unless the mod's hook took the draw over.
     */
    public static Drawer drawer;

    private final RenderType renderType;
    private final List<Texture> textures;

    public PreparedRenderType(RenderType renderType, List<Texture> textures) {
        this.renderType = renderType;
        this.textures = List.copyOf(textures);
    }

    public RenderType renderType() { return renderType; }

    /** The render type's own pipeline (draw may be given an OIT variant of it). */
    public RenderPipeline pipeline() { return renderType.pipeline(); }

    public List<Texture> textures() { return textures; }

    /** Draws one staged range with the given pipeline. */
    public void draw(StagedVertexBuffer.ExecuteInfo info, RenderPass pass, RenderPipeline pipeline) {
        Drawer d = drawer;
        if (d != null) d.draw(this, info, pipeline);
    }

    /** A sampler binding: sampler name and the texture view bound to it. */
    public record Texture(String name, GpuTextureView textureView) {}

    public interface Drawer {
        void draw(PreparedRenderType type, StagedVertexBuffer.ExecuteInfo info, RenderPipeline pipeline);
    }

    @Override
    public String toString() { return "Prepared " + renderType; }
}
