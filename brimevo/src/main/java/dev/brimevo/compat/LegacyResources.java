/*
 * Wraps a resource provider so each id is served from the classpath first, preferring a copy under
 * blazma_legacy/legacy over the plain assets path. It falls back to the wrapped provider
 * otherwise.
 */
package dev.brimevo.compat;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public final class LegacyResources {
	public static ResourceProvider wrap(ResourceProvider resources) {
		// Throws if no pack is listed.
		var pack=Minecraft.getInstance().getResourceManager().listPacks().findFirst().orElseThrow();
		return id->{var normal="/assets/"+id.getNamespace()+"/"+id.getPath();var privatePath="/assets/blazma_legacy/legacy/"+id.getNamespace()+"/"+id.getPath();var path=LegacyResources.class.getResource(privatePath)!=null?privatePath:normal;
			return LegacyResources.class.getResource(path)!=null?Optional.of(new Resource(pack,()->LegacyResources.class.getResourceAsStream(path))):resources.getResource(id);};
	}
}
