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

    /** sendSuccess: to the feedback source when one is set (and it takes successes), else said by the server */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (source != null) {
            if (source.m_6999_()) source.m_213846_(message.get());
            return;
        }
        server.say(entity == null ? "Server" : entity.m_7755_().getString(), message.get());
    }

    /** sendFailure: to the feedback source when one is set (and it takes failures), else said by the server */
    public void m_81352_(Component message) {
        if (source != null) {
            if (source.m_7028_()) source.m_213846_(message);
            return;
        }
        server.say("error", message);
    }

    /** Where feedback goes; null sends it through the server. */
    private CommandSource source;

    /** withSource: a copy whose feedback goes to the given source */
    public CommandSourceStack m_165484_(CommandSource source) {
        CommandSourceStack copy = new CommandSourceStack(server, level, entity, permission);
        copy.source = source;
        return copy;
    }

    /** withPermission: a copy with the permission level (keeping its feedback source) */
    public CommandSourceStack m_81325_(int permission) {
        CommandSourceStack copy = new CommandSourceStack(server, level, entity, permission);
        copy.source = source;
        return copy;
    }

    /** withLevel: a copy that runs in the given level (keeping its feedback source) */
    public CommandSourceStack m_81327_(ServerLevel level) {
        CommandSourceStack copy = new CommandSourceStack(server, level, entity, permission);
        copy.source = source;
        return copy;
    }

    /** getPosition: where the command runs (the entity's position; the origin without one). */
    public net.minecraft.world.phys.Vec3 m_81371_() {
        return entity == null ? net.minecraft.world.phys.Vec3.f_82478_ : entity.m_20182_();
    }
}
