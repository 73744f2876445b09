/*
 * Covers Spirit Unlock from three sides. A locked player casts it through the cast packet, first
 * with one qi short of the cost, which leaves lock and qi untouched. With the cost plus 5 it
 * releases the lock, leaves 5 qi and grants a ward that refuses a new lock. A direct execution
 * with no lock present must still be admitted, spend the full cost and grant a full ward. A
 * wandering cultivator NPC rescues itself only once it knows the spell, and a player who has cast
 * Dharma Body Manifestation cannot be locked.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Spirit Unlock frees its caster of what binds it, pays once, and leaves the caster warded against a new lock; a manifested Dharma Body cannot be locked either. */
class SpiritUnlockCastTest {
    @Test
    void aLockedPlayerUnlocksItselfForOneCostAndAnEmptyCastStillBuysTheWard() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // The snapshot is taken before any change, so deserializing it in finally undoes the
        // spells, slot, realm and qi set below.
        CompoundTag saved = data.serializeNBT();
        try {
            data.learnSpell(Spell.SPIRIT_UNLOCK);
            data.setSpellEnabled(Spell.SPIRIT_UNLOCK, true);
            data.setEquippedSpellAt(0, Spell.SPIRIT_UNLOCK.id());
            data.setSelectedSpellSlot(0);
            // The cost goes through the spell qi cost multiplier for this player, and every qi
            // amount below is built from it, so the checks line up with what a cast charges.
            long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(host.player, Spell.SPIRIT_UNLOCK, Spell.SPIRIT_UNLOCK.qiCost());
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            // Cost minus 1 is the largest amount that must still be refused.
            data.setCurrentQi(cost - 1L);
            assertTrue(SpiritLockHandler.lockEntity(host.player));
            // The packet names no spell; slot 0, selected above, holds Spirit Unlock. The
            // assertions right after it show the cast is handled before the send returns.
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertTrue(SpiritLockHandler.isEntityLocked(host.player), "short of the cost the lock holds");
            // Qi is unchanged, so a refused cast charges nothing.
            assertEquals(cost - 1L, data.getCurrentQi());

            // Cost plus 5 leaves exactly 5 after one charge, so a double charge or a missed charge
            // shows up in the qi check.
            data.setCurrentQi(cost + 5L);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertFalse(SpiritLockHandler.isEntityLocked(host.player));
            assertEquals(5L, data.getCurrentQi(), "the release costs one Spirit Unlock");
            assertTrue(SpiritUnbindingHandler.isWarded(host.player));
            assertFalse(SpiritLockHandler.lockEntity(host.player), "a warded body cannot be locked");

            // The ward is cleared and qi set to exactly the cost, so the next cast must leave 0
            // and start a fresh ward.
            SpiritUnbindingHandler.clearWard(host.player);
            data.setCurrentQi(cost);
            // Called directly with the spell instead of through the packet; with no lock to break,
            // the cast is still accepted and still paid for.
            assertTrue(CastSpellPacket.tryExecuteActiveSpell(host.player, Spell.SPIRIT_UNLOCK), "an empty cast is admitted");
            assertEquals(0L, data.getCurrentQi());
            // The full WARD_TICKS remaining shows the ward was granted by this call, with no tick
            // elapsed since.
            assertEquals(SpiritUnbindingHandler.WARD_TICKS, SpiritUnbindingHandler.wardRemainingTicks(host.player));
        } finally {
            // Lock and ward are reset through their handlers alongside the NBT restore.
            SpiritLockHandler.clearEntityLock(host.player);
            SpiritUnbindingHandler.clearWard(host.player);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aLockedNpcThatKnowsTheUnlockRescuesItself() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            npc.m_7678_(92_300.5, 70, 80.5, 0.0F, 0.0F);
            // The NPC gets a realm and 500 of 5000 combat qi, the 500 against which the final qi
            // check measures one charge.
            npc.setRealmForGameTest(Realm.QI_REFINING);
            npc.setCombatQiForGameTest(500L, 5_000L);
            npc.m_21557_(true);
            host.level.m_7967_(npc);
            assertTrue(SpiritLockHandler.lockEntity(npc));
            // Before the spell is learned, self rescue returns false and the lock stays.
            assertFalse(NpcSpellCaster.trySelfRescue(npc), "without the spell it stays locked");
            npc.forceLearnSpellForGameTest(Spell.SPIRIT_UNLOCK);
            assertTrue(NpcSpellCaster.trySelfRescue(npc));
            assertFalse(SpiritLockHandler.isEntityLocked(npc));
            assertTrue(SpiritUnbindingHandler.isWarded(npc));
            // Exactly one charge at the NPC's spell cost is taken from the 500.
            assertEquals(500L - NpcSpellCaster.spellCost(npc, Spell.SPIRIT_UNLOCK), npc.getCurrentQi());
        } finally {
            SpiritLockHandler.clearEntityLock(npc);
            SpiritUnbindingHandler.clearWard(npc);
            npc.m_146870_();
        }
    }

    @Test
    void aManifestedDharmaBodyCannotBeSpiritLocked() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            // No learnSpell call is made; the test relies on ensureSpellsForRealm at Body
            // Integration to supply the spell equipped next.
            data.setRealm(Realm.BODY_INTEGRATION);
            data.ensureSpellsForRealm();
            data.setEquippedSpellAt(0, Spell.DHARMA_BODY_MANIFESTATION.id());
            data.setSelectedSpellSlot(0);
            // Full qi, so the cost cannot be what decides the cast.
            data.setCurrentQi(data.getMaxQi());
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertTrue(DharmaBodyManifestationHandler.hasActiveState(host.player));
            assertFalse(SpiritLockHandler.lockEntity(host.player));
            assertFalse(SpiritLockHandler.isEntityLocked(host.player));
        } finally {
            DharmaBodyManifestationHandler.clearForGameTest(host.player);
            PersonalSpiritShieldHandler.clearShieldForTest(host.player);
            SpiritLockHandler.clearEntityLock(host.player);
            data.deserializeNBT(saved);
        }
    }
}
