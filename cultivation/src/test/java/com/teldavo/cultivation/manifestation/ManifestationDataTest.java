/*
 * Builds a ManifestationData holding three events in different phases plus one schedule entry,
 * writes it to NBT through m_7176_ and reads it back through read, checking the slot counter, the
 * active set, the secret slot lookup, the schedule and one event's fields. It then edits the saved
 * tag to check how read handles an out-of-range phase and a row missing the seen flag.
 */
package com.teldavo.cultivation.manifestation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ManifestationDataTest {
    /**
     * Fills every field the round trip later compares and stores the event under its own id; the
     * slot also becomes the site's z, so a position mix-up between events shows up.
     */
    private static ManifestationData.Event event(ManifestationData data, boolean secret, ManifestationData.Phase phase, int slot) {
        ManifestationData.Event e = new ManifestationData.Event();
        e.secret = secret;
        e.phase = phase;
        e.slot = slot;
        e.site = new BlockPos(16180, 64, slot);
        e.grade = SecretGrade.EARTH;
        e.reward = new ItemStack(Items.f_42410_, 2);
        data.events.put(e.id, e);
        return e;
    }

    @Test
    void eventsSchedulesAndSlotsComeBackAndOnlyLiveEventsStayActive() {
        TestHost.get();
        ManifestationData data = new ManifestationData();
        // 9 differs from every slot in use (7, 3 and 4), so a restored value of 9 cannot come from
        // recounting them.
        data.nextSlot = 9;
        ManifestationData.Event open = event(data, true, ManifestationData.Phase.OPEN, 7);
        ManifestationData.Event claimed = event(data, false, ManifestationData.Phase.CLAIMED, 3);
        ManifestationData.Event rising = event(data, false, ManifestationData.Phase.RISING, 4);
        data.schedules.put("minecraft:overworld/true", 123456L);

        CompoundTag saved = data.m_7176_(new CompoundTag());
        ManifestationData loaded = ManifestationData.read(saved);
        assertEquals(9, loaded.nextSlot);
        // The active set is rebuilt from phases: the OPEN and RISING events count, the CLAIMED one
        // does not.
        assertEquals(Set.of(open.id, rising.id), loaded.active, "claimed events are over");
        // assertSame requires at(7) to return the very event object held in the loaded map, not an
        // equal copy.
        assertSame(loaded.events.get(open.id), loaded.at(7), "secret slots are rebuilt");
        assertNull(loaded.at(3), "only secret events hold a slot");
        assertEquals(123456L, loaded.schedules.get("minecraft:overworld/true"));
        ManifestationData.Event back = loaded.events.get(open.id);
        assertEquals(SecretGrade.EARTH, back.grade);
        assertEquals(new BlockPos(16180, 64, 7), back.site);
        assertTrue(ItemStack.m_41728_(new ItemStack(Items.f_42410_, 2), back.reward));

        // Rows are read as compound tags (type 10); the checks below look up the open event, so
        // they rely on row 0 being its row.
        ListTag rows = saved.m_128437_("Events", 10);
        // Phase -1 is out of range; the assertion expects CLOSED.
        rows.m_128728_(0).m_128405_("Phase", -1);
        // Dropping Seen365 and setting Visited makes the row look like an older save, from which
        // seen must be taken.
        rows.m_128728_(0).m_128473_("Seen365");
        rows.m_128728_(0).m_128379_("Visited", true);
        ManifestationData.Event odd = ManifestationData.read(saved).events.get(open.id);
        assertEquals(ManifestationData.Phase.CLOSED, odd.phase, "an out-of-range phase wraps into the enum");
        assertTrue(odd.seen, "an old save without the seen flag takes it from visited");
    }
}
