/*
 * Records, per server, the tick on which a parsed command passes through the root save-all node,
 * so AsyncSavedData can tell saves made during that command from routine ones. The marker counts
 * only while the server's tick counter still equals the recorded value. It is also removed at each
 * tick end and when the server stops. GameTest helpers read, set or clear it.
 */
package com.teldavo.cultivation.util;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/** Identifies a single explicit vanilla save-all command execution. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ExplicitSavedDataSave {
    private static final Map<MinecraftServer, Integer> ACTIVE = new IdentityHashMap<>();

    private ExplicitSavedDataSave() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeCommand(CommandEvent event) {
        // Runs after other handlers of the command event, using the parse results they may have
        // replaced.
        CommandContextBuilder<CommandSourceStack> context = event.getParseResults().getContext();
        CommandSourceStack sourceStack = context.getSource();
        var server = sourceStack.m_81377_();
        CommandNode<CommandSourceStack> saveAll =
                server.m_129892_().m_82094_().getRoot().getChild("save-all");
        // A server without a registered save-all node never gets a marker.
        if (saveAll == null) return;
        // Walks the child-context chain, matching the node either as a context's root or among its
        // parsed nodes, so save-all reached through a child context also counts.
        for (CommandContextBuilder<CommandSourceStack> candidate = context; candidate != null;
                candidate = candidate.getChild()) {
            if (candidate.getRootNode() == saveAll
                    || candidate.getNodes().stream()
                    .anyMatch(parsed -> parsed.getNode() == saveAll)) {
                ACTIVE.put(server, server.m_129921_());
                return;
            }
        }
    }

    public static boolean isActive(MinecraftServer server) {
        if (server == null) return false;
        Integer commandTick = ACTIVE.get(server);
        // Requiring the same tick makes a marker left over from an earlier tick inactive even if
        // the tick-end removal did not run.
        return commandTick != null && commandTick == server.m_129921_();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void endCommandTick(TickEvent.ServerTickEvent event) {
        // LOWEST priority lets normal-priority tick-end handlers still see this tick's marker
        // before it is removed.
        if (event.phase == TickEvent.Phase.END) ACTIVE.remove(event.getServer());
    }

    @SubscribeEvent public static void serverStopped(ServerStoppedEvent event) {
        ACTIVE.remove(event.getServer());
    }

    /** Removes this module's current command marker for a scoped GameTest. */
    public static void clearForGameTest(MinecraftServer server) {
        restoreForGameTest(server, null);
    }

    public static Integer capturedTickForGameTest(MinecraftServer server) {
        if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException(
                "Explicit save fixture capture is GameTest-only");
        return ACTIVE.get(server);
    }

    /**
     * Passing null removes the marker; clearForGameTest relies on this.
     */
    public static void restoreForGameTest(MinecraftServer server, Integer commandTick) {
        if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException(
                "Explicit save fixture cleanup is GameTest-only");
        if (commandTick != null) ACTIVE.put(server, commandTick);
        else ACTIVE.remove(server);
    }
}
