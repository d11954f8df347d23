// Stand-in for Minecraft's HumanoidRenderState (host class): render state of two-legged mobs.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends EntityRenderState {
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float yRot;
    public float xRot;

    public HumanoidRenderState() {}
}
