// Stand-in for the host's GraphicsResourceAllocator (host interface): appears only in a mixin target descriptor.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
