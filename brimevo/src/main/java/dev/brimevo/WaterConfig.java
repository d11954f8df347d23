/*
 * Reads the JSON settings from the platform config directory into a fresh object with Gson,
 * replacing INSTANCE when the file parses to something non-null. A one-time wave migration then
 * runs, gated by motionVersion, and most numeric fields are clamped to fixed ranges, with
 * non-finite floats reset to their defaults. The result is written back pretty-printed, so the
 * file on disk always holds the migrated, clamped values and any fields it lacked. On any
 * exception INSTANCE falls back to a fresh default object.
 */
package dev.brimevo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.brimevo.platform.AetherPlatform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads config/brimevo.json, clamps its values and writes it back on every load.
 */
public final class WaterConfig {
    // ---- Master switches
    public int motionVersion = 0; // config migration version
    /**
     * load never clamps or checks this value, so any integer from the file is kept as is.
     */
    public int surfaceStyle = 1;
    public boolean enabled = true;
    public boolean netherEnvironment = true;
    public boolean endEnvironment = true;

    // ---- Lighting and materials
    public boolean ambientOcclusion = true;
    public boolean coloredLights = true;
    public boolean materialResponse = true;
    public boolean plantWind = true;
    public float aoStrength = 0.28f;
    public float aoRadius = 0.85f;
    public float coloredLightStrength = 0.28f;
    public float materialStrength = 0.45f;
    public float windStrength = 0.7f;
    public boolean heldLights = true;
    /**
     * Maps block id strings to colour strings. load does not validate it. The LinkedHashMap keeps
     * insertion order, so the defaults are written back in the order listed.
     */
    public Map<String, String> lightColors = new LinkedHashMap<>(Map.of(
            "minecraft:torch", "#FFC47A",
            "minecraft:soul_torch", "#61D6FF",
            "minecraft:lantern", "#FFC47A",
            "minecraft:soul_lantern", "#61D6FF"
    ));
    public boolean interactionRipples = true;
    public boolean naturalRain = true;
    public boolean rainRipples = true;
    public boolean rainPuddles = true;
    // ---- Atmosphere
    public boolean horizonFog = true;
    public boolean airMist = true;
    public boolean atmosphericLighting = true;
    public boolean lumaNight = true;
    public boolean weatherMist = true;
    // ---- Clouds and celestial effects
    public boolean preRainClouds = true;
    public boolean fireflies = true;
    public boolean nebulae = true;
    public float nebulaStrength = 1.0f;
    public boolean meteors = true;
    public float meteorStrength = 1.0f;
    public boolean rainbow = true;
    // ---- Sky and image quality
    public boolean daylightLighting = true;
    public boolean cinematicSky = true;
    public boolean cloudSkyHarmony = true;
    public boolean weatherMotion = true;
    public boolean stormVortices = true;
    public boolean cloudDetail  = true;
    public boolean edgeCleanAA  = true;
    public boolean anisotropicTextures = true;
    public boolean roundSun = true;
    // ---- Cloud light and evolution
    public boolean cloudGodRays = true;
    public boolean moonVolumetrics = true;
    public float cloudGodRayStrength = 0.12f;
    public boolean cloudEvolution = true;
    public float cloudEvolutionDays = 21.0f;
    // ---- Shadows
    public boolean sunShadows = true;
    public boolean localShadows = true;
    public boolean moonShadows = true;
    public boolean entityShadows = true;
    public float shadowStrength = 0.62f;
    public float moonShadowStrength = 0.30f;
    // ---- Reflections
    public boolean planarReflections = true;
    public float planarScale = 0.75f;
    /**
     * Clamped to 0..32 by load; as an int it needs no finiteness check.
     */
    public int reflectionSteps = 24;
    // ---- Caustics
    public float waterLightStrength = 1.0f;
    public float upwardRaySmoothing = 1.0f;
    /**
     * Clamped to 0..2 by load.
     */
    public int causticPattern = 2;

    // ---- Wave motion
    public float waveStrength = 0.045f;
    public float waveSpeed = 0.4f;

    // ---- Visual depth
    public float clarity = 0.85f;     // visibility range through the column
    public float caustics = 0.25f;    // caustic intensity
    public float refraction = 0.15f;  // refraction distortion strength

    /**
     * load replaces this reference wholesale rather than mutating it, so code that keeps the old
     * object will miss a reload.
     */
    public static WaterConfig INSTANCE = new WaterConfig();

    public static void load() {
        final Path path = AetherPlatform.getInstance().getConfigDir().resolve("brimevo.json");
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            if (Files.exists(path)) {
                // Gson can return null here, for example when the file is empty. The null guard
                // then keeps the current INSTANCE.
                final WaterConfig loaded = gson.fromJson(Files.readString(path), WaterConfig.class);
                if (loaded != null) INSTANCE = loaded;
            }
            // One-time migration: replace the earlier stock wave settings
            // (0.01/0.22 or 0.14/0.80) with the current defaults, keeping custom values.
            if (INSTANCE.motionVersion < 2) {
                // Float parsing may not match the literals bit for bit, so each stock pair is
                // matched within 0.00001. The match runs before clamping. Example: version 0 with
                // 0.14/0.80 becomes 0.045/0.4, while 0.14/0.5 is kept.
                final boolean originalCalm =
                        Math.abs(INSTANCE.waveStrength - 0.01f) < 0.00001f
                        && Math.abs(INSTANCE.waveSpeed - 0.22f) < 0.00001f;
                final boolean warmerCalm =
                        Math.abs(INSTANCE.waveStrength - 0.14f) < 0.00001f
                        && Math.abs(INSTANCE.waveSpeed - 0.80f) < 0.00001f;
                if (originalCalm || warmerCalm) {
                    INSTANCE.waveStrength = 0.045f;
                    INSTANCE.waveSpeed = 0.4f;
                }
                // Set even when no pair matched, so a customised pair is never re-examined on
                // later loads. With no file at all, the defaults just get their version bumped.
                INSTANCE.motionVersion = 2;
            }
            // Example: a nebulaStrength of 3.5 becomes 2, and NaN becomes 1.
            INSTANCE.nebulaStrength = bounded(INSTANCE.nebulaStrength, 0f, 2f, 1f);
            INSTANCE.meteorStrength = bounded(INSTANCE.meteorStrength, 0f, 2f, 1f);
            INSTANCE.aoStrength = bounded(INSTANCE.aoStrength, 0f, 0.6f, 0.28f);
            INSTANCE.aoRadius = bounded(INSTANCE.aoRadius, 0.2f, 1.5f, 0.85f);
            INSTANCE.coloredLightStrength = bounded(INSTANCE.coloredLightStrength, 0f, 0.6f, 0.28f);
            INSTANCE.materialStrength = bounded(INSTANCE.materialStrength, 0f, 1f, 0.45f);
            INSTANCE.windStrength = bounded(INSTANCE.windStrength, 0f, 1.5f, 0.7f);
            INSTANCE.shadowStrength = bounded(INSTANCE.shadowStrength, 0f, 0.85f, 0.62f);
            INSTANCE.moonShadowStrength = bounded(INSTANCE.moonShadowStrength, 0f, 0.60f, 0.30f);
            INSTANCE.cloudGodRayStrength = bounded(INSTANCE.cloudGodRayStrength, 0f, 0.30f, 0.12f);
            INSTANCE.cloudEvolutionDays = bounded(INSTANCE.cloudEvolutionDays, 1f, 100f, 21f);
            // Int fields are clamped directly, with no fallback, since they cannot be NaN or
            // infinite.
            INSTANCE.causticPattern = Math.max(0, Math.min(2, INSTANCE.causticPattern));
            INSTANCE.upwardRaySmoothing = bounded(INSTANCE.upwardRaySmoothing, 0f, 1f, 1f);
            INSTANCE.waterLightStrength = bounded(INSTANCE.waterLightStrength, 0f, 2f, 1f);
            INSTANCE.reflectionSteps = Math.max(0, Math.min(32, INSTANCE.reflectionSteps));

            // Clamp anything that was hand-edited out of range.
            INSTANCE.waveStrength = bounded(INSTANCE.waveStrength, 0f, 1f, 0.045f);
            INSTANCE.waveSpeed    = bounded(INSTANCE.waveSpeed,    0f, 2f, 0.4f);
            INSTANCE.clarity      = bounded(INSTANCE.clarity,      0.3f, 3f, 0.85f);
            INSTANCE.caustics     = bounded(INSTANCE.caustics,     0f, 1.5f, 0.25f);
            INSTANCE.refraction   = bounded(INSTANCE.refraction,   0f, 1f, 0.15f);
            INSTANCE.planarScale = bounded(INSTANCE.planarScale, 0.5f, 1f, 0.75f);
            // Creates the config directory if it is missing, so the first run can write the file.
            Files.createDirectories(path.getParent());
            Files.writeString(path, gson.toJson(INSTANCE));
        } catch (final Exception ex) {
            // Any failure, including one while writing, throws away the loaded values and puts
            // defaults in place for this session.
            BrimeVo.LOG.warn("Cannot load config, using safe defaults", ex);
            INSTANCE = new WaterConfig();
        }
    }

    /**
     * Non-finite input returns the fallback rather than a bound. Example: +Infinity gives the
     * fallback, not hi.
     */
    private static float bounded(final float v, final float lo, final float hi, final float fallback) {
        return Float.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : fallback;
    }
}
