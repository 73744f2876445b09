// Stand-in for Minecraft's ServerLevelData: the saved state of the overworld (weather timers and flags).
package net.minecraft.world.level.storage;

public class ServerLevelData {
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
}
