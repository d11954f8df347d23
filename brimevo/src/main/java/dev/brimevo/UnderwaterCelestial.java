package dev.brimevo;

/** Owns the underwater celestial model without touching OpenGL state. */
public final class UnderwaterCelestial {
    private UnderwaterCelestial() { }

    /** Light direction, strength and whether the moon is the source (1) or the sun (0). */
    public record Light(float angle, float strength, float moon) { }

    private static float smooth(float a, float b, float x) {
        // Hermite smoothstep: 0 at or below a, 1 at or above b, with zero slope at both ends.
        // Callers must keep a != b, otherwise the division yields NaN or infinity.
        final float t = Math.max(0F, Math.min(1F, (x - a) / (b - a)));
        return t * t * (3F - 2F * t);
    }

    /**
     * Uses the sun while it is above the horizon; otherwise the opposite moon,
     * faded in near the horizon and scaled by a cosine of the lunar phase.
     * Rain dims either source.
     */
    public static Light sample(float solarAngle, float rainLevel, int phase) {
        final float elevation = (float) Math.cos(solarAngle);
        final float weather = 1F - Math.max(0F, Math.min(1F, rainLevel)) * 0.8F;
        if (elevation >= 0F)
            return new Light(solarAngle, elevation * weather, 0F);

        final float depth = -elevation;
        // Phase is wrapped into 0..7, so negative values still map. Phase 0 gives 1.0, phase 4
        // gives 0.0 and phase 2 gives 0.5.
        final float phaseLight = (float) (0.5 + 0.5 * Math.cos(Math.floorMod(phase, 8)
                * Math.PI / 4.0));
        // Moonlight stays near zero until the sun is 0.08 below the horizon and is fully faded in
        // at 0.18. For example, depth 1, phase 0 and no rain give 0.24.
        float light = 0.24F * depth * smooth(0.08F, 0.18F, depth)
                * phaseLight * weather;
        // The moon sits opposite the sun, so its angle is shifted by pi.
        return new Light(solarAngle + (float) Math.PI, light, 1F);
    }
}
