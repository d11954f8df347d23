// Stand-in for Minecraft's EnderDragonModel (host class): head with jaw, body with two-piece wings, twelve tail
// segments (256x256 texture); wings flap and the tail sways with the state's age.
package net.minecraft.client.model.monster.dragon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EnderDragonRenderState;

public class EnderDragonModel extends EntityModel<EnderDragonRenderState> {
    private static final float TEX = 256.0F;

    public EnderDragonModel(ModelPart root) {
        super(root);
    }

    public EnderDragonModel() {
        this(createRoot());
    }

    private static ModelPart.Cube box(int u, int v, float x, float y, float z, float w, float h, float d) {
        return new ModelPart.Cube(u, v, x, y, z, w, h, d, 0.0F, false, TEX, TEX);
    }

    private static ModelPart part(List<ModelPart.Cube> cubes, Map<String, ModelPart> children, float px, float py, float pz) {
        return new ModelPart(cubes, children).setInitialPose(px, py, pz, 0, 0, 0);
    }

    /** Each wing: a bone and a flat membrane (zero height), then a tip with the same two boxes. */
    private static ModelPart wing(String side, float sign) {
        float start = sign > 0 ? 0 : -56;
        ModelPart tip = part(List.of(box(112, 136, start, -2, -2, 56, 4, 4), box(-56, 144, start, 0, 2, 56, 0, 56)), Map.of(),
                56 * sign, 0, 0);
        return part(List.of(box(112, 88, start, -4, -4, 56, 8, 8), box(-56, 88, start, 0, 2, 56, 0, 56)),
                Map.of(side + "_wing_tip", tip), 12 * sign, 5, 2);
    }

    /** Model space has y pointing down and the head toward -z. */
    public static ModelPart createRoot() {
        ModelPart jaw = part(List.of(box(176, 65, -6, 0, -16, 12, 4, 16)), Map.of(), 0, 4, -8);
        ModelPart head = part(List.of(box(176, 44, -6, -1, -24, 12, 5, 16), box(112, 30, -8, -8, -10, 16, 16, 16)),
                Map.of("jaw", jaw), 0, 20, -60);
        ModelPart body = part(List.of(box(0, 0, -12, 0, -16, 24, 24, 64)),
                Map.of("left_wing", wing("left", 1), "right_wing", wing("right", -1)), 0, 4, 8);
        Map<String, ModelPart> children = new HashMap<>();
        children.put("head", head);
        children.put("body", body);
        for (int i = 0; i < 12; i++) {
            children.put("tail" + i, part(List.of(box(192, 104, -5, -5, -5, 10, 10, 10)), Map.of(), 0, 10, 72 + i * 10));
        }
        return part(List.of(), children, 0, 0, 0);
    }

    /** Flaps the wings and sways the tail by the state's age (one flap per 40 ticks). */
    @Override
    public void setupAnim(EnderDragonRenderState state) {
        super.setupAnim(state);
        float phase = state.ageInTicks * (float) (Math.PI * 2.0 / 40.0);
        ModelPart body = root.getChild("body");
        ModelPart left = body.getChild("left_wing"), right = body.getChild("right_wing");
        left.zRot = (float) Math.sin(phase) * 0.5F + 0.125F;
        right.zRot = -left.zRot;
        left.getChild("left_wing_tip").zRot = -((float) Math.sin(phase + 2.0F) + 0.5F) * 0.75F;
        right.getChild("right_wing_tip").zRot = -left.getChild("left_wing_tip").zRot;
        root.getChild("head").xRot = (float) Math.sin(phase * 0.5F) * 0.1F;
        root.getChild("head").getChild("jaw").xRot = (float) (Math.sin(phase) + 1.0) * 0.1F;
        for (int i = 0; i < 12; i++) {
            root.getChild("tail" + i).yRot = (float) Math.sin(phase * 0.5F - i * 0.45F) * 0.08F;
        }
    }
}
