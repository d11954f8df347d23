// Stand-in for Minecraft's Font (host class): text metrics of a fixed-width 6x9 font.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    /** Pixels per character cell, including one pixel of spacing. */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Every character counts as 6 wide here. Minecraft's font measures each glyph's own
        // advance.
        return text.isEmpty() ? 0 : text.length() * CHAR_WIDTH - 1;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
