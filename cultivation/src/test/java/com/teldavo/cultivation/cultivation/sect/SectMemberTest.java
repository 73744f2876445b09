/*
 * Registers NPCs of several ranks into an isolated sect and reads each member's mentor, first as
 * they join and then from a store loaded back out of the saved tag. Mentors follow the registered
 * positions. The disciple at x + 17 is three blocks from the ELDER at x + 20 and seventeen from
 * the GRAND_ELDER at the center, so it gets the ELDER. The early disciple at x + 2 is two from the
 * GRAND_ELDER and eighteen from the ELDER, so the reload gives it the GRAND_ELDER.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** A sect's disciples are tied to the nearest elder as they join, and again when an old roster is loaded. */
class SectMemberTest {
    /**
     * The helper's entities are never positioned or put in a level, so only the positions passed
     * to registerNpcMember can decide who is nearest.
     */
    private static WanderingCultivatorEntity npc(Launcher host) {
        return new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(), host.level);
    }

    @Test
    void aDiscipleIsTakenByTheNearestElderAndAServantByNone() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(58100, 70, 100);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 58003L, center, false, 32);
        WanderingCultivatorEntity near = npc(host), far = npc(host), disciple = npc(host), servant = npc(host), early = npc(host);
        try {
            // A disciple who joins before any elder has nobody to follow yet.
            sects.registerNpcMember(early, sect.id, SectRole.INNER_DISCIPLE, center.m_7918_(2, 0, 0), null, null, null);
            assertNull(sects.memberMentorIdForGameTest(sect.id, early.m_20148_()));
            sects.registerNpcMember(far, sect.id, SectRole.GRAND_ELDER, center, null, null, null);
            sects.registerNpcMember(near, sect.id, SectRole.ELDER, center.m_7918_(20, 0, 0), null, null, null);
            sects.registerNpcMember(disciple, sect.id, SectRole.OUTER_DISCIPLE, center.m_7918_(17, 0, 0), null, null, null);
            sects.registerNpcMember(servant, sect.id, SectRole.SERVANT, center.m_7918_(19, 0, 0), null, null, null);
            assertEquals(near.m_20148_(), sects.memberMentorIdForGameTest(sect.id, disciple.m_20148_()));
            assertNull(sects.memberMentorIdForGameTest(sect.id, servant.m_20148_()));

            // An old save that lost the ties: loading gives each disciple its nearest elder.
            sects.setMemberMentorForGameTest(sect.id, disciple.m_20148_(), null);
            SectSavedData loaded = SectSavedData.load(sects.m_7176_(new CompoundTag()));
            assertEquals(near.m_20148_(), loaded.memberMentorIdForGameTest(sect.id, disciple.m_20148_()));
            assertEquals(far.m_20148_(), loaded.memberMentorIdForGameTest(sect.id, early.m_20148_()));
            assertNull(loaded.memberMentorIdForGameTest(sect.id, servant.m_20148_()));
        } finally {
            // Removing the whole sect record clears every member the test registered, in one call.
            sects.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }
}
