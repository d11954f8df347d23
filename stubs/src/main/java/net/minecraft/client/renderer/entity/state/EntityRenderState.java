// Stand-in for Minecraft's EntityRenderState (host class): what an EntityRenderer extracts from an entity for one frame.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public class EntityRenderState {
    /** Class of the entity this state was extracted from; the dispatcher finds the renderer by it. */
    public Class<? extends Entity> entityClass;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public boolean isInvisible;
    public double distanceToCameraSq;
    public int lightCoords = 0x00F000F0;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    public EntityRenderState() {}

    /** One block-top patch of the round ground shadow under an entity. */
    public record ShadowPiece(double relativeX, double relativeY, double relativeZ, float alpha) {}
}
