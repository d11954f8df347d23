// Stand-in for the host's RenderPass (host interface): appears only in mixin target descriptors.
package com.mojang.renderpearl.api.commands;

public interface RenderPass {
}
