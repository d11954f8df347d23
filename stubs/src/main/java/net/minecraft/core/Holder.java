// Stand-in for Minecraft's Holder (host interface): a value, optionally with its registry key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    /** A holder with no key. */
    static <T> Holder<T> direct(T value) {
        return new Reference<>(null, value);
    }

    /** A holder carrying {@code key}. */
    static <T> Holder<T> of(ResourceKey<T> key, T value) {
        return new Reference<>(key, value);
    }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.ofNullable(key);
        }

        @Override
        public String toString() {
            return "Holder[" + (key == null ? "direct" : key.identifier()) + "]";
        }
    }
}
