// Stand-in for Minecraft's DefaultedRegistry (host interface): id lookup that never answers null.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface DefaultedRegistry<T> {
    /** The id of {@code value}, or the registry's default id if it was never registered. */
    Identifier getKey(T value);

    /** The value under {@code id}, or the registry's default value. */
    T getValue(Identifier id);

    boolean containsKey(Identifier id);

    /** Every registered id. */
    java.util.Set<Identifier> keySet();
}
