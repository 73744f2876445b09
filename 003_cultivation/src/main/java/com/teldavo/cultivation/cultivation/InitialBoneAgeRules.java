/*
 * Computes an entity's starting bone age in ticks. lifespanFor derives a lifespan from realm, race
 * and, for wandering cultivators, dao bonuses, and rollYears turns it into an age. The roll is
 * seeded from the entity's UUID, so one UUID always rolls the same years, and each year is worth
 * 24,000 ticks.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

/** Calculations for the initial bone age of entities. */
public final class InitialBoneAgeRules {
    private InitialBoneAgeRules() {}

    /**
     * Ages stay within 30% of the lifespan: children roll from 1 up to a limit of 5, and adults
     * roll from a floor of at least 18 or 15% of the lifespan. For a lifespan of 100, the cap is
     * 30 and the floor 18; for 40, the floor and cap are both 12, so the age is always 12.
     */
    public static int rollYears(int maxLifespan, boolean child, RandomSource random) {
        int cap=Math.max(0,(int)((long)Math.max(1,maxLifespan)*30L/100L));
        // A lifespan under 4 gives a cap of 0, which would leave no range to roll, so the age is
        // 0.
        if(cap==0) return 0;
        if(child) return 1+random.m_188503_(Math.min(5,cap));
        int floor=Math.min(cap,Math.max(18,(int)((long)maxLifespan*15L/100L)));
        return floor+random.m_188503_(cap-floor+1);
    }

    public static int lifespanFor(LivingEntity entity) {
        Realm realm=entity instanceof WanderingCultivatorEntity npc?npc.getRealm():entity instanceof BeastCombatant beast?beast.getRealm():Realm.MORTAL;
        Race race=entity instanceof WanderingCultivatorEntity npc?npc.race():entity instanceof BeastCombatant?Race.DEMON:Race.HUMAN;
        // Mortals use the low end of the lone-cultivator lifespan range instead of a realm base.
        int base=realm==Realm.MORTAL?Identity.LONE_CULTIVATOR.lifespanRange()[0]:realm.baseLifespan();
        long lifespan=(long)Math.max(1,base)*RaceBonusHelper.lifespanMultiplier(race);
        if(entity instanceof WanderingCultivatorEntity npc) {
            if(realm.majorRank()>=Realm.FOUNDATION_BUILDING.majorRank()) lifespan+=npc.getFoundationDao().lifespanBonus();
            if(realm.majorRank()>=Realm.GOLDEN_CORE.majorRank()) lifespan+=npc.getGoldenCoreDao().lifespanBonus();
        }
        // Long arithmetic lets the dao bonuses add up without overflow before the result is
        // clamped to between 1 and Integer.MAX_VALUE.
        return (int)Math.max(1L,Math.min(Integer.MAX_VALUE,lifespan));
    }

    public static long initialTicks(LivingEntity entity) {
        UUID id=entity.m_20148_();
        RandomSource rng=RandomSource.m_216335_(id.getMostSignificantBits()^id.getLeastSignificantBits());
        return rollYears(lifespanFor(entity),entity.m_6162_(),rng)*24_000L;
    }
}
