// Stand-in for Minecraft's MoonPhase (host enum): the eight moon phases, full moon first.
package net.minecraft.world.level;

public enum MoonPhase {
    FULL_MOON,
    WANING_GIBBOUS,
    THIRD_QUARTER,
    WANING_CRESCENT,
    NEW_MOON,
    WAXING_CRESCENT,
    FIRST_QUARTER,
    WAXING_GIBBOUS;

    public int index() {
        return ordinal();
    }

    /** The phase of the given day (phase advances one step per 24000-tick day). */
    public static MoonPhase ofDay(long day) {
        return values()[(int) Math.floorMod(day, 8L)];
    }
}
