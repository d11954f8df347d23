// Stand-in for the host's registry storage: a two-way map between ids and values, with a default.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public MappedRegistry(Identifier defaultKey) {
        this.defaultKey = defaultKey;
    }

    /**
     * Only a repeated id is rejected here. Minecraft's registry also throws for a value that is
     * already registered, and for any registration once the registry is frozen.
     */
    public synchronized <V extends T> V register(Identifier id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Identifier id = byValue.get(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public synchronized T getValue(Identifier id) {
        T value = byId.get(id);
        return value != null ? value : byId.get(defaultKey);
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public synchronized Set<Identifier> keySet() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }
}
