// Stand-in for Minecraft's DeltaTracker (host interface): how far the frame is between two game ticks.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);

    /** A tracker whose partial tick the host sets each frame. */
    final class Manual implements DeltaTracker {
        private volatile float partialTick;

        public Manual(float partialTick) {
            this.partialTick = partialTick;
        }

        public void set(float partialTick) {
            this.partialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) {
            return partialTick;
        }
    }
}
