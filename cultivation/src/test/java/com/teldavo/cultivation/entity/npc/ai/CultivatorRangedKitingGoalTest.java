package com.teldavo.cultivation.entity.npc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/**
 * A caster that can pay for its Fireball keeps its distance; while the survival reserve keeps it
 * from casting, the kite idles, and after forty ticks it gives the fight to melee until it casts again.
 */
class CultivatorRangedKitingGoalTest {
    @Test
    void aFundedCasterHoldsItsRangeThenAfterFortyIdleTicksClosesToMelee() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.setRealmForGameTest(Realm.GOLDEN_CORE);
            npc.forceLearnSpellForGameTest(Spell.FIREBALL);
            long cost = NpcSpellCaster.spellCostForCast(npc, Spell.FIREBALL);
            // Enough for one Fireball, not for one that leaves the reserve (a twelfth of max qi).
            npc.setCombatQiForGameTest(cost * 2, cost * 20);
            // The ground the kite backs over is loaded, as around a fight a player watches.
            TestHost.keepLoaded(host.level, new net.minecraft.core.BlockPos(43_990, 64, 10), new net.minecraft.core.BlockPos(44_006, 64, 10));
            npc.m_6034_(44_000.5, 64, 10.5);
            foe.m_6034_(44_005.5, 64, 10.5); // inside the preferred casting distance
            foe.m_21557_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(foe);
            npc.m_6710_(foe);
            host.tick(30);
            assertTrue(npc.m_20185_() < 44_000, "the kite backs away from its foe: " + npc.m_20182_());
            host.tick(15);
            assertEquals(foe.m_20183_(), npc.m_21573_().m_26567_(), "idle for forty ticks, it closes in");
            assertEquals(cost * 2, npc.getCurrentQi(), "no cast was paid for");
        } finally {
            npc.m_146870_();
            foe.m_146870_();
        }
    }
}
