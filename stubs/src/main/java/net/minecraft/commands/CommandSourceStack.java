// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission,
// and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permission) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permission = permission;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException(() -> "A player is required to run this command here");
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        server.say(entity == null ? "Server" : entity.m_7755_().getString(), message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        server.say("error", message);
    }

    /** getPosition: where the command runs (the entity's position; the origin without one). */
    public net.minecraft.world.phys.Vec3 m_81371_() {
        return entity == null ? net.minecraft.world.phys.Vec3.f_82478_ : entity.m_20182_();
    }
}
