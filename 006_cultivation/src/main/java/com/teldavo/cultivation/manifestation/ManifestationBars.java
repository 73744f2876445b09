/*
 * Keeps one boss bar for each visible manifestation event and decides which players see it. update
 * first drops bars whose event is gone or no longer visible. Then, for each active visible event,
 * it builds a countdown title and a progress value, creates the bar the first time, and adds or
 * removes each online player by range. The static map is shared server state, and stop empties it
 * when the server shuts down.
 */
package com.teldavo.cultivation.manifestation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 变化与仙秘共用的最小boss条。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ManifestationBars {
    /**
     * Keyed by event id. It holds only bars created by update, and each bar's viewers are cleared
     * before it is removed here.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    public static void update(MinecraftServer server, ManifestationData data) {
        long now = ManifestationEvents.now(server);
        // Removing through the iterator lets stale bars be dropped while the map is walked.
        // Clearing a bar's viewers first means no player keeps a bar the map no longer tracks.
        var it = BARS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ManifestationData.Event event = data.events.get(e.getKey());
            if (event == null || !visible(event)) {
                e.getValue().m_7706_();
                it.remove();
            }
        }
        for (UUID id : data.active) {
            ManifestationData.Event event = data.events.get(id);
            if (event == null || !visible(event)) {
                continue;
            }
            // A warning counts down to deadline and other visible phases count down to closes. The
            // value is clamped at zero so an overdue event shows 0 rather than negative time.
            long remaining = Math.max(0, (event.phase == ManifestationData.Phase.WARNING ? event.deadline : event.closes) - now);
            // The arguments are days, minutes and seconds from ticks, at 1200 ticks per minute and
            // 20 per second. Example: 30000 ticks left gives 1 day, 6000/1200 = 5 minutes and 0
            // seconds.
            Component title = ManifestationContent.text(event.phase == ManifestationData.Phase.WARNING
                            ? "countdown" : "remaining",
                    ManifestationContent.name(event), remaining / ManifestationData.DAY,
                    remaining % ManifestationData.DAY / 1200, remaining % 1200 / 20);
            ServerBossEvent bar = BARS.computeIfAbsent(id, ignored -> new ServerBossEvent(title,
                    BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS));
            bar.m_6456_(title);
            // The fraction is taken of one day while warning and of grade.days days while open. It
            // is capped at 1, so a longer remainder still shows a full bar.
            bar.m_142711_((float) Math.min(1, remaining / (double) (event.phase == ManifestationData.Phase.WARNING
                    ? ManifestationData.DAY : event.grade.days * ManifestationData.DAY)));
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                // Near means the same dimension and within 128 blocks of the site's center,
                // compared as squared distance.
                boolean near = player.m_9236_().m_46472_().equals(event.world)
                        && player.m_20238_(Vec3.m_82512_(event.site)) < 128 * 128;
                // For a secret event, a player also counts if they are in the secret realm world
                // and standing in the cell whose slot matches this event.
                boolean inside = event.secret && player.m_9236_().m_46472_().equals(ManifestationContent.WORLD)
                        && SecretGeometry.at(0, player.m_146903_(), player.m_146907_()).slot() == event.slot;
                // Spectators are always removed, even when in range.
                if (!player.m_5833_() && (near || inside)) {
                    bar.m_6543_(player);
                } else {
                    bar.m_6539_(player);
                }
            }
        }
    }

    /**
     * Any event is shown while warning, but only secret events stay shown once open.
     */
    private static boolean visible(ManifestationData.Event event) {
        return event.phase == ManifestationData.Phase.WARNING
                || event.secret && event.phase == ManifestationData.Phase.OPEN;
    }

    /**
     * On shutdown this clears the viewers of every bar, so the static map carries no bars into a
     * later server start in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        BARS.values().forEach(ServerBossEvent::m_7706_);
        BARS.clear();
    }
}
