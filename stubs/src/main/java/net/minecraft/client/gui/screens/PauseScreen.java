// Stand-in for Minecraft's PauseScreen (host class): the in-game menu, here with one "back to game" button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        // Only one button is added. Minecraft's pause menu also has options, statistics,
        // advancements and quit buttons.
        addRenderableWidget(new Button(width / 2 - 102, height / 4 + 8, 204, 20, Component.translatable("menu.returnToGame"),
                b -> onClose(), supplier -> supplier.get()));
    }

    @Override
    public boolean isPauseScreen() {
        return showPauseMenu;
    }
}
