/*
 * Handles two NPC chores: an age clock that yields one age unit per 72 distinct server ticks, and
 * a symbolic tribulation bolt that either diverts to a tribulation stone or drains Qi and health.
 * advanceAgeClock keeps its partial count in the body's persistent data and checks a weak map of
 * the last counted tick, so several callers in one tick advance it only once. symbolicStrike shows
 * the visual strike, picks the Qi pool by body type, and uses qiCost to split each wave's Qi cost
 * across its bolts so that the bolts of one wave add up to the wave's total.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.TribulationSkyHandler;

import java.math.BigInteger;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Shared ageing and symbolic tribulation-strike rules for cultivating NPCs. */
public final class NpcLongevityRules {
    public static final int TICKS_PER_YEAR = 1_728_000;

    /**
     * Persistent-data key for the ticks already counted toward the next age unit, stored in the
     * range 0..71.
     */
    public static final String AGE_REMAINDER = "NpcAgeRemainder0240";
    /**
     * Last server tick on which each body was counted; weak keys let an entry go once nothing else
     * holds the body.
     */
    private static final Map<LivingEntity, Integer> LAST_TICK = new WeakHashMap<>();

    private NpcLongevityRules() {}

    /** @return the age delta, counted at most once per server tick no matter how often this is called. */
    public static int advanceAgeClock(LivingEntity body) {
        if (body instanceof Player || body.m_9236_().f_46443_ || !body.m_6084_()) return 0;
        int tick = body.m_20194_().m_129921_();
        // The put records this tick before the comparison, so a second call in the same tick finds
        // it and returns 0.
        Integer last = LAST_TICK.put(body, tick);
        if (last != null && last == tick) return 0;

        // floorMod turns a negative stored remainder back into 0..71. For example, a stored 71
        // becomes 72, so 0 is stored and 1 is returned, while a stored 5 becomes 6, so 6 is stored
        // and 0 is returned.
        int accumulated = Math.floorMod(body.getPersistentData().m_128451_(AGE_REMAINDER), 72) + 1;
        body.getPersistentData().m_128405_(AGE_REMAINDER, accumulated % 72);
        return accumulated / 72;
    }

    public static void symbolicStrike(LivingEntity body, int wave, int waves, int bolt, int bolts) {
        symbolicStrike(body, wave, waves, bolt, bolts, null);
    }

    /**
     * Strikes a non-player body with a tribulation bolt. A tribulation stone may divert the bolt, in which
     * case nothing is drained; otherwise a share of Qi and health is spent, never dropping below one health.
     */
    public static void symbolicStrike(LivingEntity body, int wave, int waves, int bolt, int bolts,
                                      TribulationSkyProfile profile) {
        if (body instanceof Player || body.m_9236_().f_46443_ || !body.m_6084_()) return;
        ServerLevel level = (ServerLevel) body.m_9236_();
        BlockPos diverted = TribulationStoneRules.tryRedirect(level, body.m_20183_(), level.f_46441_);
        // A visual strike is shown when the bolt is diverted, or on the first bolt when a profile
        // is given; a diverted bolt lands at the diverted position instead of on the body.
        if (diverted != null || (profile != null && bolt == 0)) {
            TribulationSkyHandler.strikeAt(body,
                profile == null ? new TribulationSkyProfile(1, 0.5F) : profile,
                diverted == null ? body.m_20182_() : Vec3.m_82539_(diverted));
        }
        if (diverted != null) return;

        // The health share grows with wave progress and is clamped to 1%..10%: wave 1 of 5 gives
        // 0.02, and wave 5 of 5 gives 0.10.
        double fraction = Math.max(0.01, Math.min(0.10, 0.10 * Math.max(1, wave) / Math.max(1, waves)));
        bolts = Math.max(1, bolts);
        // These clamps keep the bolt index inside 0..bolts-1 for qiCost, even when the values
        // passed in are out of range.
        bolt = Math.max(0, Math.min(bolts - 1, bolt));
        if (body instanceof WanderingCultivatorEntity npc) {
            npc.deductQi(qiCost(npc.maxQi(), wave, waves, bolt, bolts));
        } else if (body instanceof BeastCombatant beast) {
            beast.drainQi((int) Math.min(Integer.MAX_VALUE,
                qiCost(beast.getMaxQi(), wave, waves, bolt, bolts)));
        } else {
            // Only maids with cultivation state spend Qi; other bodies are left untouched.
            MaidCultivationState maidCultivation = MaidCultivationAccess.find(body);
            if (maidCultivation == null) return;
            // Subtracting at most the current Qi keeps the maid's pool from going below zero.
            long qi = Math.max(0L, maidCultivation.data().getCurrentQi());
            maidCultivation.data().setCurrentQi(qi -
                Math.min(qi, qiCost(maidCultivation.data().getMaxQi(), wave, waves, bolt, bolts)));
        }

        // The health share is split evenly over the bolts: a fraction of 0.02 applied to a value
        // of 100 over 4 bolts removes 0.5 per bolt. Loose-spirit bodies use their own share
        // instead.
        double cost = Math.max(0.0F, body.m_21233_()) * fraction / bolts;
        boolean loose = LooseSpiritEffects.holds(body);
        if (loose) cost = Math.max(0.0F, body.m_21233_()) *
            LooseSpiritEffects.looseSymbolicBoltShare(fraction, bolts);
        if (!Double.isFinite(cost)) cost = 0.0;
        double health = body.m_21223_();
        // Health is never set below 1, and a non-finite current value is replaced by 1.
        body.m_21153_((float) Math.max(1.0, Double.isFinite(health) ? health - cost : 1.0));
        if (loose) LooseSpiritEffects.imposeLightningSlow(body);
    }

    /**
     * Computes the Qi share for one bolt. The wave total is ceil(maximum × clamp(wave,1,waves) /
     * (10 × waves)), raised to 1/100 when that ratio falls below 1%. Each bolt takes
     * ceil(total×(bolt+1)/bolts) − ceil(total×bolt/bolts), so the bolts add up exactly to the
     * total. Example: maximum 1000, wave 1 of 5 gives a total of 20, and with 3 bolts the shares
     * are 7, 7 and 6. BigInteger keeps maximum × numerator from overflowing.
     */
    private static long qiCost(long maximum, int wave, int waves, int bolt, int bolts) {
        long numerator = Math.max(1, Math.min(Math.max(1, waves), wave));
        long denominator = 10L * Math.max(1, waves);
        if (numerator * 100L < denominator) { numerator = 1L; denominator = 100L; }
        BigInteger amount = BigInteger.valueOf(Math.max(0L, maximum))
            .multiply(BigInteger.valueOf(numerator));
        BigInteger total = amount.add(BigInteger.valueOf(denominator - 1L))
            .divide(BigInteger.valueOf(denominator));
        BigInteger rounding = BigInteger.valueOf(bolts - 1);
        BigInteger divisor = BigInteger.valueOf(bolts);
        return total.multiply(BigInteger.valueOf(bolt + 1L)).add(rounding).divide(divisor)
            .subtract(total.multiply(BigInteger.valueOf(bolt)).add(rounding).divide(divisor))
            .longValueExact();
    }
}
