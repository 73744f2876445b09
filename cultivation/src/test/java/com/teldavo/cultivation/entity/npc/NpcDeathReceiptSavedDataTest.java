/*
 * Checks NpcDeathReceiptSavedData, the server-wide store of receipts for NPC corpses. A receipt
 * prepared for a corpse starts PREPARED, records its owner and an ordered loot snapshot, and can
 * be found by owner and corpse id. A single row must survive a save and reload with its id,
 * position and remaining loot, and the store's save image must list it under Receipts. markApplied
 * then moves it to APPLIED. The receipt is removed in the finally block, and find must return null
 * afterwards.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class NpcDeathReceiptSavedDataTest {
    @Test
    void aCorpseReceiptKeepsItsLootThroughSavingAndFollowsItsStates() {
        Launcher host = TestHost.get();
        NpcDeathReceiptSavedData receipts = NpcDeathReceiptSavedData.get(host.server);
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        // The receipt records this position, and the reloaded row's x must match the receipt's.
        npc.m_6034_(12120.5D, 70.0D, 130.5D);
        // A random corpse id keeps this receipt apart from any other in the shared store.
        UUID corpse = UUID.randomUUID();
        List<ItemStack> loot = List.of(new ItemStack(ModItems.DEMON_BONE.get(), 3));
        NpcDeathReceiptSavedData.Receipt receipt = receipts.prepareCorpse(host.server, npc, corpse,
                "minecraft:overworld", List.of(), loot);
        try {
            assertSame(NpcDeathReceiptSavedData.State.PREPARED, receipt.state());
            assertEquals(npc.m_20148_(), receipt.ownerUuid());
            // The snapshot must match the loot in order, not merely hold the same stacks.
            assertTrue(NpcDeathReceiptSavedData.sameOrderedStacks(loot, receipt.lootSnapshot()));
            assertEquals(receipt.receiptId(), receipts.findCorpseReceipt(npc.m_20148_(), corpse).receiptId());

            // One row is saved and loaded through the test hooks, separately from the store's full
            // save checked below.
            CompoundTag row = NpcDeathReceiptSavedData.saveReceiptRowForGameTest(receipts.find(receipt.receiptId()));
            NpcDeathReceiptSavedData.Receipt loaded = NpcDeathReceiptSavedData.loadReceiptRowForGameTest(row);
            assertEquals(receipt.receiptId(), loaded.receiptId());
            assertEquals(receipt.x(), loaded.x());
            assertTrue(NpcDeathReceiptSavedData.sameOrderedStacks(loot, loaded.remainingLoot()));
            // Tag type 10 is the NBT compound type, so each element read is one receipt row.
            net.minecraft.nbt.ListTag rows = receipts.m_7176_(new CompoundTag()).m_128437_("Receipts", 10);
            boolean saved = false;
            for (int i = 0; i < rows.size(); i++) {
                // The flag is OR-ed over every row, so the check passes if any row carries this
                // receipt id.
                saved |= receipt.receiptId().equals(rows.m_128728_(i).m_128342_("ReceiptId"));
            }
            assertTrue(saved, "the save image holds the receipt");

            receipts.markApplied(host.server, receipt.receiptId());
            assertSame(NpcDeathReceiptSavedData.State.APPLIED, receipts.find(receipt.receiptId()).state());
        } finally {
            // Removal runs even on failure, because the store belongs to the whole server and
            // outlives this test.
            receipts.removeForGameTest(receipt.receiptId());
        }
        assertNull(receipts.find(receipt.receiptId()));
    }
}
