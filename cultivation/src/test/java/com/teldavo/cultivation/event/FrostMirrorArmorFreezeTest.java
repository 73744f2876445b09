/*
 * Casts Frost Mirror Armor through the network packet and then hurts the wearer with the level's
 * freeze damage source. The hit must be refused, health left unchanged and the freeze counter
 * reset to zero. The absorption pool must still hold its full ABSORPTION_POOL. Identity is set and
 * the personal spirit shield is off, so nothing but the armour can stop the hit. Effect, freeze
 * counter, position, health and cultivation data are restored in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Freezing (the game's freeze damage) against a worn Frost Mirror Armor: cancelled outright, the pool untouched. */
class FrostMirrorArmorFreezeTest {
    @Test
    void theArmourCancelsFreezeDamageAndThawsTheWearerWithoutDrawingOnItsPool() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float health = host.player.m_21223_();
        try {
            // Moves the player only, leaving the look unchanged.
            host.player.m_6034_(158_200.5D, 90.0D, 30.5D);
            // A chosen identity and no personal spirit shield leave the armour as the only thing
            // between the hit and the player.
            data.setIdentityId(Identity.LONE_CULTIVATOR.id());
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, false);
            data.learnSpell(Spell.FROST_MIRROR_ARMOR);
            data.setSpellEnabled(Spell.FROST_MIRROR_ARMOR, true);
            data.setEquippedSpellAt(0, Spell.FROST_MIRROR_ARMOR.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(100L);
            // One tick runs after the data changes and before the cast.
            host.tick(1);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertTrue(FrostMirrorArmorHandler.isActive(host.player));
            float before = host.player.m_21223_();
            // The freeze counter is set to 120 so there is a frozen state for the armour to clear.
            host.player.m_146917_(120);
            // hurt returning false shows the hit was refused, not merely soaked.
            assertFalse(host.player.m_6469_(host.level.m_269111_().m_269109_(), 6.0F), "freezing does not land");
            assertEquals(before, host.player.m_21223_(), 1.0E-4F);
            assertEquals(0, host.player.m_146888_(), "the wearer thaws");
            // The pool is still full, so the freeze hit was stopped before any absorption was
            // drawn.
            assertEquals(FrostMirrorArmorHandler.ABSORPTION_POOL, FrostMirrorArmorHandler.remainingAbsorption(host.player), 1.0E-3F);
        } finally {
            FrostMirrorArmorHandler.finish(FrostMirrorArmorHandler.activeEffect(host.player), FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP, null);
            // The freeze counter is reset in case an assertion failed before the armour cleared
            // it.
            host.player.m_146917_(0);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }
}
