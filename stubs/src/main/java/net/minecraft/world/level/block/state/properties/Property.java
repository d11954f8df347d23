// Stand-in for Minecraft's Property (host class): a named block-state property and its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract List<T> getPossibleValues();

    /** The value written as {@code text} ("true", "north", ...), or null. */
    public abstract T parse(String text);

    public String getName(T value) {
        return value.toString();
    }

    @Override
    public String toString() {
        return "Property[" + name + "]";
    }
}
