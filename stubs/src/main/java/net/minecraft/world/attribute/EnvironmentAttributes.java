// Stand-in for Minecraft's EnvironmentAttributes (host class): the attributes the mod reads, each computed from the level.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;

public final class EnvironmentAttributes {
    /** Sun angle in degrees: 0 at noon, 180 at midnight. */
    public static final EnvironmentAttribute<Float> SUN_ANGLE =
            new EnvironmentAttribute<>("sun_angle", (level, pos, pt) -> sunFraction(level.getDayTime() + pt) * 360.0F);
    public static final EnvironmentAttribute<Float> CLOUD_HEIGHT =
            new EnvironmentAttribute<>("cloud_height", (level, pos, pt) -> level.dimensionType().cloudHeight());
    /** 0xRRGGBB: the biome's sky colour darkened by night and rain. */
    public static final EnvironmentAttribute<Integer> SKY_COLOR =
            new EnvironmentAttribute<>("sky_color", (level, pos, pt) -> {
                int rgb = level.getBiome(net.minecraft.core.BlockPos.containing(pos)).value().getSkyColor();
                return scale(rgb, daylight(level, pt) * (1.0F - 0.6F * level.getRainLevel(pt)));
            });
    /** 0xRRGGBB: white darkened by night and rain. */
    public static final EnvironmentAttribute<Integer> CLOUD_COLOR =
            new EnvironmentAttribute<>("cloud_color", (level, pos, pt) ->
                    scale(0xFFFFFF, (0.1F + 0.9F * daylight(level, pt)) * (1.0F - 0.5F * level.getRainLevel(pt))));
    public static final EnvironmentAttribute<MoonPhase> MOON_PHASE =
            new EnvironmentAttribute<>("moon_phase", (level, pos, pt) -> MoonPhase.ofDay(Math.floorDiv(level.getDayTime(), 24000L)));

    private EnvironmentAttributes() {
    }

    /** Fraction of a turn the sun has made since noon, with the dawn and dusk part eased. */
    static float sunFraction(double dayTime) {
        double f = dayTime / 24000.0 - 0.25;
        f -= Math.floor(f);
        double eased = 0.5 - Math.cos(f * Math.PI) / 2.0;
        return (float) (f + (eased - f) / 3.0);
    }

    /** 1 by day, 0 by night, from the sun's height. */
    static float daylight(Level level, float pt) {
        double height = Math.cos(sunFraction(level.getDayTime() + pt) * Math.PI * 2.0);
        return (float) Math.max(0.0, Math.min(1.0, height * 2.0 + 0.5));
    }

    static int scale(int rgb, float f) {
        int r = Math.round(((rgb >> 16) & 255) * f), g = Math.round(((rgb >> 8) & 255) * f), b = Math.round((rgb & 255) * f);
        return Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }
}
