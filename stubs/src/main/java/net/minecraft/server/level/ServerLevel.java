// Stand-in for Minecraft's ServerLevel (host class): the integrated server's copy of a dimension, with its weather clock.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.WeatherData;

public class ServerLevel extends Level {
    private final WeatherData weatherData = new WeatherData();

    public ServerLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType);
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }
}
