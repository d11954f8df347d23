// Stand-in for Minecraft's Camera (host class): where the view is, where it looks, and what it is inside.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe(this);
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(-1, 0, 0);
    private Level level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean detached;
    private FogType fluidOverride;

    /** Places the camera in {@code level} for {@code entity} at {@code position}, looking along yaw/pitch (degrees). */
    public void setup(Level level, Entity entity, Vec3 position, float yRot, float xRot) {
        this.level = level;
        this.entity = entity;
        setPosition(position);
        setRotation(yRot, xRot);
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Yaw 0 looks toward +Z and 90 toward -X; positive pitch looks down. */
    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * (float) (Math.PI / 180.0), -xRot * (float) (Math.PI / 180.0), 0.0F);
        forwards.set(0, 0, -1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(-1, 0, 0).rotate(rotation);
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    /** Fixes what getFluidInCamera answers; null to work it out from the level again. */
    public void setFluidInCamera(FogType type) {
        fluidOverride = type;
    }

    public Level level() {
        return level;
    }

    public Entity entity() {
        return entity;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    /** Camera-to-world rotation (live object). */
    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f forwardVector() {
        return forwards;
    }

    public Vector3f upVector() {
        return up;
    }

    public Vector3f leftVector() {
        return left;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public boolean isDetached() {
        return detached;
    }

    public EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }

    /** WATER or LAVA when the eye is below that fluid's surface in its block, else NONE. */
    public FogType getFluidInCamera() {
        // Powder snow never gives its fog type here, unlike Minecraft, which also reports
        // POWDER_SNOW.
        if (fluidOverride != null) return fluidOverride;
        if (level == null) return FogType.NONE;
        BlockPos pos = blockPosition();
        FluidState fluid = level.getFluidState(pos);
        if (fluid.isEmpty() || position.y >= pos.getY() + fluid.getHeight(level, pos)) return FogType.NONE;
        if (fluid.is(FluidTags.WATER)) return FogType.WATER;
        if (fluid.is(FluidTags.LAVA)) return FogType.LAVA;
        return FogType.NONE;
    }
}
