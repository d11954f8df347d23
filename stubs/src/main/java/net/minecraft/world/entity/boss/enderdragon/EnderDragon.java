// Stand-in for Minecraft's EnderDragon (host class): the dragon's wing flap, death time and healing crystal.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EnderDragon extends LivingEntity {
    /** Ticks since death began (0 while alive). */
    public int dragonDeathTime;
    /** Wing flap phase, one unit per flap. */
    public float flapTime;
    public float oFlapTime;
    /** The crystal healing the dragon, or null. */
    public EndCrystal nearestCrystal;

    public EnderDragon(Level level) {
        super(level, 16.0F, 8.0F, 6.8F);
    }

    @Override
    public void tick() {
        super.tick();
        oFlapTime = flapTime;
        // Fixed step; in Minecraft the flap step varies with the dragon's motion.
        flapTime += 0.1F;
        if (dragonDeathTime > 0) dragonDeathTime++;
    }
}
