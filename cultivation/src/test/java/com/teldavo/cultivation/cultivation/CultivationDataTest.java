/*
 * Unit checks on CultivationData. They cover the defaults of a new record and confirm that a save
 * and load round trip keeps every value under the keys other code reads. They also check that
 * copyFrom shares no collections or stacks. Further rules cover qi spending, technique slots,
 * soul-state flight spells, refused spells, layer-driven spell grants and a demon's foundation
 * breakthrough. sample builds one record with varied values that several tests reuse.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class CultivationDataTest {
    /**
     * Fills in values of several kinds: a learned but disabled spell, an equipped technique,
     * Integer.MAX_VALUE for qi sea and a negative morality, so the round trip covers edge values
     * as well as defaults.
     */
    private static CultivationData sample() {
        CultivationData data = new CultivationData();
        data.setRealm(Realm.GOLDEN_CORE);
        data.setSubStage(SubStage.LATE);
        data.setCurrentQi(123L);
        data.setCultivationProgress(45L);
        data.learnSpell(Spell.QI_SHIELD);
        data.setSpellEnabled(Spell.QI_SHIELD, false);
        data.learnTechnique(Technique.BASIC_BODY.id());
        data.equipTechnique(Technique.BASIC_BODY.id());
        data.setAttrQiSea(Integer.MAX_VALUE);
        data.setSoulState(true);
        data.setMorality(-12);
        return data;
    }

    @Test
    void newDataStartsMortalWithNothingLearned() {
        CultivationData data = new CultivationData();
        assertEquals(Realm.MORTAL, data.getRealm());
        assertEquals(0L, data.getCurrentQi());
        assertTrue(data.getLearnedSpells().isEmpty());
        // The selected spell slot starts at -1, not at slot 0.
        assertEquals(-1, data.getSelectedSpellSlot());
        assertFalse(data.isCharging());
    }

    @Test
    void saveAndLoadRoundTripKeepsEveryValue() {
        CultivationData source = sample();
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(source.serializeNBT());
        assertEquals(Realm.GOLDEN_CORE, loaded.getRealm());
        assertEquals(SubStage.LATE, loaded.getSubStage());
        assertEquals(123L, loaded.getCurrentQi());
        assertEquals(45L, loaded.getCultivationProgress());
        assertTrue(loaded.hasSpell(Spell.QI_SHIELD));
        assertFalse(loaded.isSpellEnabled(Spell.QI_SHIELD));
        assertTrue(loaded.isTechniqueEquipped(Technique.BASIC_BODY.id()));
        assertEquals(Integer.MAX_VALUE, loaded.getAttrQiSea());
        assertTrue(loaded.isSoulState());
        assertEquals(-12, loaded.getMorality());
        // Comparing the whole tag catches any field that the single assertions above miss.
        assertEquals(source.serializeNBT(), loaded.serializeNBT());
    }

    @Test
    void savedTagUsesTheKeysOtherCodeReads() {
        CompoundTag tag = sample().serializeNBT();
        assertEquals(Realm.GOLDEN_CORE.id(), tag.m_128461_("realm"));
        assertEquals(123L, tag.m_128454_("currentQi"));
        assertEquals(45L, tag.m_128454_("cultivationProgress"));
        assertTrue(tag.m_128471_("soulState"));
        // Only the presence of ProgressionV2 is checked, not its contents.
        assertTrue(tag.m_128441_("ProgressionV2"));
        java.util.List<String> spells = new java.util.ArrayList<>();
        for (int i = 0; i < tag.m_128437_("spells", 8).size(); i++) {
            spells.add(tag.m_128437_("spells", 8).m_128778_(i));
        }
        assertTrue(spells.contains(Spell.QI_SHIELD.id()));
    }

    @Test
    void copyFromIsADeepCopy() {
        CultivationData source = sample();
        CultivationData copy = new CultivationData();
        copy.copyFrom(source);
        assertEquals(source.serializeNBT(), copy.serializeNBT());
        // The lists must be separate instances: clearing the copy's spells below must leave
        // QI_SHIELD in the source.
        assertNotSame(source.getLearnedSpells(), copy.getLearnedSpells());
        copy.getLearnedSpells().clear();
        assertTrue(source.hasSpell(Spell.QI_SHIELD));
    }

    @Test
    void copyFromGivesEveryEquipmentSlotItsOwnStack() {
        TestHost.get();
        CultivationData source = new CultivationData();
        CultivationData copy = new CultivationData();
        copy.copyFrom(source);
        // Each slot must be its own stack instance, so changing one record's equipment never
        // changes the other's.
        for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
            assertNotSame(source.getEquipmentSlot(slot), copy.getEquipmentSlot(slot), "slot " + slot);
        }
    }

    @Test
    void pillGrantedPointsAreNotCountedAsFreelyEarned() {
        CultivationData data = new CultivationData();
        // 20 points granted by pill leave the freely earned estimate at 0.
        data.grantPermanentFreeAttributes(20);
        assertEquals(0, data.getFreelyEarnedZhenyuanApprox());
    }

    @Test
    void reachingARealmGrantsItsSpells() {
        CultivationData data = new CultivationData();
        data.setRealm(Realm.NASCENT_SOUL);
        for (Spell spell : data.automaticSpellsForCurrentRealm()) {
            assertTrue(data.hasSpell(spell));
        }
    }

    @Test
    void qiIsSpentOnlyWhenThePoolHoldsTheCost() {
        CultivationData data = sample();
        // 124 is more than the 123 held, so the call returns false and spends nothing; spending 23
        // then leaves 100.
        assertFalse(data.consumeQi(124L));
        assertEquals(123L, data.getCurrentQi());
        assertTrue(data.consumeQi(23L));
        assertEquals(100L, data.getCurrentQi());
    }
    @Test
    void techniqueSlotsGrowByOnePerMajorRealmUpToNine() {
        CultivationData data = new CultivationData();
        // A mortal has one technique slot, so the second equip reports CAPACITY_FULL; Qi Refining
        // gives 2 slots and True Immortal 9.
        assertEquals(1, data.humanTechniqueCapacity());
        assertEquals(CultivationData.TechniqueEquipResult.EQUIPPED, data.equipTechnique(Technique.BASIC_MIND.id()));
        assertEquals(CultivationData.TechniqueEquipResult.CAPACITY_FULL, data.equipTechnique(Technique.BASIC_BODY.id()));
        data.setRealm(Realm.QI_REFINING);
        assertEquals(2, data.humanTechniqueCapacity());
        assertEquals(CultivationData.TechniqueEquipResult.EQUIPPED, data.equipTechnique(Technique.BASIC_BODY.id()));
        data.setRealm(Realm.TRUE_IMMORTAL);
        assertEquals(9, data.humanTechniqueCapacity());
    }
    @Test
    void aLockedTechniqueSlotIsNoSwapSource() {
        CultivationData data = new CultivationData();
        data.setRealm(Realm.QI_REFINING);
        data.learnTechnique(Technique.BASIC_MIND.id());
        data.equipTechnique(Technique.BASIC_MIND.id());
        CompoundTag tag = data.serializeNBT();
        // The lock count is written into the saved tag and reloaded, which is how this test puts
        // slot 0 under a lock.
        tag.m_128405_("lockedTechniqueCount", 1);
        data.deserializeNBT(tag);
        // Moving from locked slot 0 to slot 1 is refused with SLOT_LOCKED.
        assertEquals(CultivationData.TechniqueSlotActionResult.SLOT_LOCKED, data.applyTechniqueSlotAction(
                CultivationData.TechniqueSlotAction.MOVE_OR_SWAP, 0, 1, Technique.BASIC_MIND.id()));
        assertEquals(Technique.BASIC_MIND.id(), data.getEquippedTechniqueSlots().get(0), "the locked art stays in its slot");
    }
    @Test
    void soulStateSwapsQiFlightForGhostFlightAndBack() {
        CultivationData data = new CultivationData();
        data.learnSpell(Spell.QI_FLIGHT);
        // Entering soul state disables Qi Flight and grants and enables Ghost Flight; leaving it
        // after a reload removes Ghost Flight and turns Qi Flight back on.
        data.setSoulState(true);
        assertFalse(data.isSpellEnabled(Spell.QI_FLIGHT));
        assertTrue(data.hasSpell(Spell.GHOST_FLIGHT) && data.isSpellEnabled(Spell.GHOST_FLIGHT));
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(data.serializeNBT());
        loaded.setSoulState(false);
        assertFalse(loaded.hasSpell(Spell.GHOST_FLIGHT));
        assertTrue(loaded.hasSpell(Spell.QI_FLIGHT) && loaded.isSpellEnabled(Spell.QI_FLIGHT));
    }
    @Test
    void mengPosPrivateArtsAreNeverLearned() {
        CultivationData data = new CultivationData();
        // learnSpellReporting returns whether the spell was learned; POWER_LAW is refused and
        // SHRINK_EARTH is accepted.
        assertFalse(data.learnSpellReporting(Spell.POWER_LAW));
        assertFalse(data.hasSpell(Spell.POWER_LAW));
        assertTrue(data.learnSpellReporting(Spell.SHRINK_EARTH), "the movement art she teaches is learned");
    }
    @Test
    void eternalQiRefiningLearnsItsGradesSpellsAsTheLayerGrows() {
        CultivationData data = new CultivationData();
        data.setRealm(Realm.QI_REFINING);
        data.learnTechnique(Technique.ETERNAL_QI_REFINING.id());
        // Layer 13 is one short; setting layer 14 grants Sword Flight without a separate learn
        // call.
        data.setQiLayer(13);
        assertFalse(data.hasSpell(Spell.SWORD_FLIGHT));
        data.setQiLayer(14);
        assertTrue(data.hasSpell(Spell.SWORD_FLIGHT), "the fourteenth layer's grade teaches Sword Flight");
    }
    @Test
    void aDemonsFoundationSpendsItsBeastRoutesBankedCredit() {
        CultivationData data = new CultivationData();
        data.setRace(com.teldavo.cultivation.cultivation.race.Race.DEMON);
        data.setRealm(Realm.QI_REFINING);
        data.setQiLayer(13);
        // Banks exactly the credit counts that the Heaven route costs, then sets Heaven as the
        // pending dao before advancing.
        for (BeastDaoRules.Cost cost : BeastDaoRules.costs(FoundationDao.HEAVEN.ordinal(), false)) {
            data.progression().addCredit(cost.id(), cost.count());
        }
        data.setPendingFoundationDao(FoundationDao.HEAVEN);
        data.advanceOnSuccess();
        assertEquals(FoundationDao.HEAVEN, data.getFoundationDao());
        // A zero balance after the advance shows the banked credit was spent rather than kept.
        assertEquals(0L, data.progression().credit("human_blood_essence"));
    }
}
