/*
 * Checks that a sect NPC's body entering the level is matched against the roster's life state. A
 * uuid kept only in the obituary cannot rejoin. A member turned soul appears as one soul row,
 * stays out of the memorial and leaves the living count. A later flesh body for that soul is
 * refused. Both member records are removed in finally, and the sect is then marked destroyed if it
 * has no NPC members left.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** A sect NPC's body entering the level is checked against the sect roster's life state (dead, soul). */
class SectNpcLifecycleHandlerTest {
    /**
     * Builds a body with a fixed uuid at the sect centre and its membership already set, without
     * adding it to the level, so each test step decides when to add it.
     */
    private static WanderingCultivatorEntity body(ServerLevel level, SectSavedData.SectRecord sect, UUID id) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_20084_(id);
        npc.m_6034_(sect.center.m_123341_() + 0.5, sect.center.m_123342_(), sect.center.m_123343_() + 0.5);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.OUTER_DISCIPLE, sect.center);
        return npc;
    }

    @Test
    void aDeadMembersBodyCannotRejoinAndASoulMemberShowsOnceAsASoul() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 164_077L, new BlockPos(164_100, 64, 100), false, 16);
        // Name-based uuids stay the same on every run, so the cleanup in finally always removes
        // the same records.
        UUID deadId = UUID.nameUUIDFromBytes("ht:dead".getBytes());
        UUID soulId = UUID.nameUUIDFromBytes("ht:soul".getBytes());
        try {
        WanderingCultivatorEntity dead = body(level, sect, deadId);
        assertTrue(level.m_7967_(dead));
        data.registerNpcMember(dead, sect.id, SectRole.OUTER_DISCIPLE, sect.center, null, null, null);
        // Writing the obituary, then removing only the record, then discarding the body leaves
        // this uuid known only through its obituary.
        data.recordObituaryForGameTest(sect.id, deadId, level.m_46467_(), "slain", "Enemy");
        data.removeMemberRecordOnlyForGameTest(sect.id, deadId);
        dead.m_146870_();
        WanderingCultivatorEntity stale = body(level, sect, deadId);
        assertFalse(data.registerNpcMember(stale, sect.id, SectRole.OUTER_DISCIPLE, sect.center, null, null, null));
        assertFalse(level.m_7967_(stale), "an obituary-only uuid is not admitted again");
        assertFalse(data.hasMemberForGameTest(sect.id, deadId));

        WanderingCultivatorEntity soul = body(level, sect, soulId);
        assertTrue(level.m_7967_(soul));
        data.registerNpcMember(soul, sect.id, SectRole.OUTER_DISCIPLE, sect.center, null, null, null);
        // The living count is read before the soul change, so the later drop of one can be
        // measured.
        int living = data.snapshot(host.player, soul).m_128451_("livingMemberCount");
        soul.enterNpcSoulState();
        data.markJourneyActorDead(level, soulId, level.m_46467_());
        data.recordObituaryForGameTest(sect.id, soulId, level.m_46467_(), "slain", "Reaper");
        CompoundTag snapshot = data.snapshot(host.player, soul);
        ListTag rows = snapshot.m_128437_("members", 10);
        int soulRows = 0;
        // Only rows carrying this soul's uuid are counted, and each such row must be flagged as a
        // soul.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.m_128728_(i).m_128403_("uuid") && soulId.equals(rows.m_128728_(i).m_128342_("uuid"))) {
                soulRows++;
                assertTrue(rows.m_128728_(i).m_128471_("soulState"));
            }
        }
        assertEquals(1, soulRows);
        assertEquals(1, snapshot.m_128437_("memorial", 10).size(), "only the dead member is in the memorial, not the soul");
        assertEquals(living - 1, snapshot.m_128451_("livingMemberCount"));
        soul.m_146870_();
        // A fresh body with the soul's uuid counts as stale, and the level refuses it.
        WanderingCultivatorEntity flesh = body(level, sect, soulId);
        assertFalse(level.m_7967_(flesh), "a flesh body of a soul member is a stale one");
        } finally {
            data.removeMemberRecordOnlyForGameTest(sect.id, deadId);
            data.removeMemberRecordOnlyForGameTest(sect.id, soulId);
            data.markDestroyedIfNoNpcMembers(sect.id);
        }
    }
}
