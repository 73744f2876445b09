/*
 * Checks the hall passive by registering two outer disciples of one generated sect and putting
 * only one of them in the MINING department. It then runs the server just past the next 1200-tick
 * boundary and compares the two members' spell lists. The member helper places each NPC, sets its
 * membership on both the entity and the roster, and fails at setup if the roster refuses it.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** The sect's minute: a loaded member of the Mining Hall learns the hall's passive, Ore Refining; a member of no hall does not. */
class SectHallTest {
    private static WanderingCultivatorEntity member(ServerLevel level, SectSavedData data, SectSavedData.SectRecord sect, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, pos, null, null, null, false);
        npc.m_21557_(true);
        level.m_7967_(npc);
        assertTrue(data.registerNpcMember(npc, sect.id, SectRole.OUTER_DISCIPLE, pos, null, null, null));
        return npc;
    }

    @Test
    void aMiningHallMemberLearnsOreRefiningOnTheSectMinute() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = new BlockPos(142_600, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 1_420_002L, center, false, 16);
        WanderingCultivatorEntity miner = member(level, data, record, center.m_7918_(1, 0, 0));
        WanderingCultivatorEntity other = member(level, data, record, center.m_7918_(3, 0, 0));
        assertTrue(data.assignDepartmentForGameTest(record.id, miner.m_20148_(), SectDepartmentType.MINING));

        // The tick count lands one tick past the next multiple of 1200. At game time 2500, 2500 %
        // 1200 = 100, so 1101 ticks run and the clock reaches 3601. At an exact multiple such as
        // 2400, it runs 1201 ticks.
        host.tick((int) (1200L - level.m_46467_() % 1200L) + 1);
        assertTrue(miner.getSpellIds().contains(Spell.ORE_REFINING.id()), "the hall teaches its passive");
        assertFalse(other.getSpellIds().contains(Spell.ORE_REFINING.id()));
    }
}
