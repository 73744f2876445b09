/*
 * Keeps one server boss bar per active siege campaign and sends siege chat alerts and sounds to
 * players near the target or, for max sieges, to everyone. `tick` is the per-tick driver: it drops
 * bars for campaigns that are gone or inactive, then creates or updates a bar for each active
 * campaign with a loadable target. It also syncs that bar's audience to the players `viewer`
 * accepts. The announce methods are one-off messages around start, assault, end and breach
 * failure. `announceEnd` and `announceBreachFailure` also remove the bar themselves. Bars and
 * notice throttles live in static maps that `stopped` clears.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.google.gson.JsonParseException;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData.Campaign;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData.Leader;
import com.teldavo.cultivation.util.BroadcastNames;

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
     * Bars keyed by campaign leader id; the same key is looked up in `data.campaigns` when `tick`
     * decides whether a bar is stale.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();
    /**
     * Last existing-battle notice per player, used to throttle repeats; weak keys let entries go
     * once a player object is no longer referenced.
     */
    private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();

    private DemonSiegeHud() {}

    public static void tick(MinecraftServer server, DemonSiegeData data) {
        // Iterates over a copy because entries are removed from `BARS` inside the loop.
        for (UUID id : List.copyOf(BARS.keySet())) {
            Campaign row = data.campaigns.get(id);
            if (row != null && row.active()) continue;
            BARS.remove(id).m_7706_();
        }
        for (Campaign row : data.campaigns.values()) {
            if (!row.active()) continue;
            DemonSiegeTarget target = DemonSiegeTarget.load(row.target);
            if (target == null) continue;
            // The bar is created once per leader; later ticks refresh its title and colour below,
            // so a campaign that changes phase or max flag is reflected.
            ServerBossEvent bar = BARS.computeIfAbsent(row.leaderId, id -> new ServerBossEvent(title(row, data),
                    row.max ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.RED,
                    BossEvent.BossBarOverlay.NOTCHED_10));
            bar.m_6456_(title(row, data));
            bar.m_6451_(row.max ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.RED);
            // Max sieges run 10 waves and normal ones 5, matching the notched bar and the title's
            // wave count.
            int total = row.max ? 10 : 5;
            // Progress is completed waves plus the cleared fraction of the current wave, over the
            // total, clamped to 0..1. For example, a normal siege on wave 3 with quota 20 and 5
            // remaining gives (2 + 0.75) / 5 = 0.55. A quota of 0 adds no fraction, and wave 0
            // gives -0.2, clamped to 0. The final assault always shows a full bar.
            float progress = row.phase == DemonSiegeData.Phase.FINAL_ASSAULT
                    ? 1f
                    : Math.max(0f, Math.min(1f, (row.wave - 1 + (row.waveQuota == 0 ? 0f
                    : 1f - (float) DemonSiegeBattle.remaining(data, row, row.wave) / row.waveQuota)) / total));
            bar.m_142711_(progress);
            // Copied so players can be removed from the bar while iterating its audience; anyone
            // who stopped qualifying as a viewer loses the bar before new viewers are added.
            for (ServerPlayer p : List.copyOf(bar.m_8324_()))
                if (!viewer(p, target)) bar.m_6539_(p);
            for (ServerPlayer p : server.m_6846_().m_11314_())
                if (viewer(p, target)) bar.m_6543_(p);
        }
    }

    /**
     * In the waves phase, wave 0 counts as still assembling. Later waves show wave number, total
     * waves and the `remaining` count for -1. Other phases show only their stage text.
     */
    private static Component title(Campaign row, DemonSiegeData data) {
        Component name = Component.m_237115_(row.max
                ? "siege.teldavo_cultivation.max" : "siege.teldavo_cultivation.normal");
        String stage = switch (row.phase) {
            case ASSEMBLING -> "siege.teldavo_cultivation.assembling";
            case FINAL_ASSAULT -> "siege.teldavo_cultivation.final_assault";
            default -> "siege.teldavo_cultivation.wave";
        };
        boolean preparing = row.phase == DemonSiegeData.Phase.WAVES && row.wave == 0;
        Component status = preparing ? Component.m_237115_("siege.teldavo_cultivation.assembling")
                : row.phase == DemonSiegeData.Phase.WAVES
                ? Component.m_237110_(stage, row.wave, row.max ? 10 : 5,
                DemonSiegeBattle.remaining(data, row, -1))
                : Component.m_237115_(stage);
        return Component.m_237110_("siege.teldavo_cultivation.bar", name, status);
    }

    /**
     * Dimension is compared by id string. Multiplying both positions by (1,0,1) zeroes height, so
     * the test is horizontal. A player must be alive, not a spectator, and strictly within radius
     * + 160 blocks of the target's block centre, e.g. under 200 blocks for radius 40.
     */
    private static boolean viewer(ServerPlayer player, DemonSiegeTarget target) {
        return player.m_6084_() && !player.m_5833_()
                && player.m_9236_().m_46472_().m_135782_().toString().equals(target.dimension())
                && player.m_20182_().m_82542_(1, 0, 1).m_82557_(Vec3.m_82512_(target.center()).m_82542_(1, 0, 1))
                < Math.pow(target.radius() + 160, 2);
    }

    public static void announceStart(MinecraftServer server, Campaign row, DemonSiegeTarget target) {
        // A missing leader record still produces the alert, with empty name and realm parts.
        Leader leader = DemonSiegeData.get(server).leaders.get(row.leaderId);
        Component name = leader == null ? Component.m_237119_() : component(leader.nameJson);
        Component realm = leader == null ? Component.m_237119_() : component(leader.realmJson);
        Component message = Component.m_237110_(row.max
                        ? "siege.teldavo_cultivation.alert_max" : "siege.teldavo_cultivation.alert_normal",
                target.name(), name, realm,
                target.center().m_123341_(), target.center().m_123342_(), target.center().m_123343_(),
                BroadcastNames.dimension(target.dimensionKey()));
        // Minor demon invasions are deliberately local rather than globally broadcast.
        // A max siege is catastrophic enough to alert every player on the server.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!row.max && !viewer(player, target)) continue;
            player.m_213846_(message);
            // Max sieges play the same sound at a lower pitch.
            player.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE,
                    0.7f, row.max ? 0.7f : 1f);
        }
    }

    /**
     * Tells a player who is at one target that a max siege is under way elsewhere. It returns true
     * only when a message was sent. It does nothing for non-max or inactive campaigns, unloadable
     * battle targets, or when the player is at the battle's own target.
     */
    public static boolean noticeExistingBattle(ServerPlayer player, Campaign row, DemonSiegeTarget visiting) {
        DemonSiegeTarget battle = DemonSiegeTarget.load(row.target);
        if (!row.max || !row.active() || battle == null || battle.key().equals(visiting.key())) return false;
        long now = player.f_8924_.m_129783_().m_46467_();
        Notice last = NOTICES.get(player);
        // The same battle and visited target are suppressed for 1200 game ticks. The `now >=
        // last.sent` check lets a game-time reset re-send instead of suppressing indefinitely.
        if (last != null && last.battle.equals(row.battleId)
                && last.visiting.equals(visiting.key()) && now >= last.sent && now - last.sent < 1_200L) return false;
        NOTICES.put(player, new Notice(row.battleId, visiting.key(), now));
        DemonSiegeData data = DemonSiegeData.get(player.f_8924_);
        player.m_213846_(Component.m_237110_("siege.teldavo_cultivation.existing_battle",
                battle.name(), battle.center().m_123341_(), battle.center().m_123342_(), battle.center().m_123343_(),
                BroadcastNames.dimension(battle.dimensionKey()), title(row, data)));
        return true;
    }

    public static void announceAssault(MinecraftServer server, Campaign row, DemonSiegeTarget target) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (viewer(p, target)) {
            p.m_213846_(Component.m_237115_("siege.teldavo_cultivation.assault_alert"));
            p.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, .8f, .65f);
        }
    }

    public static void announceEnd(MinecraftServer server, Campaign row, boolean conquered) {
        DemonSiegeTarget target = DemonSiegeTarget.load(row.target);
        if (target == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (row.max || viewer(p, target)) p.m_213846_(Component.m_237110_(conquered
                    ? "siege.teldavo_cultivation.conquered" : "siege.teldavo_cultivation.defeated", target.name()));
        ServerBossEvent bar = BARS.remove(row.leaderId);
        if (bar != null) bar.m_7706_();
    }

    public static void announceBreachFailure(MinecraftServer server, Campaign row) {
        DemonSiegeTarget target = DemonSiegeTarget.load(row.target);
        if (target == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (viewer(p, target))
            p.m_213846_(Component.m_237110_("siege.teldavo_cultivation.breach_failed", target.name()));
        ServerBossEvent bar = BARS.remove(row.leaderId);
        if (bar != null) bar.m_7706_();
    }

    /**
     * Falls back to an empty component when the JSON is null-valued or fails to parse, so one bad
     * stored name cannot break the alert.
     */
    private static Component component(String json) {
        try {
            Component c = Component.Serializer.m_130701_(json); return c == null ? Component.m_237119_() : c;
        } catch (JsonParseException failure) { return Component.m_237119_(); }
    }

    /**
     * The maps are static and outlive a single server. Clearing them on shutdown stops bars and
     * throttles from leaking into a later server started in the same process.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        BARS.values().forEach(ServerBossEvent::m_7706_); BARS.clear(); NOTICES.clear();
    }

    private record Notice(UUID battle, String visiting, long sent) {}
}
