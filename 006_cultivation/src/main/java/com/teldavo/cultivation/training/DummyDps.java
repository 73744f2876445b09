/*
 * Tracks each player's damage to training dummies over a rolling window and streams it to that
 * player. record resolves the attacker and, for a server player, adds the damage to that player's
 * session, starting a fresh window when none exists or the dimension changed. At each tick end an
 * inactive session sends a final zero packet and is dropped, and an active one sends its total
 * every second tick. Sessions are held weakly by player and also removed on logout and server
 * stop.
 */
package com.teldavo.cultivation.training;

import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.network.DummyDpsPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DummyDps {
    private record Session(ResourceKey<Level> dimension, DummyDpsWindow window) {}
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    private DummyDps() {}

    public static void record(TrainingDummyEntity dummy, DamageSource source, float value) {
        if (!(dummy.m_9236_() instanceof ServerLevel level) || !(CombatAttackerResolver.resolve(level, source) instanceof ServerPlayer player)) return;
        var session = SESSIONS.get(player);
        if (session == null || session.dimension != player.m_9236_().m_46472_()) {
            session = new Session(player.m_9236_().m_46472_(), new DummyDpsWindow()); SESSIONS.put(player, session);
        }
        session.window.add(player.m_9236_().m_46467_(), value);
    }

    /**
     * Returns zero when the player has no session.
     */
    public static double current(ServerPlayer player) {
        var session = SESSIONS.get(player); return session == null ? 0 : session.window.total(player.m_9236_().m_46467_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        var session = SESSIONS.get(player); if (session == null) return;
        long now = player.m_9236_().m_46467_();
        // A session ends on death, on a dimension change, or 60 ticks after the last hit.
        boolean active = player.m_6084_() && session.dimension == player.m_9236_().m_46472_() && session.window.active(now);
        if (!active) {
            send(player, 0, false); SESSIONS.remove(player); return;
        }
        // Sends only on even ticks.
        if ((now & 1L) == 0L) send(player, session.window.total(now), true);
    }

    private static void send(ServerPlayer player, double value, boolean active) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DummyDpsPacket(value, active));
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.remove(event.getEntity()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SESSIONS.clear(); }
}
