// Stand-in for Minecraft's EndermanModel (host class): the tall, long-limbed humanoid model (64x32 texture).
package net.minecraft.client.model.monster.enderman;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

public class EndermanModel<T> extends HumanoidModel<T> {
    public EndermanModel(ModelPart root) {
        super(root);
    }

    public EndermanModel() {
        this(createRoot());
    }

    private static ModelPart part(int u, int v, float x, float y, float z, float w, float h, float d, float px, float py, float pz) {
        return new ModelPart(List.of(new ModelPart.Cube(u, v, x, y, z, w, h, d, 0.0F, false, 64, 32)), Map.of())
                .setInitialPose(px, py, pz, 0, 0, 0);
    }

    /** Head and body above long arms and legs; model space has y pointing down, feet at y = 24. */
    public static ModelPart createRoot() {
        return new ModelPart(List.of(), Map.of(
                "head", part(0, 0, -4, -8, -4, 8, 8, 8, 0, -14, 0),
                "body", part(32, 16, -4, 0, -2, 8, 12, 4, 0, -14, 0),
                "right_arm", part(56, 0, -1, -2, -1, 2, 30, 2, -5, -12, 0),
                "left_arm", part(56, 0, -1, -2, -1, 2, 30, 2, 5, -12, 0),
                "right_leg", part(56, 0, -1, 0, -1, 2, 30, 2, -2, -5, 0),
                "left_leg", part(56, 0, -1, 0, -1, 2, 30, 2, 2, -5, 0)))
                .setInitialPose(0, 0, 0, 0, 0, 0);
    }
}
