// Stand-in for Minecraft's ResourceManager (host interface): the resources of every loaded pack.
package net.minecraft.server.packs.resources;

import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;

public interface ResourceManager extends ResourceProvider {
    Stream<PackResources> listPacks();
}
