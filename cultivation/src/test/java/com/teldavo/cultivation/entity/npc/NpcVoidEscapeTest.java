/*
 * Checks when a cultivator may start its Void Escape channel. escaper builds three cultivators
 * that know the spell and hold 5 000 qi: one Mortal, one Void Refining given MERIDIAN_FROZEN for
 * 200 ticks, and one free Void Refining. The first two must refuse beginNpcCombatChannel against a
 * zombie threat. The free one must still be channeling with stability 0 after 99 ticks, then after
 * one more tick stop channeling, hold stability 10 and report m_20145_ true.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A cultivator's Void Escape: below its realm or with frozen meridians it cannot begin; a qualified one charges and slips into the void. */
class NpcVoidEscapeTest {
    @Test
    void onlyAQualifiedFreeCultivatorChargesItsVoidEscapeIntoThePhase() {
        Launcher host = TestHost.get();
        Zombie threat = EntityType.f_20501_.m_20615_(host.level);
        WanderingCultivatorEntity mortal = escaper(host, Realm.MORTAL, 112_400.5);
        WanderingCultivatorEntity frozen = escaper(host, Realm.VOID_REFINING, 112_403.5);
        WanderingCultivatorEntity free = escaper(host, Realm.VOID_REFINING, 112_406.5);
        try {
            // The threat stands at z 410.5, ten blocks from the z 400.5 row where escaper places
            // the cultivators, level in x with the frozen one at 112 403.5.
            threat.m_6034_(112_403.5, 64, 410.5);
            threat.m_21557_(true);
            host.level.m_7967_(threat);
            frozen.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));
            assertFalse(mortal.beginNpcCombatChannel(Spell.VOID_ESCAPE, threat), "below its realm it cannot");
            assertFalse(frozen.beginNpcCombatChannel(Spell.VOID_ESCAPE, threat), "frozen meridians hold it");

            assertTrue(free.beginNpcCombatChannel(Spell.VOID_ESCAPE, threat));
            // Splitting the ticks into 99 and 1 pins the charge to exactly 100 ticks: still
            // charging at 99, done at 100.
            host.tick(99);
            assertTrue(free.isNpcCombatChanneling() && free.getNpcVoidEscapeStability() == 0, "it charges on the spot");
            host.tick(1);
            assertFalse(free.isNpcCombatChanneling(), "the charge is complete");
            assertEquals(10, free.getNpcVoidEscapeStability(), "and it is in the void phase");
            assertTrue(free.m_20145_(), "unseen");
        } finally {
            List.of(mortal, frozen, free).forEach(WanderingCultivatorEntity::m_146870_);
            threat.m_146870_();
        }
    }

    /**
     * Sets the realm before force-learning Void Escape, gives 5 000 of 5 000 qi and
     * m_21557_(true), and adds the entity at (x, 64, 400.5); the three callers use x values 3
     * blocks apart.
     */
    private static WanderingCultivatorEntity escaper(Launcher host, Realm realm, double x) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.setRealmForGameTest(realm);
        npc.forceLearnSpellForGameTest(Spell.VOID_ESCAPE);
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        npc.m_21557_(true);
        npc.m_6034_(x, 64, 400.5);
        host.level.m_7967_(npc);
        return npc;
    }
}
