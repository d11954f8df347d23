// Stand-in for Minecraft's CloudRenderer (host class): the game's own clouds, which the stand-in does not draw.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

/** Called once per frame by the level renderer (render, or renderOit per stage with improved transparency). */
public class CloudRenderer {
    public CloudRenderer() {}

    /** Draws the game's clouds into the pass; the stand-in has none, so nothing is drawn. */
    public void render(CloudStatus status, RenderPass pass) {}

    /** The improved-transparency variant, once per OIT stage; nothing is drawn. */
    public void renderOit(CloudStatus status, OitStage stage, GpuTextureView depth, OitRenderPassProvider.Parameters parameters) {}
}
