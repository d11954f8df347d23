// Stand-in for Minecraft's SpriteContents (host class): the name and pixel size of one atlas sprite.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;
    private final int width;
    private final int height;

    public SpriteContents(Identifier name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** The sprite's id, e.g. minecraft:block/stone. */
    public Identifier name() { return name; }

    public int width() { return width; }

    public int height() { return height; }

    @Override
    public String toString() { return "SpriteContents{" + name + ", " + width + "x" + height + "}"; }
}
