// Stand-in for Minecraft's FluidState (host class): a fluid, its amount (1..8) and whether it is a source.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, 0, false);

    private final Fluid fluid;
    private final int amount;
    private final boolean source;

    public FluidState(Fluid fluid, int amount, boolean source) {
        this.fluid = fluid;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return fluid;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    /** Height of this fluid's own surface in its block: amount / 9. */
    public float getOwnHeight() {
        return amount / 9.0F;
    }

    /** Surface height in the block at {@code pos}: full (1) when the same fluid is above, else amount / 9. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0;
        return level.getFluidState(pos.above()).getType() == fluid ? 1.0F : getOwnHeight();
    }

    @Override
    public String toString() {
        return "FluidState[" + fluid.getName() + ", amount=" + amount + (source ? ", source" : "") + "]";
    }
}
