// Stand-in for Minecraft's BakedQuad (host record): one baked model quad, its four corners and its sprite.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        MaterialInfo materialInfo) {

    /** Corner 0..3, in block units. */
    public Vector3fc position(int corner) {
        return switch (corner) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException("Quad corner " + corner);
        };
    }

    public record MaterialInfo(TextureAtlasSprite sprite) {}
}
