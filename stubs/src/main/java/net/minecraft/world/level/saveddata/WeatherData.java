// Stand-in for Minecraft's WeatherData (host class): the server's weather clock (times in ticks).
package net.minecraft.world.level.saveddata;

public class WeatherData {
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public int getClearWeatherTime() {
        return clearWeatherTime;
    }

    public void setClearWeatherTime(int ticks) {
        clearWeatherTime = ticks;
    }

    public int getRainTime() {
        return rainTime;
    }

    public void setRainTime(int ticks) {
        rainTime = ticks;
    }

    public int getThunderTime() {
        return thunderTime;
    }

    public void setThunderTime(int ticks) {
        thunderTime = ticks;
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }
}
