/*
 * Creates an isolated sect three blocks east of the player and spawns a registered outer disciple
 * at its home. It then reads the overhead line window the disciple keeps in its saved npcExtra
 * data: line id, start tick and duration. The test ticks to three ticks before the window ends and
 * checks the line is unchanged. Six ticks later it checks that the next window starts exactly at
 * the old end with a different line. The finally block removes the entity, its membership and the
 * sect record.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A sect member at home shows an overhead line for its 200–600 tick window, then a different one. */
class SectOverheadLineTest {
    @Test
    void aSectMemberShowsANewLineEachTimeItsWindowRunsOut() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        BlockPos at = host.player.m_20183_().m_7918_(3, 0, 0);
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(host.level, 162_011L, at, false, 8);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            npc.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
            npc.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, at, null, null, null, false);
            npc.m_21557_(true);
            host.level.m_7967_(npc);
            assertTrue(data.registerNpcMember(npc, sect.id, SectRole.OUTER_DISCIPLE, at, null, null, null));
            // One tick lets the disciple open its first window before the saved data is read.
            host.tick(1);
            // The window is read from a fresh save, so the test sees the stored fields themselves.
            CompoundTag window = npc.m_20240_(new CompoundTag()).m_128469_("npcExtra");
            int first = window.m_128451_("SectBubbleLine");
            long start = window.m_128454_("SectBubbleStart");
            int duration = window.m_128451_("SectBubbleDuration");
            assertTrue(SectNpcOverheadBubbleRules.isValidLineId(first), "line " + first);
            assertTrue(duration >= 200 && duration <= 600, "duration " + duration);

            // Ticks from the current game time to start + duration − 3. With start 1,000, duration
            // 300 and game time 1,001, that is 296 ticks, landing at 1,297, three before the end
            // at 1,300.
            host.tick((int) (start + duration - 3 - host.level.m_46467_()));
            assertEquals(first, npc.getSectOverheadBubbleLineId(), "the line stays for its window");
            // Six ticks land three past the end, so one switch must have happened if the window
            // ends at start + duration.
            host.tick(6);
            window = npc.m_20240_(new CompoundTag()).m_128469_("npcExtra");
            assertEquals(start + duration, window.m_128454_("SectBubbleStart"), "the next window starts as this one ends");
            // The new line must differ from the first; a repeated id fails here.
            assertNotEquals(first, window.m_128451_("SectBubbleLine"));
        } finally {
            npc.m_146870_();
            data.removeMember(npc.m_20148_());
            data.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }
}
