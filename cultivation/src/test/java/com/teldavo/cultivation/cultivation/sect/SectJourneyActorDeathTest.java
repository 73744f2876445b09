/*
 * Registers an inner-disciple NPC at a generated sect's center, starts a HUNT journey for it, and
 * then damages it once with 1.0E6. No ticks run between the hit and the checks, so the damage call
 * itself must leave the body in its soul state, set the journey phase to "none" and record
 * "actor_died" as the last outcome. The finally block discards the entity and its roster entry and
 * resets the blocks under the center.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A sect NPC out on a journey that is slain becomes a soul, and its journey ends there as its actor's death. */
class SectJourneyActorDeathTest {
    @Test
    void aSlainJourneyingMemberBecomesASoulAndItsJourneyFailsAsActorDied() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = new BlockPos(111_300, 64, 100);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 1_111_301L, center, false, 32);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        try {
            // The nested loops cover dx and dz from -2 to 2, the 25 positions one block below the
            // center; the finally block resets the same 25.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) level.m_7731_(center.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 2);
            npc.m_7678_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5, 0F, 0F);
            npc.assignSectMembership(sect.id, sect.name, SectRole.INNER_DISCIPLE, center, null, null, null, false);
            npc.m_21557_(true);
            level.m_7967_(npc);
            data.registerNpcMember(npc, sect.id, SectRole.INNER_DISCIPLE, center, null, null, null);
            // beginJourneyForGameTest returns false when no journey starts, and the assertion
            // stops the test there rather than at the outcome checks.
            assertTrue(data.beginJourneyForGameTest(level, sect.id, npc.m_20148_(), SectSavedData.JourneyKind.HUNT, new ItemStack(Items.f_42583_)));

            npc.m_6469_(level.m_269111_().m_269264_(), 1.0E6F);
            assertTrue(npc.isNpcSoulState(), "the slain body is a soul");
            assertEquals("none", data.journeyPhaseForGameTest(sect.id, npc.m_20148_()));
            assertEquals("actor_died", data.lastJourneyOutcomeForGameTest(sect.id, npc.m_20148_()));
        } finally {
            npc.m_146870_();
            data.removeMember(npc.m_20148_());
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) level.m_7731_(center.m_7918_(dx, -1, dz), Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
