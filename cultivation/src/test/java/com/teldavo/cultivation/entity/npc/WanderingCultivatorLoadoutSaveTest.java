/*
 * Exercises how the cultivator's cultivation loadout survives saves. One test removes the loadout
 * keys to force a migration, then reloads an unstripped tag. The other hand-writes loadout rows
 * whose stacks cannot all be seated on load and watches them move once the entity is added to the
 * level. Three helpers build an NPC at a fixed position, turn a stack into a slot-tagged row, and
 * total an item across a container.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * A cultivator's formal loadout is saved in NpcCultivationLoadout's rows: a save from before them migrates the
 * inventory's first four treasures, and rows that fit no slot wait in the save until the body joins its level.
 */
class WanderingCultivatorLoadoutSaveTest {
    @Test
    void aSaveWithoutLoadoutRowsMigratesTheFirstFourTreasuresOnceOnly() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity legacy = npc(host);
        WanderingCultivatorEntity migrated = npc(host);
        WanderingCultivatorEntity current = npc(host);
        // Five seals fill inventory slots 0 to 4, one more than the four treasure slots checked,
        // so one seal must stay in the inventory.
        for (int i = 0; i < 5; i++) legacy.m_35311_().m_6836_(i, new ItemStack(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get()));
        CompoundTag old = legacy.m_20240_(new CompoundTag());
        // Removing both the rows and their version key makes the tag look like a save from before
        // loadout rows existed.
        old.m_128473_("NpcCultivationLoadout");
        old.m_128473_("NpcCultivationLoadoutVersion");
        migrated.m_20258_(old);
        for (int i = 0; i < 4; i++) {
            assertTrue(migrated.getCultivationTreasureSlot(i).m_150930_(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get()), "treasure slot " + i);
        }
        assertEquals(1, count(migrated.m_35311_(), ModItems.MOUNTAIN_SUPPRESSING_SEAL.get()), "the fifth stays trade stock");
        // A current save keeps its (empty) loadout rows: its inventory is not migrated again.
        current.m_20258_(legacy.m_20240_(new CompoundTag()));
        // The legacy body's loadout is still empty and all five seals remain in its inventory, so
        // restoring a tag that keeps its rows must reproduce exactly that, with no migration.
        assertTrue(current.cultivationEquipmentSnapshot().isEmpty());
        assertEquals(5, count(current.m_35311_(), ModItems.MOUNTAIN_SUPPRESSING_SEAL.get()));
    }

    @Test
    void rowsThatFitNoSlotWaitInTheSaveAndAreStowedWhenTheBodyJoinsItsLevel() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity restored = npc(host);
        // The restored body is added to the level later, so the finally block removes it whether
        // or not an assertion fails.
        try {
            CompoundTag tag = npc(host).m_20240_(new CompoundTag());
            ListTag rows = new ListTag();
            // A stack of three seals is written for slot 0 and a pendant for slot 1. On load only
            // the treasure slot 0 seal is seated, as the next assertions show.
            rows.add(row(0, new ItemStack(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), 3)));
            rows.add(row(1, new ItemStack(ModItems.CLEAR_HEART_PENDANT.get())));
            tag.m_128365_("NpcCultivationLoadout", rows);
            restored.m_20258_(tag);
            assertTrue(restored.getCultivationTreasureSlot(0).m_150930_(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get()));
            assertTrue(restored.getCultivationTreasureSlot(1).m_41619_() && restored.getCultivationAccessorySlot(0).m_41619_(), "the rest waits");
            // While the body is outside a level, the re-saved tag still carries 3 recovery rows;
            // the 10 asks for a list of compound entries.
            assertEquals(3, restored.m_20240_(new CompoundTag()).m_128437_("NpcCultivationLoadoutRecovery", 10).size());

            // Adding the body to the level is the step that drains the recovery rows. The 2 seals
            // left over (3 written minus the one seated) go to the inventory, and the pendant goes
            // to accessory slot 0.
            assertTrue(host.level.m_7967_(restored));
            assertEquals(2, count(restored.m_35311_(), ModItems.MOUNTAIN_SUPPRESSING_SEAL.get()), "the extra seals become trade stock");
            assertTrue(restored.getCultivationAccessorySlot(0).m_150930_(ModItems.CLEAR_HEART_PENDANT.get()), "the pendant its own slot");
            assertTrue(restored.m_20240_(new CompoundTag()).m_128437_("NpcCultivationLoadoutRecovery", 10).isEmpty());
        } finally {
            restored.m_146870_();
        }
    }

    private static WanderingCultivatorEntity npc(Launcher host) {
        // Every NPC is created in host.level at one fixed spot; only the restored one in the
        // second test is ever added to the level.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(154_010.5, 70, 100.5);
        return npc;
    }

    private static CompoundTag row(int slot, ItemStack stack) {
        // The row starts from the stack's own saved form, then gains a byte Slot key naming its
        // slot.
        CompoundTag row = stack.m_41739_(new CompoundTag());
        row.m_128344_("Slot", (byte) slot);
        return row;
    }

    private static int count(SimpleContainer inventory, Item item) {
        // Sums stack sizes rather than stacks, across every slot, so a stack of 2 counts as 2.
        int count = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_150930_(item)) count += inventory.m_8020_(i).m_41613_();
        }
        return count;
    }
}
