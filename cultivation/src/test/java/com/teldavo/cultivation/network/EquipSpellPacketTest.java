/*
 * Drives the spell wheel's equip, select and insert requests in two ways. Some are sent on
 * ModNetwork.CHANNEL and checked by the data they change. Others go through the static
 * applyRequest methods, whose RequestResult names why a request is refused. Every request names a
 * page, and only the data's current wheel page is acted on. The cultivation data is kept as an NBT
 * snapshot and restored in finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The spell wheel as the client's wheel screen drives it: requests sent to the server on the mod's channel. */
class EquipSpellPacketTest {
    @Test
    void wheelRequestsEquipSelectAndInsertOnlyOnTheCurrentPage() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            // Both spells are learned first, so a later refusal of FLAME_DASH comes from what kind
            // of spell it is, not from it being unknown.
            data.learnSpell(Spell.FIREBALL);
            data.learnSpell(Spell.FLAME_DASH);
            int page = data.getSpellWheelPage();
            ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(page, 2, Spell.FIREBALL.id()));
            assertEquals(Spell.FIREBALL.id(), data.getEquippedSpellAt(page, 2));
            // An escape technique never goes on the wheel; a stale page is refused.
            ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(page, 3, Spell.FLAME_DASH.id()));
            assertEquals("", data.getEquippedSpellAt(page, 3));
            // Gives a page other than the current one within five pages; for example, with page 4
            // it wraps to 0.
            int other = (page + 1) % 5;
            assertEquals(EquipSpellPacket.RequestResult.STALE_PAGE,
                    EquipSpellPacket.applyRequest(data, other, 2, Spell.FIREBALL.id()));
            // The page matches here, so slot 99 falls outside it and the result is INVALID, not
            // STALE_PAGE.
            assertEquals(EquipSpellPacket.RequestResult.INVALID, EquipSpellPacket.applyRequest(data, page, 99, ""));
            // FIREBALL already sits in slot 2, so equipping it there again reports UNCHANGED
            // rather than a change.
            assertEquals(EquipSpellPacket.RequestResult.UNCHANGED,
                    EquipSpellPacket.applyRequest(data, page, 2, Spell.FIREBALL.id()));
            // Selecting a slot.
            ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(page, 2));
            assertEquals(2, data.getSelectedSpellSlot());
            ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(other, 4));
            assertEquals(2, data.getSelectedSpellSlot(), "a request for another page changes nothing");
            // Inserting grows the page only up to the wheel's capacity.
            int count = data.getSpellWheelSlotCount(page);
            // Skipped when the page is already full, since no growth could be seen then.
            if (count < data.getSpellWheelCapacity()) {
                ModNetwork.CHANNEL.sendToServer(new InsertSpellWheelSlotPacket(page, 0, Spell.FIREBALL.id(), -1));
                assertEquals(count + 1, data.getSpellWheelSlotCount(page));
            }
            // Forcing the slot count to capacity lets PAGE_FULL be checked whether or not the
            // insert above ran.
            data.setSpellWheelPageSlotCountForGameTest(page, data.getSpellWheelCapacity());
            assertEquals(InsertSpellWheelSlotPacket.RequestResult.PAGE_FULL,
                    InsertSpellWheelSlotPacket.applyRequest(data, page, 0, Spell.FIREBALL.id(), -1));
            // Page 7 is refused as INVALID, while the non-current page checked for equipping gives
            // STALE_PAGE.
            assertEquals(InsertSpellWheelSlotPacket.RequestResult.INVALID,
                    InsertSpellWheelSlotPacket.applyRequest(data, 7, 0, Spell.FIREBALL.id(), -1));
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
