/*
 * Adds one EndFlameFeature layer to each enderman renderer once its constructor has finished,
 * through the renderer's own addLayer.
 */
package dev.brimevo.mixin;

import dev.brimevo.EndFlameFeature;

import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.renderer.entity.EndermanRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gives the enderman renderer the eye-flame layer once it is built. */
@Mixin(EndermanRenderer.class)
public abstract class EndermanFlameMixin {
    /**
     * Bound by Shadow to the renderer's inherited addLayer; its boolean result is ignored below.
     */
    @Shadow
    protected abstract boolean addLayer(RenderLayer<EndermanRenderState, EndermanModel<EndermanRenderState>> layer);

    @Inject(method = "<init>", at = @At("TAIL"))
    private void flames(CallbackInfo ci) {
        // At run time this is the renderer itself, and the cast through Object lets the mixin
        // class compile that cast.
        addLayer(new EndFlameFeature((EndermanRenderer) (Object) this));
    }
}
