/*
 * Checks NpcSpellCaster's Spirit Lock against two zombies. The one without a ward must be locked
 * and the cast paid for; the one given a ward through SpiritUnbindingHandler.grantWard must refuse
 * the lock and leave qi untouched. Both targets stand four blocks from the caster along x, three
 * blocks apart in z. The finally clears the ward and the lock before removing all three entities
 * and advancing the host one tick.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** An NPC's Spirit Lock locks its target as the maid's does; a warded body refuses it and the cast costs nothing. */
class NpcSpiritLockCastTest {
    @Test
    void theLockHoldsAnUnwardedTargetAndAWardedOneRefusesItUnpaid() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_7678_(156_400.5, 70, 40.5, 0.0F, 0.0F);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        npc.m_21557_(true);
        npc.forceLearnSpellForGameTest(Spell.SPIRIT_LOCK);
        Zombie open = EntityType.f_20501_.m_20615_(host.level);
        open.m_7678_(156_404.5, 70, 40.5, 0.0F, 0.0F);
        Zombie warded = EntityType.f_20501_.m_20615_(host.level);
        warded.m_7678_(156_404.5, 70, 43.5, 0.0F, 0.0F);
        host.level.m_7967_(npc);
        host.level.m_7967_(open);
        host.level.m_7967_(warded);
        try {
            assertTrue(NpcSpellCaster.castWithOutcome(npc, Spell.SPIRIT_LOCK, open).success());
            assertTrue(SpiritLockHandler.isEntityLocked(open), "the target is locked");
            // Only "below 5 000" is asserted, so this test does not fix the exact cost.
            assertTrue(npc.getCurrentQi() < 5_000L, "the cast is paid");

            // Qi is refilled to 5 000 so the refused cast can be checked for an exact zero charge.
            npc.setCombatQiForGameTest(5_000L, 5_000L);
            SpiritUnbindingHandler.grantWard(warded);
            assertFalse(NpcSpellCaster.castWithOutcome(npc, Spell.SPIRIT_LOCK, warded).success());
            assertFalse(SpiritLockHandler.isEntityLocked(warded));
            assertEquals(5_000L, npc.getCurrentQi(), "a refused lock costs nothing");
        } finally {
            // Ward and lock are cleared through their handlers first; then the three entities are
            // removed and the host advances one tick.
            SpiritUnbindingHandler.clearWard(warded);
            SpiritLockHandler.clearEntityLockEverywhere(open);
            npc.m_146870_();
            open.m_146870_();
            warded.m_146870_();
            host.tick(1);
        }
    }
}
