// Stand-in for Minecraft's Block (host class): a block kind with plain properties and its canonical states.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft, where a block's state definition builds every combination of property values
 * up front and light emission is a function of the state, this stub creates each state only when
 * it is first requested, caches it by its map of property values, and gives every state of a block
 * the same fixed light level.
 */
public class Block {
    /** Plain block settings; every setter returns this. */
    public static class Properties {
        public int lightEmission;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean isAir;
        public RenderShape renderShape = RenderShape.MODEL;
        public FluidState fluid = FluidState.EMPTY;
        public VoxelShape shape = VoxelShape.BLOCK;

        public static Properties of() {
            return new Properties();
        }

        public Properties lightLevel(int level) {
            lightEmission = level;
            return this;
        }

        public Properties noCollision() {
            hasCollision = false;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties air() {
            isAir = true;
            hasCollision = false;
            canOcclude = false;
            renderShape = RenderShape.INVISIBLE;
            shape = VoxelShape.EMPTY;
            return this;
        }

        public Properties invisible() {
            renderShape = RenderShape.INVISIBLE;
            return this;
        }

        /** A liquid block: holds {@code fluid}, no collision, drawn by the fluid renderer. */
        public Properties liquid(FluidState state) {
            fluid = state;
            hasCollision = false;
            canOcclude = false;
            renderShape = RenderShape.INVISIBLE;
            return this;
        }

        /** Outline shape in block units (0..1); also the collision shape when the block has collision. */
        public Properties shape(VoxelShape s) {
            shape = s;
            return this;
        }
    }

    protected final Properties properties;
    private final List<Property<?>> stateProperties;
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(Properties properties) {
        this(properties, new Property<?>[0]);
    }

    protected Block(Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        this.stateProperties = List.of(stateProperties);
        for (Property<?> p : stateProperties) defaults.put(p, p.getPossibleValues().get(0));
    }

    /** Sets the default value of one of this block's properties; only before the first state is made. */
    protected final <T extends Comparable<T>> void setDefault(Property<T> property, T value) {
        if (!defaults.containsKey(property)) throw new IllegalArgumentException(property + " is not on " + this);
        defaults.put(property, value);
        defaultState = null;
        states.clear();
    }

    public final BlockState defaultBlockState() {
        if (defaultState == null) defaultState = stateFor(defaults);
        return defaultState;
    }

    public final List<Property<?>> getStateProperties() {
        return stateProperties;
    }

    /** The one state of this block holding {@code values} (every property must be present). */
    public final synchronized BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        BlockState state = states.get(values);
        if (state == null) {
            Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
            state = new BlockState(this, copy);
            states.put(copy, state);
        }
        return state;
    }

    public Properties properties() {
        return properties;
    }

    public Item asItem() {
        Item item = BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this));
        return item;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
