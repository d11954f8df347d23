// Stand-in for Minecraft's OptionInstance (host class): one option's current value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private volatile T value;

    public OptionInstance(T initial) {
        value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // The value is stored as given. Minecraft's OptionInstance also validates it and runs its
        // change callback.
        this.value = value;
    }
}
