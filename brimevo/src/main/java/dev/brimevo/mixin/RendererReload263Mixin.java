/*
 * After each game-renderer resource reload, checks that the main render target's color texture is
 * an OpenGL texture and throws if it is not. It then prints begin and done markers to standard
 * output around resetting DepthState and reloading NativePasses. Both steps run inside a GlScope
 * that is closed when the block exits.
 */
package dev.brimevo.mixin;

import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.GlScope;
import dev.brimevo.compat.NativePasses;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class RendererReload263Mixin {
    @Inject(method = "onResourceManagerReload", at = @At("RETURN"))
    private void reload(final ResourceManager resources, final CallbackInfo ci) {
        if (!(Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture() instanceof GlTexture)) {
            throw new UnsupportedOperationException(
                "Blazma - Game Shader 1.0.0 for Minecraft 26.3 requires the OpenGL graphics backend. "
                    + "Select OpenGL and restart Minecraft. Vulkan is not supported by this build."
            );
        }
        System.out.println("FABRIC263_RELOAD_BEGIN thread=" + Thread.currentThread().getName());
        try (final GlScope scope = new GlScope()) {
            DepthState.reset();
            NativePasses.reload(resources);
            // The done marker prints only when the reload returns normally. An exception skips it
            // but still closes the scope.
            System.out.println("FABRIC263_RELOAD_DONE");
        }
    }
}
