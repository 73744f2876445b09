package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.math.BigInteger;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Aging and tribulation strike rules for non-player cultivators. */
public final class NpcLongevityRules {
    /**
     * 24 × 72,000 = 1,728,000 ticks.
     */
    public static final int TICKS_PER_YEAR = 24 * 72_000;
    public static final String AGE_REMAINDER = "NpcAgeRemainder0240";
    /**
     * Weak keys let removed entities drop out without explicit cleanup.
     */
    private static final Map<LivingEntity, Integer> LAST_TICK = new WeakHashMap<>();

    private NpcLongevityRules() {}

    /**
     * Counts at most one call per server tick for each entity and returns 1 on every 72nd counted call,
     * otherwise 0.
     */
    public static int advanceAgeClock(LivingEntity npc) {
        // Players, client-side entities and dead entities never age here.
        if (npc instanceof Player || npc.m_9236_().f_46443_ || !npc.m_6084_()) return 0;
        int tick = npc.m_20194_().m_129921_();
        Integer last = LAST_TICK.put(npc, tick);
        // Repeated calls within the same tick do not advance the clock.
        if (last != null && last == tick) return 0;
        // floorMod turns a negative or oversized stored value back into the 0 to 71 range. For
        // example, a stored 71 becomes 72, which stores 0 and returns 1.
        int total = Math.floorMod(npc.getPersistentData().m_128451_(AGE_REMAINDER), 72)
                + 1;
        npc.getPersistentData().m_128405_(AGE_REMAINDER, total % 72);
        return total / 72;
    }

    /**
     * Applies one tribulation bolt to a non-player body: drains a share of its qi and removes a share of its
     * maximum health, never dropping health below 1.  Each wave costs up to ten percent, split across its bolts.
     */
    public static void symbolicStrike(LivingEntity npc, int wave, int totalWaves, int bolt, int boltsPerWave) {
        if (npc instanceof Player || npc.m_9236_().f_46443_ || !npc.m_6084_()) return;
        // The ratio is 0.10 × wave / totalWaves, clamped to 0.01 to 0.10. Wave 3 of 9 gives about
        // 0.033.
        double ratio = Math.max(0.01D, Math.min(0.10D, 0.10D * Math.max(1, wave)
                / Math.max(1, totalWaves)));
        int bolts = Math.max(1, boltsPerWave);
        int boltIndex = Math.max(0, Math.min(bolts - 1, bolt));
        if (npc instanceof WanderingCultivatorEntity owned) {
            long maxQi = owned.maxQi();
            owned.deductQi(qiCost(maxQi, wave, totalWaves, boltIndex, bolts));
        } else if (npc instanceof BeastCombatant beast) {
            // The beast API takes an int, so the cost is capped at Integer.MAX_VALUE.
            beast.drainQi((int) Math.min(Integer.MAX_VALUE,
                    qiCost(beast.getMaxQi(), wave, totalWaves, boltIndex, bolts)));
        } else {
            MaidCultivationState maid = MaidCultivationAccess.find(npc);
            if (maid == null) return;
            long qi = Math.max(0L, maid.data().getCurrentQi());
            // Maid qi never drops below zero.
            maid.data().setCurrentQi(qi - Math.min(qi,
                    qiCost(maid.data().getMaxQi(), wave, totalWaves, boltIndex, bolts)));
        }
        double maxHealth = Math.max(0.0F, npc.m_21233_());
        // For example, 200 maximum health, ratio 0.10 and 9 bolts removes about 2.22 health per
        // bolt.
        double divided = maxHealth * ratio / bolts;
        // Non-finite costs are ignored.
        if (!Double.isFinite(divided)) divided = 0.0D;
        double health = npc.m_21223_();
        // Non-finite health is set to 1.
        npc.m_21153_((float) Math.max(1.0D,
                Double.isFinite(health) ? health - divided : 1.0D));
    }

    /**
     * Qi cost of one bolt: the wave's share of maximum qi (at least one hundredth), rounded up and split across
     * the bolts so that they sum exactly to it.  BigInteger avoids overflow for large maxima.
     */
    private static long qiCost(long max, int wave, int totalWaves, int bolt, int bolts) {
        // The wave is clamped to 1 through totalWaves, so the fraction is at most one tenth.
        long numerator = Math.max(1, Math.min(Math.max(1, totalWaves), wave));
        long denominator = 10L * Math.max(1, totalWaves);
        // A share below one hundredth is raised to 1/100. For example, wave 1 of 20 gives 1/200,
        // which becomes 1/100.
        if (numerator * 100L < denominator) {
            numerator = 1L;
            denominator = 100L;
        }
        // This is the ceiling of max × numerator / denominator. It never exceeds max, so it fits
        // in a long.
        BigInteger cumulative = BigInteger.valueOf(Math.max(0L, max))
                .multiply(BigInteger.valueOf(numerator))
                .add(BigInteger.valueOf(denominator - 1L))
                .divide(BigInteger.valueOf(denominator));
        BigInteger added = BigInteger.valueOf(bolts - 1L);
        BigInteger divisor = BigInteger.valueOf(bolts);
        // A bolt's share is ceil(c(b+1)/n) - ceil(cb/n). For example, a cumulative 10 over 3 bolts
        // gives 4, 3, 3.
        BigInteger afterCurrent = cumulative.multiply(BigInteger.valueOf(bolt + 1L)).add(added).divide(divisor);
        BigInteger beforeCurrent = cumulative.multiply(BigInteger.valueOf(bolt)).add(added).divide(divisor);
        return afterCurrent.subtract(beforeCurrent).longValueExact();
    }
}
