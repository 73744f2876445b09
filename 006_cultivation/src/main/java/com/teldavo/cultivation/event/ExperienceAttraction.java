/*
 * Called on a player's tick. On even ticks it gathers live orbs within RADIUS and pushes each one
 * toward this player, but only when this player is the nearest eligible one. Qi is charged once
 * per paid 20-tick window and only when an orb is actually claimed. That window also keeps the
 * player eligible when their qi falls below the fee. Eligibility combines lock and imprisonment
 * checks, soul state, spell usability, and either enough qi or an open paid window.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.phys.Vec3;

/** Eligible players pull nearby orbs toward themselves; each orb is claimed by the nearest eligible player. */
public final class ExperienceAttraction {
    public static final double RADIUS = 20D;
    /**
     * Stores the game time until which attraction is already paid. While that time lies ahead,
     * orbs are pulled without charging qi.
     */
    private static final String PAID = "teldavo_xp_attraction_paid_until";
    private ExperienceAttraction() {}
    private static boolean eligible(ServerPlayer p) {
        return p.m_6084_() && !p.m_5833_() && !SpiritLockHandler.isEntityLocked(p)
                && !WaterPrisonHandler.isImprisoned(p) && !SoulHookHandler.isActionLocked(p)
                && CultivationCapability.get(p).map(d -> !d.isSoulState()
                && d.isSpellUsable(Spell.EXPERIENCE_ATTRACTION)
                && (d.getCurrentQi() >= cost(p) || paid(p))).orElse(false);
    }
    private static long cost(ServerPlayer p) {
        return TechniqueBonusHelper.applySpellQiCostMultiplier(p, Spell.EXPERIENCE_ATTRACTION, 1L);
    }
    private static boolean paid(ServerPlayer p) {
        return p.getPersistentData().m_128454_(PAID) > p.f_8924_.m_129783_().m_46467_();
    }
    /**
     * Only even tick counts do work, which halves the cost of the scans.
     */
    public static void tick(ServerPlayer p, CultivationData d) {
        if (p.f_19797_ % 2 != 0 || !eligible(p)) return;
        List<ExperienceOrb> orbs = p.m_9236_().m_6443_(ExperienceOrb.class,
                p.m_20191_().m_82400_(RADIUS), orb -> orb.m_6084_() && orb.m_20280_(p) <= RADIUS * RADIUS);
        int moved = 0;
        for (ExperienceOrb orb : orbs) {
            // The nearest eligible player wins. On an exact distance tie the lower entity id wins,
            // so two players can never both claim the same orb.
            ServerPlayer nearest = p; double distance = orb.m_20280_(p);
            for (ServerPlayer other : p.m_284548_().m_6907_()) {
                double candidate = orb.m_20280_(other);
                if ((candidate < distance || candidate == distance && other.m_19879_() < nearest.m_19879_())
                        && eligible(other)) { nearest = other; distance = candidate; }
            }
            if (nearest != p) continue;
            // The fee is charged on the first claimed orb of a window, and the paid time is set 20
            // ticks ahead. If the player cannot pay, the whole tick stops.
            if (!paid(p)) {
                long fee = cost(p);
                if (d.getCurrentQi() < fee) return;
                d.setCurrentQi(d.getCurrentQi() - fee);
                p.getPersistentData().m_128356_(PAID, p.f_8924_.m_129783_().m_46467_() + 20L);
                CapabilityEvents.syncToClient(p);
            }
            // The target is 0.35 above the player's position. Speed is 0.3 times the distance,
            // capped at 0.65. At 10 blocks, 3.0 is capped to 0.65; at 1 block the speed is 0.3.
            // Orbs closer than 0.05 are left alone.
            Vec3 delta = p.m_20182_().m_82520_(0D, 0.35D, 0D).m_82546_(orb.m_20182_());
            double length = delta.m_82553_();
            if (length > 0.05D) orb.m_20256_(delta.m_82490_(Math.min(0.65D, length * 0.30D) / length));
            // At most 128 orbs are moved per tick.
            if (++moved >= 128) break;
        }
    }
}
