// Stand-in for Minecraft's AbstractButton (host class): a widget pressed by click, Enter or Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    /** Enter, keypad Enter or Space presses an active button. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive()) return false;
        int key = event.key();
        if (key == 257 || key == 335 || key == 32) {
            onPress();
            return true;
        }
        return false;
    }
}
