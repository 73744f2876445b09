/*
 * Keeps a short-lived warm-up job for each realm gate, holding a chunk ticket on a claimed tower's
 * core while a sect member stands in the reserved gate. request checks the claim and the player,
 * allows at most four jobs at once, honours a per-gate cooldown, then opens a TowerShortTickets
 * and records a job with a 600-tick deadline. The end-of-tick handler checks every job against the
 * gate's current claim and the online players. It closes and drops a job when those checks fail or
 * its deadline passes, and otherwise re-warms it every 40 ticks. JOBS and RETRY are static maps
 * shared by both paths and cleared when the server stops.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.realmgate.RealmGateCore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TowerGatePreparation {
    /**
     * The claim key is captured at request time, so a different claim later bound to the same gate
     * ends the job. The deadline is an absolute tick value.
     */
    private record Job(RealmGateCore gate, String claim, TowerShortTickets ticket, long deadline) {}
    /**
     * Keyed by gate identity, so each gate has at most one job.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();
    /**
     * Maps a gate identity to the tick before which request refuses that gate. Entries are written
     * only when a job times out.
     */
    private static final Map<UUID, Long> RETRY = new HashMap<>();

    private TowerGatePreparation() {}

    static boolean request(RealmGateCore gate, ServerPlayer player, TowerClaims274.Claim claim) {
        // Every precondition must hold: the claim is reserved and bound to this gate's address,
        // the player is inside the gate, the gate is enabled and active, and the player belongs to
        // the claiming sect. Any failure returns false without touching either map.
        if (!claim.state.equals("reserved") || claim.sectGate == null
                || !claim.sectGate.equals(gate.address()) || !gate.contains(player.m_20191_())
                || !gate.enabled || !gate.active
                || SectSavedData.get(player.f_8924_)
                .memberRole(claim.sect, player.m_20148_()) == SectRole.NONE) return false;
        long now = player.f_8924_.m_129783_().m_46467_();
        // Expired cooldowns are purged on each request so RETRY does not grow without bound.
        RETRY.entrySet().removeIf(e -> e.getValue() <= now);
        // An existing job counts as success but keeps its original deadline.
        if (JOBS.containsKey(gate.identity)) return true;
        // Example: a job that timed out at tick 1000 set a cooldown to 1200, so a request at 1100
        // is refused and one at 1200 passes.
        if (JOBS.size() >= 4 || RETRY.getOrDefault(gate.identity, 0L) > now) return false;
        var level = player.f_8924_.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, new ResourceLocation(claim.towerDim)));
        // Fails when the tower dimension is not loaded or the level rejects the core position.
        if (level == null || !level.m_6857_().m_61937_(claim.towerCore)) return false;
        var ticket = new TowerShortTickets(UUID.randomUUID());
        ticket.warm(level, claim.towerCore);
        JOBS.put(gate.identity, new Job(gate, claim.key, ticket, now + 600));
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each job is processed once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        var iterator = JOBS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next(); var job = entry.getValue();
            var gate = job.gate;
            var server = gate.m_58904_().m_7654_(); long now = server.m_129783_().m_46467_();
            var data = SectSavedData.get(server);
            var current = data.towerClaims.claimByGate(gate.identity);
            // A job stays alive only when the gate passes its own state check and is active and
            // enabled. The gate's current claim must still be the one captured at request time. At
            // least one online player in the gate's level must pass the entity checks, belong to
            // the sect and stand inside the gate.
            boolean contributor = !gate.m_58901_() && gate.active && gate.enabled && current != null
                    && current.key.equals(job.claim)
                    && server.m_6846_().m_11314_().stream().anyMatch(player -> player.m_9236_() == gate.m_58904_()
                    && player.m_6084_() && !player.m_5833_()
                    && data.memberRole(current.sect, player.m_20148_()) != SectRole.NONE
                    && gate.contains(player.m_20191_()));
            // When current is null, contributor is already false and the check short-circuits
            // before current.state is read.
            if (!contributor || !current.state.equals("reserved") || now >= job.deadline) {
                job.ticket.close(); iterator.remove();
                // Only a deadline expiry sets the 200-tick cooldown. A job dropped for any other
                // reason can be requested again at once.
                if (now >= job.deadline) RETRY.put(entry.getKey(), now + 200);
                continue;
            }
            // Re-warming resolves the dimension from the current claim and runs on ticks divisible
            // by 40.
            if (now % 40 == 0) job.ticket.warm(server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, new ResourceLocation(current.towerDim))), current.towerCore);
        }
    }
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Every ticket is closed before the maps are cleared, so no chunk hold outlives the
        // server.
        JOBS.values().forEach(job -> job.ticket.close()); JOBS.clear(); RETRY.clear();
    }
}
