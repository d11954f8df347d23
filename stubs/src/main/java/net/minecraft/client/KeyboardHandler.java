// Stand-in for Minecraft's KeyboardHandler (host class): routes key presses to the open screen or the game.
package net.minecraft.client;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * One GLFW key callback: action 1 = press, 2 = repeat, 0 = release. Presses go to the open
     * screen; with no screen, Escape opens the pause screen.
     */
    public void keyPress(long window, int action, KeyEvent event) {
        if (minecraft.getWindow() != null && window != minecraft.getWindow().handle()) return;
        // Only screen routing and Escape are handled here. Minecraft also runs debug keys,
        // screenshots and other shortcuts from this callback.
        if (action == 0) return;
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.keyPressed(event);
        } else if (event.key() == 256 && action == 1 && minecraft.level != null) {
            minecraft.setScreen(new PauseScreen(true));
        }
    }
}
