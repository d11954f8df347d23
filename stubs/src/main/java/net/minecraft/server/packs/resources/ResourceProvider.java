// Stand-in for Minecraft's ResourceProvider (host interface): finds a resource by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(Identifier id);
}
