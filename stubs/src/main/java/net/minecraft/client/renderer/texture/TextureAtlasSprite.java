// Stand-in for Minecraft's TextureAtlasSprite (host class): where a sprite sits in its atlas, in pixels and in UVs.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final int x;
    private final int y;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /** Sprite at pixel (x, y) of an atlas of atlasWidth x atlasHeight pixels. */
    public TextureAtlasSprite(SpriteContents contents, int x, int y, int atlasWidth, int atlasHeight) {
        this.contents = contents;
        this.x = x;
        this.y = y;
        u0 = (float) x / atlasWidth;
        u1 = (float) (x + contents.width()) / atlasWidth;
        v0 = (float) y / atlasHeight;
        v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() { return contents; }

    public int getX() { return x; }

    public int getY() { return y; }

    public float getU0() { return u0; }

    public float getU1() { return u1; }

    public float getV0() { return v0; }

    public float getV1() { return v1; }

    /** U at fraction f (0..1) across the sprite. */
    public float getU(float f) { return u0 + (u1 - u0) * f; }

    /** V at fraction f (0..1) down the sprite. */
    public float getV(float f) { return v0 + (v1 - v0) * f; }

    @Override
    public String toString() { return "TextureAtlasSprite{" + contents.name() + " at " + x + "," + y + "}"; }
}
