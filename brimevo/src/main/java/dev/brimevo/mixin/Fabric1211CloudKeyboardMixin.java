/*
 * Intercepts key presses to open the CyneVo cloud settings screen from gameplay or the pause menu,
 * and consumes the key so vanilla does not also handle it.
 */
package dev.brimevo.mixin;

import dev.cynevo.CloudSettingsScreen;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public class Fabric1211CloudKeyboardMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void nahr$cloudSettings(long window, int action, KeyEvent input, CallbackInfo ci) {
        int key = input.key();
        Minecraft mc = Minecraft.getInstance();
        // Key code 65 pressed (action 1) in game or on the pause screen opens the cloud settings.
        if (window == mc.getWindow().handle() && key == 65 && action == 1
                && mc.level != null && (mc.gui.screen() == null || mc.gui.screen() instanceof PauseScreen)) {
            // The current screen, either null or the pause screen, is handed to the settings
            // screen.
            mc.setScreenAndShow(new CloudSettingsScreen(mc.gui.screen()));
            ci.cancel();
        }
    }
}
