// Stand-in for Minecraft's HumanoidModel (host class): a model with head, body, arms and legs.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class HumanoidModel<T> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    /** {@code root} must have children head, body, right_arm, left_arm, right_leg and left_leg. */
    public HumanoidModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }
}
