// Stand-in for Minecraft's Gui (host class): the in-game overlay, which reports the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The open screen (the same state as Minecraft.screen), or null. */
    public Screen screen() {
        return minecraft.screen;
    }
}
