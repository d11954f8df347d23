// Stand-in for Minecraft's DragonBreathParticle (host class): dragon breath: a purple puff that drifts and grows.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class DragonBreathParticle extends SingleQuadParticle {
    public DragonBreathParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        setColor(0.7F, 0.2F, 0.9F);
        quadSize = 0.3F;
        lifetime = 40;
    }
}
