/*
 * Checks what survives a save and load of CultivationData. A worn-set constitution bonus reaches
 * the client through the sync packet but is left out of the save. Hand-built equipment rows are
 * filtered on load by slot, item and count. A missing or unknown difficulty falls back to HARD
 * without a lock. A custom spell whose stored plan hash no longer matches its id is dropped, while
 * the ordinary spell in the same slot stays.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.network.SyncCultivationDataPacket;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** What the player's saved cultivation holds: raw allocations and legal equipment, never transient set bonuses. */
class CultivationDataSaveTest {
    /**
     * Builds one equipment row: the slot byte under Slot, with the stack's own fields written into
     * the same compound.
     */
    private static CompoundTag row(int slot, ItemStack stack) {
        CompoundTag row = new CompoundTag();
        row.m_128344_("Slot", (byte) slot);
        stack.m_41739_(row);
        return row;
    }

    @Test
    void theWornSetsZhenyuanReachesTheClientButNeverTheSave() {
        CultivationData data = new CultivationData();
        data.setAttrConstitution(11);
        data.setEquipmentZhenyuanBonus(5);
        // 11 allocated points plus 5 from the set give 16 effective.
        assertEquals(16, data.getEffectiveAttrConstitution());
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(data.serializeNBT());
        assertEquals(11, loaded.getAttrConstitution());
        assertEquals(0, loaded.getEquipmentZhenyuanBonus(), "the set bonus is worn, not saved");
        CultivationData client = new CultivationData();
        // The sync packet's data is what the client loads, so it must carry the bonus that the
        // save leaves out.
        client.deserializeNBT(new SyncCultivationDataPacket(data).getData());
        assertEquals(16, client.getEffectiveAttrConstitution(), "the client still shows it");
    }

    @Test
    void aLoadedSaveKeepsOnlyLegalEquipmentRows() {
        TestHost.get();
        CompoundTag save = new CultivationData().serializeNBT();
        ListTag rows = new ListTag();
        // A row with an item but no Slot key; a missing byte reads as 0, so slot 0 is where it
        // would land if it were not rejected.
        CompoundTag noSlot = new CompoundTag();
        new ItemStack(Items.f_42383_).m_41739_(noSlot);
        rows.add(noSlot);
        rows.add(row(3, new ItemStack(ModItems.SECT_TOKEN.get())));
        rows.add(row(4, new ItemStack(Items.f_42383_)));
        // A stack of 64 is offered to slot 5; the loaded slot holds a count of 1.
        rows.add(row(5, new ItemStack(ModItems.SECT_TOKEN.get(), 64)));
        // Two rows claim slot 1, and only the first is kept.
        rows.add(row(1, new ItemStack(Items.f_42383_)));
        rows.add(row(1, new ItemStack(Items.f_42388_)));
        save.m_128365_("equipmentSlots", rows);
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(save);
        assertTrue(loaded.getEquipmentSlot(0).m_41619_(), "a row without its slot goes nowhere");
        assertTrue(loaded.getEquipmentSlot(3).m_41619_() && loaded.getEquipmentSlot(4).m_41619_(), "wrong column");
        assertEquals(1, loaded.getEquipmentSlot(5).m_41613_(), "one item a slot");
        assertEquals(Items.f_42383_, loaded.getEquipmentSlot(1).m_41720_(), "the first row for a slot wins");
    }

    @Test
    void anOldOrDamagedSaveCultivatesOnHardWithoutALock() {
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(new CompoundTag());
        assertEquals(CultivationDifficulty.HARD, loaded.getCultivationDifficulty(), "a save from before the choice");
        // Writes unknown ids into an otherwise valid save, so only the two difficulty keys are
        // bad.
        CompoundTag bad = new CultivationData().serializeNBT();
        bad.m_128359_("CultivationDifficulty", "invalid");
        bad.m_128359_("ForcedCultivationDifficulty", "invalid");
        loaded.deserializeNBT(bad);
        assertEquals(CultivationDifficulty.HARD, loaded.getCultivationDifficulty());
        assertFalse(loaded.isCultivationDifficultyForced(), "an unknown forced id is no lock");
    }

    @Test
    void aCustomSpellWhoseSavedPlanWasTamperedWithIsDroppedAndTheOrdinarySlotStays() {
        TestHost.get();
        CultivationData data = new CultivationData();
        data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE);
        data.unlockAllRuneInsights();
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.REGENERATION));
        // The spell's id is the canonical hash of its compiled plan; loading checks the stored
        // plan against this id.
        CustomSpellDefinition renewal = new CustomSpellDefinition(
                TalismanCompiler.compile(plan).compiledPlan().orElseThrow().canonicalHash(), "Renewal", plan, UUID.randomUUID(), 1L);
        assertEquals(CultivationData.CustomSpellLearnResult.LEARNED, data.learnCustomSpell(renewal));
        data.learnSpell(Spell.QI_SHIELD);
        // Slot 3 holds a custom spell and an ordinary spell together; because of &&, the ordinary
        // equip runs only when the custom one succeeds.
        assertTrue(data.trySetEquippedCustomSpellAt(3, renewal.id()) && data.trySetEquippedSpellAt(3, Spell.QI_SHIELD.id()));
        CompoundTag save = data.serializeNBT();
        CultivationData intact = new CultivationData();
        // Loads from a separate tag, so the save itself can be tampered with next.
        intact.deserializeNBT(save.m_6426_());
        assertEquals(renewal.id(), intact.getEquippedCustomSpellAt(3));

        // Overwrites the stored plan hash of the first saved definition, so the plan no longer
        // matches the spell's id.
        save.m_128469_("customSpellBook").m_128437_("Definitions", 10).m_128728_(0)
                .m_128469_("Plan").m_128359_("PlanHash", "0".repeat(64));
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(save);
        assertEquals(0, loaded.getCustomSpellCount(), "a plan that no longer hashes to its id is not loaded");
        assertTrue(loaded.getEquippedCustomSpellAt(3).isEmpty());
        assertEquals(Spell.QI_SHIELD.id(), loaded.getEquippedSpellAt(3));
    }
}
