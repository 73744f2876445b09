/*
 * Tests a tier-0 storage disk whose contents live in its stack's tag. A handler built over the
 * stack inserts and extracts through VersionedStorage, and the static total, usedTypes and
 * fullness helpers read the same tag back. The first test fills the disk to its capacity across
 * two types and checks that a disk inside a disk is refused. It then rereads a copy to show that
 * the contents travel with the tag while the original stays separate. The second test writes the
 * tag by hand with an entry whose item id resolves to nothing and checks that its slot still takes
 * and saves new items.
 */
package com.teldavo.cultivation.technology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class StorageDiskItemTest {
    @Test
    void aDiskStoresItemsUpToItsCapacityAcrossTypesAndKeepsThemInItsTag() {
        TestHost.get();
        // Picks the first registered StorageDiskItem of tier 0; orElseThrow fails the test if none
        // is registered.
        ItemStack disk = new ItemStack(TechContent.ITEMS.stream().map(r -> r.get())
                .filter(i -> i instanceof StorageDiskItem d && d.tier == 0).findFirst().orElseThrow());
        StorageDiskItem item = (StorageDiskItem) disk.m_41720_();
        // A one-element array lets the lambda count change callbacks, since a lambda can only
        // capture effectively final locals.
        int[] changes = {0};
        VersionedStorage storage = (VersionedStorage) StorageDiskItem.handler(disk, () -> changes[0]++);
        assertTrue(storage.insertMatching(new ItemStack(Items.f_42410_, 64), false, false).m_41619_());
        // With 64 of one type already stored, offering capacity of a second type fits only
        // capacity minus 64. For a capacity of 1000, 936 are stored and 64 come back.
        ItemStack rest = storage.insertMatching(new ItemStack(Items.f_42416_, (int) item.capacity()), false, false);
        assertEquals(64, rest.m_41613_(), "the capacity counts every item on the disk");
        assertEquals(item.capacity(), StorageDiskItem.total(disk));
        assertEquals(2, StorageDiskItem.usedTypes(disk));
        // A disk holding exactly its capacity reports 100.
        assertEquals(100, StorageDiskItem.fullness(disk));
        ItemStack other = new ItemStack(item);
        // The offered one-item disk stack comes back with its count unchanged.
        assertEquals(1, storage.insertMatching(new ItemStack(item), false, false).m_41613_(), "no disk inside a disk");
        assertFalse(storage.isItemValid(0, other));

        // The copy carries its own tag, so the handler below works on contents independent of the
        // first disk.
        ItemStack copy = disk.m_41777_();
        VersionedStorage reread = (VersionedStorage) StorageDiskItem.handler(copy, () -> {});
        assertEquals(64, reread.extractMatching(new ItemStack(Items.f_42410_), 100, false).m_41613_());
        assertEquals(1, StorageDiskItem.usedTypes(copy), "a drained type leaves the disk");
        assertEquals(2, StorageDiskItem.usedTypes(disk), "the first disk is untouched");
        // Two insertions stored items through the first handler, so the counter saw at least two
        // callbacks; the copy's handler reports to a no-op.
        assertTrue(changes[0] >= 2);
        // getShareTag is what clients receive: its TechDisk compound must lack the Entries list
        // that the server-side tag holds.
        assertFalse(item.getShareTag(disk).m_128469_("TechDisk").m_128441_("Entries"), "clients see only the totals");
    }

    @Test
    void aSlotWhoseSavedItemNoLongerLoadsKeepsWhatIsPutThereLater() {
        TestHost.get();
        ItemStack disk = new ItemStack(TechContent.ITEMS.stream().map(r -> r.get())
                .filter(i -> i instanceof StorageDiskItem d && d.tier == 0).findFirst().orElseThrow());
        // Builds the TechDisk/Entries layout by hand: each entry has a Slot index, an Amount and a
        // nested Stack compound.
        ListTag entries = new ListTag();
        CompoundTag gone = new CompoundTag(); gone.m_128359_("id", "teldavo_cultivation:no_such_item"); gone.m_128344_("Count", (byte) 1);
        // Slot 0 holds a real item saved normally, and slot 1 holds an id that names no registered
        // item.
        for (CompoundTag stack : new CompoundTag[] {new ItemStack(Items.f_42416_).m_41739_(new CompoundTag()), gone}) {
            CompoundTag entry = new CompoundTag(); entry.m_128405_("Slot", entries.size());
            entry.m_128405_("Amount", 5); entry.m_128365_("Stack", stack); entries.add(entry);
        }
        CompoundTag techDisk = new CompoundTag(); techDisk.m_128365_("Entries", entries);
        disk.m_41784_().m_128365_("TechDisk", techDisk);
        VersionedStorage storage = (VersionedStorage) StorageDiskItem.handler(disk, () -> {});
        // The loadable entry yields its saved Amount of 5, not the nested stack's own count of 1.
        assertEquals(5, storage.extractItem(0, 5, false).m_41613_());
        // The slot whose item failed to load must take the whole inserted stack rather than stay
        // blocked by the lost entry.
        assertTrue(storage.insertItem(1, new ItemStack(Items.f_42410_, 3), false).m_41619_());
        // Rereading a copy shows that the items put into slot 1 were written back into the tag.
        VersionedStorage reread = (VersionedStorage) StorageDiskItem.handler(disk.m_41777_(), () -> {});
        assertEquals(3, reread.extractMatching(new ItemStack(Items.f_42410_), 10, false).m_41613_());
    }
}
