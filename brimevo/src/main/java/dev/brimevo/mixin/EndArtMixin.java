/*
 * Routes every texture lookup through EndArt, which may return a different identifier from the one
 * requested.
 */
package dev.brimevo.mixin;

import dev.brimevo.EndArt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(TextureManager.class)
public class EndArtMixin {
    @ModifyVariable(method = "getTexture", at = @At("HEAD"), argsOnly = true)
    private Identifier blazma$art(Identifier id) {
        var mc = Minecraft.getInstance();
        // Until the client and its game renderer exist, the requested identifier passes through
        // untouched.
        return mc == null || mc.gameRenderer == null ? id : EndArt.texture(id);
    }
}
