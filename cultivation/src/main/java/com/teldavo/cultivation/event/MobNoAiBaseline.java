package com.teldavo.cultivation.event;

import net.minecraft.world.entity.Mob;

/**
 * Controls that freeze a mob force its no-AI flag on and must restore the flag it had before.
 * When several controls overlap, the first one records the true baseline in the mob's persistent
 * data; later ones read that record instead of the already-forced flag.
 */
public final class MobNoAiBaseline {
    private MobNoAiBaseline() {}

    public static final String KEY = "TeldavoNoAiBaseline";

    /** The mob's no-AI flag before any control forced it. */
    public static boolean resolve(Mob mob) {
        if (mob.getPersistentData().m_128441_(KEY)) return mob.getPersistentData().m_128471_(KEY);
        // A Life Balance channel holding the mob keeps the pre-control value as its receipt.
        Boolean channelled = LifeBalanceHandler.receiptNoAi(mob);
        if (channelled != null) return channelled;
        return mob.m_21525_();
    }

    /** Records the resolved pre-control flag as baseline unless one is already recorded. */
    public static void capture(Mob mob) {
        if (!mob.getPersistentData().m_128441_(KEY)) mob.getPersistentData().m_128379_(KEY, resolve(mob));
    }

    /** Restores and forgets the recorded baseline. */
    public static void release(Mob mob) {
        if (!mob.getPersistentData().m_128441_(KEY)) return;
        mob.m_21557_(mob.getPersistentData().m_128471_(KEY));
        mob.getPersistentData().m_128473_(KEY);
    }
}
