// Stand-in for Forge's ServerLifecycleHooks: which server is running now (the host sets it when it starts one).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null when none is running. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host use: the server that is now running (null once it has stopped). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
