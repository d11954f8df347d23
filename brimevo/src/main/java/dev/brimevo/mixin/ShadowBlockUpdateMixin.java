/*
 * Forwards client-side block changes to portal optics, rain puddles, local light shadows and the
 * water renderer, in that order. An ordinary block set is forwarded only when the original call
 * reports success. A server-verified set is forwarded only when the level afterwards holds the
 * given state.
 */
package dev.brimevo.mixin;

import dev.brimevo.LocalLightShadows;
import dev.brimevo.PhotonWaterRenderer;
import dev.brimevo.PortalOptics;
import dev.brimevo.RainPuddles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public class ShadowBlockUpdateMixin {
    @Inject(method = "setBlock", at = @At("RETURN"))
    private void changed(final BlockPos pos, final BlockState state, final int flags,
                         final int depth, final CallbackInfoReturnable<Boolean> ci) {
        // getReturnValueZ reads the boolean result without boxing. False means the level kept its
        // old state, so nothing is notified.
        if (ci.getReturnValueZ()) {
            PortalOptics.changed(pos, state);
            RainPuddles.changed(pos);
            LocalLightShadows.changed(pos, state);
            PhotonWaterRenderer.geometryChanged(pos, state);
        }
    }

    @Inject(
        method = "setServerVerifiedBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)V",
        at = @At("RETURN")
    )
    private void serverChanged(
        final BlockPos pos,
        final BlockState state,
        final int flags,
        final CallbackInfo ci
    ) {
        final ClientLevel world = (ClientLevel) (Object) this;
        // Compares by identity: block states are shared instances, so == holds exactly when the
        // world now stores that very state. The original method returns nothing, so this read
        // takes the place of a success flag.
        if (world.getBlockState(pos) == state) {
            PortalOptics.changed(pos, state);
            RainPuddles.changed(pos);
            LocalLightShadows.changed(pos, state);
            PhotonWaterRenderer.geometryChanged(pos, state);
        }
    }
}
