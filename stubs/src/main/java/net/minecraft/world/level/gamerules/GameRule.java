// Stand-in for Minecraft's GameRule (host class): a named game rule with a default value.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    private final String name;
    private final T defaultValue;

    public GameRule(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return "GameRule[" + name + "]";
    }
}
