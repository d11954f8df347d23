// Stand-in for the host's CommandEncoder (host interface): a type only.
package com.mojang.renderpearl.api.commands;

public interface CommandEncoder {
}
