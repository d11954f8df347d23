/*
 * Runs at the head of KeyboardHandler.keyPress; an F8 press in a loaded world, with no screen or
 * only the pause menu open, opens CloudSettingsScreen and cancels the rest of the key handling.
 */
package dev.brimevo.platform.mixin;

import dev.cynevo.CloudSettingsScreen;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * NeoForge in-game keybind that opens the cloud settings screen from
 * {@code keyPress(long, int, KeyEvent)}.
 */
@Mixin(KeyboardHandler.class)
public class NeoCloudKeyboardMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void blazma$openCloudSettings(long window, int action, KeyEvent input, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // Skips events from other windows.
        if (window != client.getWindow().handle()) return;
        // 297 is GLFW_KEY_F8
        if (input.key() != 297) return;
        // 1 is GLFW_PRESS
        if (action != 1 || client.level == null) return;
        // Other open screens keep the key; only the pause menu may be replaced.
        if (client.screen != null && !(client.screen instanceof PauseScreen)) return;
        client.setScreen(new CloudSettingsScreen(client.screen));
        // Cancelling stops vanilla handling from also acting on this press.
        ci.cancel();
    }
}
