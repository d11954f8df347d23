package dev.brimevo;

/** Pure time-of-day and weather model used by the shader daylight tone mapper. */
public final class DaylightPalette {
    /**
     * Hermite smoothstep of x between lo and hi, clamped to [0,1]; lo must differ from hi or the
     * division yields NaN or infinity.
     */
    public static float smooth(float lo, float hi, float x) {
        float t = Math.max(0f, Math.min(1f, (x - lo) / (hi - lo)));
        return t * t * (3f - 2f * t);
    }

    /** Daylight weight, ramping smoothly in as the sun rises just above the horizon. */
    public static float strength(float altitude) {
        // Zero below altitude -0.015 and one from 0.13 up, so daylight starts fading in slightly
        // before the sun clears the horizon.
        return smooth(-0.015f, 0.13f, altitude);
    }

    /**
     * Fills out with {sunR,sunG,sunB,skyR,skyG,skyB,groundR,groundG,groundB}. Values may exceed one during
     * unobstructed noon.
     */
    public static void sample(float altitude, float rain, float thunder, float[] out) {
        // Weather inputs are clamped so the blend factors below stay inside [0,1].
        rain = Math.max(0f, Math.min(1f, rain)); thunder = Math.max(0f, Math.min(1f, thunder));
        // Thunder adds at most 0.45 cloud on its own; rain 0.5 with thunder 1 gives cloud = 1 -
        // 0.5*0.55 = 0.725.
        float warm = 1f - smooth(0.18f, 0.78f, altitude), cloud = 1f - (1f - rain) * (1f - thunder * 0.45f);
        // Full cloud leaves only 4% direct light; a low sun raises direct intensity up to 3.15.
        float direct = 2.10f + 1.05f * warm, transmission = 1f - cloud * 0.96f;
        out[0] = direct * (1.03f + 0.10f * warm) * transmission;
        out[1] = direct * (1.00f - 0.20f * warm) * transmission;
        out[2] = direct * (0.94f - 0.40f * warm) * transmission;
        // Sky fill grows with cloud, from 0.30 clear to 0.60 overcast, while the direct sun fades.
        float diffuse = 0.30f + cloud * 0.30f;
        out[3] = diffuse * (0.79f - 0.04f * warm + cloud * 0.18f);
        out[4] = diffuse * (0.93f - 0.06f * warm + cloud * 0.06f);
        out[5] = diffuse * (1.14f - 0.06f * warm - cloud * 0.12f);
        out[6] = 0.105f * (1f - cloud * 0.26f); out[7] = 0.098f * (1f - cloud * 0.22f); out[8] = 0.082f * (1f - cloud * 0.12f);
    }
}
