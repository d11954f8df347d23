// Stand-in for Minecraft's LocalPlayer (host class): the player this client controls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;

public class LocalPlayer extends LivingEntity {
    private boolean descending;
    private boolean spectator;

    public LocalPlayer(ClientLevel level) {
        super(level, 0.6F, 1.8F, 1.62F);
    }

    /** Whether the sneak (descend) key is held. */
    public boolean isDescending() {
        return descending;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    /**
     * A stored flag here; the game reads the game mode.
     */
    @Override
    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
