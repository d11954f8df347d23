// Stand-in for Minecraft's PackResources (host interface): one resource pack.
package net.minecraft.server.packs;

public interface PackResources {
    String packId();
}
