package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.sect.SectGuardResponse274;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server event hooks for tower-claim gates: guards claimed gate frames
 *  against breaking and explosions, and ties claim state to the
 *  server's lifetime. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TowerClaimEvents274 {

    private TowerClaimEvents274() {
    }

    /** Refuses breaking a claimed gate's frame to refused members and
     *  guarded outsiders; any other breaker opens an edit scope that
     *  lasts until the end of the server tick. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Only frame and core blocks can belong to a gate, so other blocks skip the saved-data
        // lookup.
        if (!TowerClaimGates.frame(event.getState())) {
            return;
        }
        TowerClaims274 claims = SectSavedData.get(level).towerClaims;
        RealmGateCore gate = claims.endpointGateAt(level, event.getPos());
        if (gate == null) {
            return;
        }
        switch (claims.verdict(gate, player)) {
            // The scope stays open for the rest of this tick, so TowerClaimGates.released sees
            // this player as the editor if the break releases the gate's origin.
            case ALLOW, DEFAULT -> TowerClaimGates.beginEdit(player);
            case MEMBER_REFUSED -> {
                // Low priority runs this after normal-priority handlers, so the cancel holds
                // whatever they did.
                event.setCanceled(true);
                SectGuardResponse274.notice(player,
                        Component.m_237115_("sect.tower274.gate.member_refused"));
            }
            case GUARDED -> {
                event.setCanceled(true);
                claims.guardedRefusal(gate, player);
            }
        }
    }

    /** Removes a guarded gate's core and region from an explosion's
     *  affected blocks, whatever the source; a source that is itself
     *  GUARDED against the gate also gets the guarded refusal. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // With nothing to shield, skip the gate search.
        if (event.getAffectedBlocks().isEmpty()) {
            return;
        }
        TowerClaims274 claims = SectSavedData.get(level).towerClaims;
        net.minecraft.world.phys.Vec3 center = event.getExplosion().getPosition();
        // Only gates within 96 blocks of the explosion centre are shielded.
        java.util.List<RealmGateCore> near = claims.endpointGatesNear(level, center, 96.0);
        if (near.isEmpty()) {
            return;
        }
        // The first accessor wins; the second is used only when the first gives null and it yields
        // a living entity.
        net.minecraft.world.entity.LivingEntity source = event.getExplosion().m_252906_();
        if (source == null && event.getExplosion().m_253049_()
                instanceof net.minecraft.world.entity.LivingEntity living) {
            source = living;
        }
        for (RealmGateCore gate : near) {
            TowerClaims274.Claim claim = claims.claimByGate(gate.identity);
            // Gates without a region, or whose guards are absent, stay open to the blast.
            if (gate.region == null || !claims.guardsPresent(gate, claim)) {
                continue;
            }
            // The box is widened by 1.01, so blocks on the region's edge, tested at their centre,
            // also count as inside.
            net.minecraft.world.phys.AABB box = gate.region.bounds(gate.m_58899_()).m_82400_(1.01);
            boolean tears = event.getAffectedBlocks().removeIf(pos -> pos.equals(gate.m_58899_())
                    || box.m_82390_(net.minecraft.world.phys.Vec3.m_82512_(pos)));
            // The refusal fires only when the blast actually lost blocks, so a blast that misses
            // the gate draws no response.
            if (tears && source != null
                    && claims.verdict(gate, source) == TowerClaims274.Verdict.GUARDED) {
                claims.guardedRefusal(gate, source);
            }
        }
    }

    /** Closes the edit scope opened by a permitted break at the end of
     *  each server tick. */
    @SubscribeEvent
    public static void onTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // Closing at END keeps the scope open through every break handled during the tick.
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.END) {
            TowerClaimGates.endEdit();
        }
    }

    /** Publishes the trial gate legacy snapshot when the overworld loads. */
    @SubscribeEvent
    public static void onLevelLoad(net.minecraftforge.event.level.LevelEvent.Load event) {
        // Only the overworld publishes, so other dimensions loading never replace the snapshot.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != net.minecraft.world.level.Level.f_46428_) {
            return;
        }
        try {
            SectSettlementFeature.publishTrialGateLegacy(
                    SectSavedData.legacyTrialGateSects(level));
        } catch (RuntimeException failure) {
            // Publishing null on failure keeps a stale snapshot from staying live for this
            // session.
            SectSettlementFeature.publishTrialGateLegacy(null);
            com.teldavo.cultivation.TeldavoCultivationMod.LOGGER.warn(
                    "[TOWER-CLAIM274] trial gate legacy snapshot unavailable; "
                            + "no trial gates this session", failure);
        }
    }

    /** The static legacy snapshot must not outlive the server that
     *  published it. */
    @SubscribeEvent
    public static void onStopped(
            net.minecraftforge.event.server.ServerStoppedEvent event) {
        SectSettlementFeature.publishTrialGateLegacy(null);
    }

    /** Drops in-flight claim searches, guard responses, game-test towers
     *  and the edit scope together with the server that owns them. */
    @SubscribeEvent
    public static void onStopping(net.minecraftforge.event.server.ServerStoppingEvent event) {
        // These are static, so they must be emptied before another server starts in the same
        // process.
        TowerClaimSearch274.clear();
        SectGuardResponse274.clear();
        TowerClaims274.clearTestTowersForGameTest();
        TowerClaimGates.endEdit();
    }
}
