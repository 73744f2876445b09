/*
 * Builds an isolated generated sect, spawns one outer disciple as the survivor, then spawns a
 * master, two elders and a grand elder and records each of their deaths as a sect-defense death
 * before asking what duty the survivor now has. The member helper spawns, registers and adds every
 * entity to the spawned list, so the finally block can unregister and discard each one even when
 * an assertion fails first.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** When the master and three elders of a sect fall on one day, its survivors flee out of the sect, not to its centre. */
class SectAnnihilationFlightTest {
    /**
     * Filled only by member and emptied of meaning only in the finally block, where each entry is
     * unregistered from the saved data and then discarded.
     */
    private final List<WanderingCultivatorEntity> spawned = new ArrayList<>();

    @Test
    void theSurvivorsOfAnAnnihilatedSectFleePastItsBoundsOnTheirOwnSide() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData sects = SectSavedData.get(level);
        BlockPos center = new BlockPos(130_700, 80, 300);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(level, 1_300_701L, center, false, 48);
        try {
            // The survivor's post is three blocks toward negative z from the centre, the side that
            // the last assertion checks the flee target against.
            WanderingCultivatorEntity survivor = member(level, sects, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(0, 0, -3));
            for (SectRole role : List.of(SectRole.MASTER, SectRole.ELDER, SectRole.ELDER, SectRole.GRAND_ELDER)) {
                // All four deaths are recorded one after another with no ticks between, so they
                // fall on the same day; they share one spot two blocks out on x and z.
                sects.recordSectDefenseMemberDeath(level, member(level, sects, sect, role, center.m_7918_(2, 0, 2)));
            }
            SectSavedData.SectDuty duty = sects.sectDuty(level, sect.id, survivor.m_20148_());
            assertEquals(SectSavedData.SectDutyKind.ANNIHILATION_FLEE, duty.kind());
            // Math.sqrt turns the squared distance into blocks, so the target must lie at least 64
            // blocks from the centre, past the radius of 48 the sect was created with.
            assertTrue(Math.sqrt(duty.target().m_123331_(center)) >= 64.0D, "it flees past the sect's bounds");
            assertTrue(duty.target().m_123343_() < center.m_123343_(), "on the side of its post");
        } finally {
            spawned.forEach(npc -> {
                sects.removeMember(npc.m_20148_());
                npc.m_146870_();
            });
        }
    }

    private WanderingCultivatorEntity member(ServerLevel level, SectSavedData sects, SectSavedData.SectRecord sect,
            SectRole role, BlockPos pos) {
        // Each member is placed at the centre of its block (+0.5 on x and z), gets its membership
        // on the entity, is added to the level and tracked, and only then registered; a failed
        // registration fails the test here.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        npc.m_21557_(true);
        level.m_7967_(npc);
        spawned.add(npc);
        assertTrue(sects.registerNpcMember(npc, sect.id, role, pos, null, null, null));
        return npc;
    }
}
