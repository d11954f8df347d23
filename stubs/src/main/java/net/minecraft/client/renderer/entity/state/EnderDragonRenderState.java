// Stand-in for Minecraft's EnderDragonRenderState (host class): the dragon's per-frame render state.
package net.minecraft.client.renderer.entity.state;

public class EnderDragonRenderState extends EntityRenderState {
    public float yRot;
    public float flapTime;
    public float deathTime;
    public boolean hasRedOverlay;
    /** The healing beam from the nearest end crystal, relative to the dragon; only drawn when hasBeam. */
    public boolean hasBeam;
    public float beamOffsetX;
    public float beamOffsetY;
    public float beamOffsetZ;

    public EnderDragonRenderState() {}
}
