// Stand-in for Minecraft's GameRenderer (host class): the main camera, main render target, lightmap and overlay of the client.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.packs.resources.ResourceManager;

public class GameRenderer {
    private final Camera mainCamera;
    private RenderTarget mainRenderTarget;
    private final Lightmap lightmap;
    private final OverlayTexture overlayTexture;
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderer(Camera mainCamera, RenderTarget mainRenderTarget, Lightmap lightmap, OverlayTexture overlayTexture) {
        this.mainCamera = mainCamera;
        this.mainRenderTarget = mainRenderTarget;
        this.lightmap = lightmap;
        this.overlayTexture = overlayTexture;
    }

    public Camera mainCamera() { return mainCamera; }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    public void setMainRenderTarget(RenderTarget target) { mainRenderTarget = target; }

    public Lightmap lightmap() { return lightmap; }

    public OverlayTexture overlayTexture() { return overlayTexture; }

    public GameRenderState gameRenderState() { return gameRenderState; }

    /** The "improved transparency" option (order-independent transparency for terrain and entities). */
    public boolean useImprovedTransparency() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && Boolean.TRUE.equals(mc.options.improvedTransparency().get());
    }

    /** Called after resources are (re)loaded with a current GL context; the game's own shaders need nothing here. */
    public void onResourceManagerReload(ResourceManager resources) {}
}
