// Stand-in for Minecraft's EndCrystalRenderState (host class): an end crystal's per-frame render state.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.phys.Vec3;

public class EndCrystalRenderState extends EntityRenderState {
    public boolean showsBottom = true;
    /** The beam's target relative to the crystal, or null for no beam. */
    public Vec3 beamOffset;

    public EndCrystalRenderState() {}
}
