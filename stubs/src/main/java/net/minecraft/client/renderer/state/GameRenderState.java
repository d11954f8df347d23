// Stand-in for Minecraft's GameRenderState (host class): a plain per-frame holder; nothing in it is read by the mod.
package net.minecraft.client.renderer.state;

public class GameRenderState {
    public GameRenderState() {}
}
