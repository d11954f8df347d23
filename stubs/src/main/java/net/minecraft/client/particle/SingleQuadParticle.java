// Stand-in for Minecraft's SingleQuadParticle (host class): a moving, coloured camera-facing quad with a lifetime.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a particle straight by its velocity each tick until its lifetime is spent; unlike the
 * game's particles, tick here applies no gravity, friction or block collision.
 */
public abstract class SingleQuadParticle {
    protected final ClientLevel level;
    protected double x;
    protected double y;
    protected double z;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double xd;
    protected double yd;
    protected double zd;
    protected int age;
    protected int lifetime = 20;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    /** Half the quad's side, in blocks. */
    protected float quadSize = 0.1F;
    private boolean removed;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level;
        this.x = xo = x;
        this.y = yo = y;
        this.z = zo = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setLifetime(int ticks) {
        lifetime = ticks;
    }

    /** One tick: remembers the position, moves by the velocity, and ends the particle when its lifetime is over. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            removed = true;
            return;
        }
        x += xd;
        y += yd;
        z += zd;
    }

    public boolean isAlive() {
        return !removed;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    public float getRed() {
        return rCol;
    }

    public float getGreen() {
        return gCol;
    }

    public float getBlue() {
        return bCol;
    }

    public float getAlpha() {
        return alpha;
    }
}
