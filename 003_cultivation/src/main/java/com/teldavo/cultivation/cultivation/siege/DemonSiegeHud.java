/*
 * Shows and updates a boss bar for each active siege campaign, and sends chat and sound alerts
 * when a siege starts, reaches its assault, ends or fails its breach. Each call to tick first
 * drops bars whose campaign is gone or inactive, then recomputes title, colour and progress from
 * the campaign's wave counters and resyncs who can see it. Bars live in a static map keyed by
 * leader id, and the end and breach-failure announcements remove that entry so the next tick does
 * not see it. Who receives a bar or a local alert comes from viewer, a horizontal radius check
 * around the siege target. Server shutdown hides every bar and forgets all notice throttles.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeHud {
    /**
     * Keyed by the campaign's leader id, so each leader has at most one bar at a time.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    /**
     * Last existing-battle notice sent to a player: which battle, which visited target key and the
     * game time it was sent.
     */
    private record Notice(UUID battle, String visiting, long sent) { }
    /**
     * Weak keys let entries for disconnected player objects be collected without explicit cleanup.
     */
    private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();
    private DemonSiegeHud() { }

    public static void tick(MinecraftServer server, DemonSiegeData data) {
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (UUID id : List.copyOf(BARS.keySet())) {
            DemonSiegeData.Campaign row = data.campaigns.get(id);
            if (row == null || !row.active()) BARS.remove(id).m_7706_();
        }
        for (DemonSiegeData.Campaign row : data.campaigns.values()) {
            if (!row.active()) continue;
            DemonSiegeTarget target = DemonSiegeTarget.load(row.target);
            if (target == null) continue;
            // The bar is created once per leader; later ticks only update it, so name and colour
            // are set again below.
            ServerBossEvent bar = BARS.computeIfAbsent(row.leaderId, leaderId -> new ServerBossEvent(title(row, data), row.max ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10));
            bar.m_6456_(title(row, data));
            bar.m_6451_(row.max ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.RED);
            // Max campaigns run 10 waves, normal ones 5.
            int total = row.max ? 10 : 5;
            // Progress counts finished waves plus the killed share of the current wave, over the
            // wave total, clamped to 0..1; e.g. normal, wave 3, quota 20, 5 remaining gives (2 +
            // 0.75) / 5 = 0.55. A zero quota counts the current wave as not started, and the final
            // assault always shows full.
            float progress = row.phase == DemonSiegeData.Phase.FINAL_ASSAULT ? 1f
                : Math.max(0f, Math.min(1f, (row.wave - 1 + (row.waveQuota == 0 ? 0f : 1f - (float) DemonSiegeBattle.remaining(data, row, row.wave) / row.waveQuota)) / total));
            bar.m_142711_(progress);
            // Removes viewers first over a copy of the viewer set, then adds every online player
            // in range, so the set tracks movement each tick.
            for (ServerPlayer p : List.copyOf(bar.m_8324_())) if (!viewer(p, target)) bar.m_6539_(p);
            for (ServerPlayer p : server.m_6846_().m_11314_()) if (viewer(p, target)) bar.m_6543_(p);
        }
    }
    private static Component title(DemonSiegeData.Campaign row, DemonSiegeData data) {
        Component name = Component.m_237115_(row.max ? "siege.teldavo_cultivation.max" : "siege.teldavo_cultivation.normal");
        String stage = switch (row.phase) {
            case ASSEMBLING -> "siege.teldavo_cultivation.assembling";
            case FINAL_ASSAULT -> "siege.teldavo_cultivation.final_assault";
            default -> "siege.teldavo_cultivation.wave";
        };
        // Wave 0 during the WAVES phase is shown as assembling rather than as a wave count.
        boolean preparing = row.phase == DemonSiegeData.Phase.WAVES && row.wave == 0;
        Component status = preparing ? Component.m_237115_("siege.teldavo_cultivation.assembling")
            : row.phase == DemonSiegeData.Phase.WAVES
                ? Component.m_237110_(stage, row.wave, row.max ? 10 : 5, DemonSiegeBattle.remaining(data, row, -1)) : Component.m_237115_(stage);
        return Component.m_237110_("siege.teldavo_cultivation.bar", name, status);
    }
    /**
     * A viewer is a living non-spectator in the target's dimension whose horizontal distance (Y
     * zeroed) to the target centre is under radius + 160; e.g. radius 40 means within 200 blocks.
     */
    private static boolean viewer(ServerPlayer player, DemonSiegeTarget target) {
        return player.m_6084_() && !player.m_5833_()
            && player.m_9236_().m_46472_().m_135782_().toString().equals(target.dimension())
            && player.m_20182_().m_82542_(1, 0, 1).m_82557_(Vec3.m_82512_(target.center()).m_82542_(1, 0, 1)) < Math.pow(target.radius() + 160, 2);
    }
    public static void announceStart(MinecraftServer server, DemonSiegeData.Campaign row, DemonSiegeTarget target) {
        DemonSiegeData.Leader leader = DemonSiegeData.get(server).leaders.get(row.leaderId);
        // A missing leader row gives empty name and realm components instead of failing the alert.
        Component name = leader == null ? Component.m_237119_() : component(leader.nameJson);
        Component realm = leader == null ? Component.m_237119_() : component(leader.realmJson);
        Component message = Component.m_237110_(row.max ? "siege.teldavo_cultivation.alert_max" : "siege.teldavo_cultivation.alert_normal",
            target.name(), name, realm, target.center().m_123341_(), target.center().m_123342_(), target.center().m_123343_(), target.dimension());
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Max sieges alert every online player; normal ones only players within viewer range.
            if (!row.max && !viewer(player, target)) continue;
            player.m_213846_(message);
            // Max sieges use a lower pitch (0.7) so their alert sounds different from normal ones.
            player.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 0.7f, row.max ? 0.7f : 1f);
        }
    }
    public static boolean noticeExistingBattle(ServerPlayer player, DemonSiegeData.Campaign row, DemonSiegeTarget visiting) {
        DemonSiegeTarget target = DemonSiegeTarget.load(row.target);
        // Only for an active max campaign whose target parses and differs from the one the player
        // is visiting.
        if (!row.max || !row.active() || target == null || target.key().equals(visiting.key())) return false;
        long now = player.f_8924_.m_129783_().m_46467_();
        Notice last = NOTICES.get(player);
        // Throttles repeats of the same battle and visited target to once per 1200 ticks; if game
        // time is earlier than the stored send time, the notice is sent again.
        if (last != null && last.battle.equals(row.battleId) && last.visiting.equals(visiting.key())
            && now >= last.sent && now - last.sent < 1200) return false;
        NOTICES.put(player, new Notice(row.battleId, visiting.key(), now));
        DemonSiegeData data = DemonSiegeData.get(player.f_8924_);
        player.m_213846_(Component.m_237110_("siege.teldavo_cultivation.existing_battle",
            target.name(), target.center().m_123341_(), target.center().m_123342_(),
            target.center().m_123343_(), target.dimension(), title(row, data)));
        // True only when a message was actually sent.
        return true;
    }
    public static void announceAssault(MinecraftServer server, DemonSiegeData.Campaign row, DemonSiegeTarget target) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (viewer(p, target)) {
            p.m_213846_(Component.m_237115_("siege.teldavo_cultivation.assault_alert"));
            p.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 0.8f, 0.65f);
        }
    }
    public static void announceEnd(MinecraftServer server, DemonSiegeData.Campaign row, boolean conquered) {
        DemonSiegeTarget target = DemonSiegeTarget.load(row.target);
        if (target == null) return;
        // Max sieges tell every online player the outcome; normal ones only nearby viewers.
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (row.max || viewer(p, target))
            p.m_213846_(Component.m_237110_(conquered ? "siege.teldavo_cultivation.conquered"
                : "siege.teldavo_cultivation.defeated", target.name()));
        // Removing the bar here, before the next tick, hides it immediately rather than waiting
        // for the campaign to read as inactive.
        ServerBossEvent bar = BARS.remove(row.leaderId);
        if (bar != null) bar.m_7706_();
    }
    public static void announceBreachFailure(MinecraftServer server, DemonSiegeData.Campaign row) {
        DemonSiegeTarget target = DemonSiegeTarget.load(row.target);
        if (target == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (viewer(p, target)) p.m_213846_(Component.m_237110_("siege.teldavo_cultivation.breach_failed", target.name()));
        ServerBossEvent bar = BARS.remove(row.leaderId);
        if (bar != null) bar.m_7706_();
    }
    private static Component component(String json) {
        // Unparseable JSON or a null parse result both fall back to an empty component, so leader
        // names never break a message.
        try { Component c = Component.Serializer.m_130701_(json); return c == null ? Component.m_237119_() : c; }
        catch (JsonParseException failure) { return Component.m_237119_(); }
    }
    /**
     * Bars are hidden from their viewers before the static maps are cleared, so nothing carries
     * over into another server start in the same process.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { BARS.values().forEach(ServerBossEvent::m_7706_); BARS.clear(); NOTICES.clear(); }
}
