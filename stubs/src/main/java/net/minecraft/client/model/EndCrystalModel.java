// Stand-in for Minecraft's EndCrystalModel (host class): a base slab under a cube turning about its vertical axis (64x32 texture).
package net.minecraft.client.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EndCrystalRenderState;

public class EndCrystalModel extends EntityModel<EndCrystalRenderState> {
    public EndCrystalModel() {
        super(createRoot());
    }

    /** Model space has y pointing down; the root is turned over so the crystal stands on its base. */
    private static ModelPart createRoot() {
        ModelPart base = new ModelPart(List.of(new ModelPart.Cube(0, 16, -6, -4, -6, 12, 4, 12, 0f, false, 64, 32)), Map.of());
        ModelPart cube = new ModelPart(List.of(new ModelPart.Cube(0, 0, -4, -4, -4, 8, 8, 8, 0f, false, 64, 32)), Map.of())
                .setInitialPose(0, -24, 0, 0, 0, 0);
        return new ModelPart(List.of(), Map.of("base", base, "cube", cube)).setInitialPose(0, 0, 0, (float) Math.PI, 0, 0);
    }

    @Override
    public void setupAnim(EndCrystalRenderState state) {
        super.setupAnim(state);
        root.getChild("base").visible = state.showsBottom;
        root.getChild("cube").yRot = state.ageInTicks * 0.05F;
        root.getChild("cube").xRot = 0.6F;
    }
}
