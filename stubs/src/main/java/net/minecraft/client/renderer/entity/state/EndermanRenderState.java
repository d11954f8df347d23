// Stand-in for Minecraft's EndermanRenderState (host class): render state of an enderman.
package net.minecraft.client.renderer.entity.state;

public class EndermanRenderState extends HumanoidRenderState {
    public boolean isCreepy;

    public EndermanRenderState() {}
}
