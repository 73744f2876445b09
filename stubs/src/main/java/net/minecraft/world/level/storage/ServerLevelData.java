// Stand-in for Minecraft's ServerLevelData: the saved state of the overworld (weather timers and flags).
package net.minecraft.world.level.storage;

public class ServerLevelData implements LevelData {
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    /** getClearWeatherTime */
    public int m_6537_() {
        return clearWeatherTime;
    }

    /** setClearWeatherTime */
    public void m_6393_(int ticks) {
        clearWeatherTime = ticks;
    }

    /** getRainTime */
    public int m_6531_() {
        return rainTime;
    }

    /** setRainTime */
    public void m_6399_(int ticks) {
        rainTime = ticks;
    }

    /** getThunderTime */
    public int m_6558_() {
        return thunderTime;
    }

    /** setThunderTime */
    public void m_6398_(int ticks) {
        thunderTime = ticks;
    }

    /** isRaining */
    public boolean m_6533_() {
        return raining;
    }

    /** setRaining */
    public void m_5565_(boolean value) {
        raining = value;
    }

    /** isThundering */
    public boolean m_6534_() {
        return thundering;
    }

    /** setThundering */
    public void m_5557_(boolean value) {
        thundering = value;
    }

    private java.util.function.LongConsumer gameTimeSink = time -> { };

    /** setGameTime: the level's game time becomes the given tick count. */
    public void m_6253_(long time) {
        gameTimeSink.accept(time);
    }

    /** setGameTime (readable name) */
    public void setGameTime(long time) {
        m_6253_(time);
    }

    /** Host use: where setGameTime writes the time (the level this data belongs to). */
    public void bindGameTime(java.util.function.LongConsumer sink) {
        this.gameTimeSink = sink;
    }
}
