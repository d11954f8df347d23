// Stand-in for Minecraft's CloudStatus (host enum): the clouds option.
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    FAST,
    FANCY
}
