/*
 * Turns the game's skybox and environment attribute lookups into plain Vec3 colours, angles and
 * heights, taking positions from the main camera where none is given.
 */
package dev.brimevo.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/** Consolidates the skybox and environment attribute queries. */
public final class Environment {
    public static boolean normalSky(ClientLevel level) {
        return level != null
                && level.dimensionType().skybox() == DimensionType.Skybox.OVERWORLD;
    }

    private static Vec3 rgb(org.joml.Vector3fc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    private static Vec3 rgb(org.joml.Vector4fc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * Unpacks 0xRRGGBB into channels in [0, 1]: 0xff8000 gives (1.0, about 0.502, 0.0).
     */
    private static Vec3 rgb(int packed) {
        return new Vec3(((packed >> 16) & 0xff) / 255.0, ((packed >> 8) & 0xff) / 255.0,
                (packed & 0xff) / 255.0);
    }

    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.mainCamera().position();
    }

    /**
     * Divides the sun angle in degrees by 360, so 90 gives 0.25; the level argument is not used.
     */
    public static float skyAngle(ClientLevel level, float delta) {
        return Minecraft.getInstance().gameRenderer.mainCamera().attributeProbe()
                .getValue(EnvironmentAttributes.SUN_ANGLE, delta) / 360.0f;
    }

    public static float cloudHeight(ClientLevel level) {
        // NaN marks levels without an overworld skybox, including a null level.
        if (!normalSky(level)) return Float.NaN;
        return level.environmentAttributes().getValue(EnvironmentAttributes.CLOUD_HEIGHT, camera());
    }

    public static Vec3 skyColor(ClientLevel level, Vec3 position, float delta) {
        // A SkyColours override, when enabled, wins over the attribute colour.
        if (dev.brimevo.SkyColours.enabled(level)) {
            return dev.brimevo.SkyColours.sky(level, delta);
        }
        return rgb(level.environmentAttributes().getValue(EnvironmentAttributes.SKY_COLOR, position));
    }

    public static Vec3 cloudsColor(ClientLevel level, float delta) {
        return rgb(level.environmentAttributes().getValue(EnvironmentAttributes.CLOUD_COLOR, camera()));
    }

    public static int moonPhase(ClientLevel level) {
        return level.environmentAttributes().getValue(EnvironmentAttributes.MOON_PHASE, camera()).index();
    }

    public static float moonSize(ClientLevel level) {
        // Phase index 0 gives 1.0, phase 4 gives 0.0; an index outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return (new float[] { 1.0f, 0.75f, 0.5f, 0.25f, 0.0f, 0.25f, 0.5f, 0.75f })[moonPhase(level)];
    }
}
