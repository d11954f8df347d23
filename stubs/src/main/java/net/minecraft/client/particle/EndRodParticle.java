// Stand-in for Minecraft's EndRodParticle (host class): end rod spark: a small white glint that drifts.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class EndRodParticle extends SingleQuadParticle {
    public EndRodParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        setColor(1.0F, 1.0F, 1.0F);
        quadSize = 0.05F;
        lifetime = 60;
    }
}
