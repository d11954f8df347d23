// Stand-in for Minecraft's ResourceKey (host class): an id inside a named registry, compared by value.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    /** A key for {@code identifier} in the registry named {@code registry} (e.g. minecraft:dimension). */
    public static <T> ResourceKey<T> create(Identifier registry, Identifier identifier) {
        return new ResourceKey<>(registry, identifier);
    }

    public Identifier registry() {
        return registry;
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceKey<?> other && registry.equals(other.registry) && identifier.equals(other.identifier);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + identifier.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
