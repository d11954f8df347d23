// Stand-in for Minecraft's Entity (host class): position, motion, rotation and flags of a thing in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private boolean onGround;
    private boolean removed;
    private boolean invisible;
    /** Position at the previous tick (rendering interpolates from here). */
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;

    protected Entity(Level level, float width, float height, float eyeHeight) {
        this.level = level;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    /** Moves the entity; the previous-tick position is left as it was (see setOldPosAndRot). */
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        position = pos;
    }

    /** Moves the entity and its previous-tick position, so it does not interpolate. */
    public void teleport(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    public void setOldPosAndRot() {
        xOld = position.x;
        yOld = position.y;
        zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Position interpolated between the previous tick and now. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xOld + (position.x - xOld) * partialTick, yOld + (position.y - yOld) * partialTick,
                zOld + (position.z - zOld) * partialTick);
    }

    public Vec3 getEyePosition() {
        return position.add(0, eyeHeight, 0);
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public float getBbWidth() {
        return width;
    }

    public float getBbHeight() {
        return height;
    }

    public AABB getBoundingBox() {
        double r = width / 2.0;
        return new AABB(position.x - r, position.y, position.z - r, position.x + r, position.y + height, position.z + r);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    /** Yaw in degrees (0 faces +Z, 90 faces -X). */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float degrees) {
        yRot = degrees;
    }

    /** Pitch in degrees (positive looks down). */
    public float getXRot() {
        return xRot;
    }

    public void setXRot(float degrees) {
        xRot = degrees;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x, dy = position.y - y, dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    /**
     * One game tick: keeps the current position as the previous one, moves by the motion (no
     * collisions), stands on the ground when the block just below the feet blocks motion, and counts
     * the tick.
     */
    public void tick() {
        setOldPosAndRot();
        // Motion is added with no collision checks, unlike Minecraft, where moving stops at
        // blocks.
        position = position.add(deltaMovement);
        // onGround comes from one block test below the feet, not from a collision result as in
        // Minecraft.
        onGround = level != null && level.getBlockState(BlockPos.containing(position.x, position.y - 0.01, position.z)).blocksMotion();
        tickCount++;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", pos=" + position + "]";
    }
}
