// Stand-in for Minecraft's Biome (host class): climate and colours of a biome.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    private final boolean hasPrecipitation;
    private final float baseTemperature;
    private final int skyColor;
    private final int fogColor;
    private final int waterColor;

    public Biome(boolean hasPrecipitation, float baseTemperature, int skyColor, int fogColor, int waterColor) {
        this.hasPrecipitation = hasPrecipitation;
        this.baseTemperature = baseTemperature;
        this.skyColor = skyColor;
        this.fogColor = fogColor;
        this.waterColor = waterColor;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    /** Temperature at {@code pos}: the base value, falling 0.00125 per block above seaLevel + 17. */
    public float getTemperature(BlockPos pos, int seaLevel) {
        // Same 0.00125 drop per block as Minecraft, but Minecraft also adds noise to the height
        // above seaLevel + 17.
        return baseTemperature - Math.max(0, pos.getY() - (seaLevel + 17)) * 0.00125F;
    }

    /** NONE without precipitation; SNOW where the temperature is below 0.15; RAIN otherwise. */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return getTemperature(pos, seaLevel) < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public int getSkyColor() {
        return skyColor;
    }

    public int getFogColor() {
        return fogColor;
    }

    public int getWaterColor() {
        return waterColor;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
