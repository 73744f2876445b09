/*
 * Lets a wandering cultivator NPC travel by SHATTER_VOID through the MengPoTravelHandler request
 * queue, with the spell's qi cost handled inside the settle callbacks. eligible gathers every
 * realm, state and control condition for casting. request combines it with a caller guard and a qi
 * check, files an exact or approximate travel request, then settles it with callbacks that recheck
 * and deduct qi, add the cost back, and confirm arrival before running the caller's action. An
 * unsettled request is cancelled; a settled one sets the RiftTravel273 flag and calls
 * prepareRiftTravel.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class NpcRiftTravel {
    private NpcRiftTravel() {}

    public static boolean eligible(WanderingCultivatorEntity npc) {
        return npc != null && npc.m_9236_() instanceof ServerLevel
                && !(npc instanceof MengPoEntity)
                && Spell.canCastAtRealm(Spell.SHATTER_VOID, npc.getRealm()) && npc.m_6084_()
                && !npc.m_213877_() && !npc.isNpcSoulState() && !npc.isHeartDemonTrial()
                && !npc.isTradingFreeze() && !npc.isCombatActionSuppressedByControl()
                && !TimeStasisHandler.isEntityStopped(npc) && !WaterPrisonHandler.isImprisoned(npc)
                && !SoulHookHandler.isActionLocked(npc) && !BeastCare.sleeping(npc)
                && !npc.blocksRealResourceSpendForSectAmbientPresentation()
                && InnerWorldDeploymentRules.canDeploy(npc.m_9236_(), Spell.SHATTER_VOID)
                && NpcSpellCaster.knows(npc, Spell.SHATTER_VOID);
    }

    /**
     * Returns true only when the handler accepted the request and settlePending reported success;
     * the guard is evaluated here and again in the deduction callback.
     */
    public static boolean request(
            WanderingCultivatorEntity npc, ServerLevel destination, Vec3 point,
            boolean exact, BooleanSupplier guard, Consumer<WanderingCultivatorEntity> arrival) {
        if (!eligible(npc) || destination == null || !guard.getAsBoolean()) return false;
        long cost = NpcSpellCaster.spellCostForCast(npc, Spell.SHATTER_VOID);
        // A travel already pending for this NPC blocks a new request.
        if (npc.getCurrentQi() < cost || MengPoTravelHandler.isPending(npc)) return false;
        boolean accepted = exact
                ? MengPoTravelHandler.requestExact(npc, destination, point, true)
                : MengPoTravelHandler.request(npc, destination, point, true);
        if (!accepted) return false;
        ServerLevel origin = (ServerLevel) npc.m_9236_();
        Vec3 originPoint = npc.m_20182_();
        MinecraftServer server = origin.m_7654_();
        boolean settled = MengPoTravelHandler.settlePending(npc, () -> {
            // Rechecks eligibility, guard and qi, so a change since the request stops the
            // deduction.
            if (!eligible(npc) || !guard.getAsBoolean() || npc.getCurrentQi() < cost) return false;
            npc.deductQi(cost);
            return true;
        }, () -> npc.addQi(cost), () -> {
            // Finds the NPC by m_20148_ across every level, because after the move it may be in a
            // different one.
            for (ServerLevel world : server.m_129785_()) {
                Entity entity = world.m_8791_(npc.m_20148_());
                if (entity instanceof WanderingCultivatorEntity moved) {
                    // An exact request needs the NPC within 1.0e-4 blocks of point. Otherwise,
                    // arrival means a change of level, a target within 1 block of the start, or
                    // any movement off originPoint; a same-level trip that stayed put gets its
                    // cost back.
                    boolean arrived = world == destination
                            && (exact ? moved.m_20182_().m_82557_(point) < 1.0e-8
                            : (origin != destination || originPoint.m_82557_(point) < 1.0
                            || moved.m_20182_().m_82557_(originPoint) > 1.0e-8));
                    if (!arrived) {
                        moved.addQi(cost);
                        return;
                    }
                    moved.getPersistentData().m_128473_("RiftTravel273");
                    TalismanTriggerEventRuntime.offerSpellcast(moved);
                    arrival.accept(moved);
                    return;
                }
            }
        });
        if (!settled) {
            MengPoTravelHandler.cancel(npc);
            return false;
        }
        // Stores origin's dimension key as text only for NPCs with a hermit home, and only the
        // first time, so later trips keep the first origin.
        if (npc.hermitHomeCenter() != null && !npc.getPersistentData().m_128441_("RiftHermitHomeDim273")) {
            npc.getPersistentData().m_128359_("RiftHermitHomeDim273", origin.m_46472_().m_135782_().toString());
        }
        npc.getPersistentData().m_128379_("RiftTravel273", true);
        npc.prepareRiftTravel(); return true;
    }
}
