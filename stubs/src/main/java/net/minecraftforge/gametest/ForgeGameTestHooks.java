// Stand-in for Forge's ForgeGameTestHooks: whether the running server is a game test server.
package net.minecraftforge.gametest;

public final class ForgeGameTestHooks {
    private static boolean gametestServer;

    private ForgeGameTestHooks() {
    }

    public static boolean isGametestServer() {
        return gametestServer;
    }

    /** Whether game tests are enabled for this run (the stand-in enables them exactly on a game test server). */
    public static boolean isGametestEnabled() {
        return gametestServer;
    }

    /** Host use: marks the stand-in server as running game tests. */
    public static void setGametestServer(boolean value) {
        gametestServer = value;
    }
}
