// Stand-in for Minecraft's OitStage (host enum): the three passes of order-independent transparency.
package net.minecraft.client.renderer.oit;

public enum OitStage {
    DEPTH_BOUNDS,
    TRANSMITTANCE,
    ACCUMULATE
}
