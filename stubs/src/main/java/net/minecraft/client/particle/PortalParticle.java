// Stand-in for Minecraft's PortalParticle (host class): a small purple mote.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class PortalParticle extends SingleQuadParticle {
    public PortalParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        setColor(0.6F, 0.3F, 1.0F);
        quadSize = 0.05F;
        lifetime = 40;
    }
}
