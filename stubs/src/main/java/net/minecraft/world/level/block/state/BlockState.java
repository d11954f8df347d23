// Stand-in for Minecraft's BlockState (host class): one block with its property values; one instance per combination.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block.properties().isAir;
    }

    /**
     * This value and the fluid state below come from the block's properties, so every state of one
     * block shares them, whereas Minecraft computes both per state.
     */
    public int getLightEmission() {
        return block.properties().lightEmission;
    }

    public FluidState getFluidState() {
        return block.properties().fluid;
    }

    public RenderShape getRenderShape() {
        return block.properties().renderShape;
    }

    /** Whether this block hides the faces behind it (an opaque full cube). */
    public boolean isSolidRender() {
        return block.properties().canOcclude && block.properties().shape.isFullBlock();
    }

    public boolean canOcclude() {
        return block.properties().canOcclude;
    }

    /** Whether entities collide with it (heightmaps count it as motion-blocking). */
    public boolean blocksMotion() {
        return block.properties().hasCollision && !block.properties().shape.isEmpty();
    }

    /**
     * The level and position are ignored, and each state of a block gets the one shape in its
     * properties, whereas Minecraft asks the block, which may vary the shape by state and
     * position.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.properties().shape;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollision ? block.properties().shape : VoxelShape.EMPTY;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos).isFullBlock();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException(value + " is not a value of " + property);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.stateFor(next);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.toString();
        StringBuilder sb = new StringBuilder(block.toString()).append('[');
        boolean first = true;
        for (var e : values.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.getKey().getName()).append('=').append(e.getValue());
        }
        return sb.append(']').toString();
    }
}
