package dev.brimevo;

/** Sun and moon directional light helpers. */
public final class DirectionalLight {
    /** Smooth fade-in of a light as its absolute altitude rises past the horizon. */
    public static float presence(float altitude) {
        // Same smoothstep shape as DaylightPalette but symmetric in sign, so a light below the
        // horizon fades the same way.
        float p = Math.max(0f, Math.min(1f, (Math.abs(altitude) - .012f) / .16f)); return p * p * (3f - 2f * p);
    }

    public static boolean requested(boolean moon, boolean sunEnabled, boolean moonEnabled) {
        return moon ? moonEnabled : sunEnabled;
    }

    public static float power(boolean moon, boolean sunEnabled, boolean moonEnabled, float strength,
                              float moonStrength, float phase, float presence, float clear) {
        // A disabled light contributes no power, whatever its other factors.
        if (moon ? !moonEnabled : !sunEnabled) return 0f;
        return strength * presence * clear * (moon ? moonStrength * phase : 1f);
    }
}
