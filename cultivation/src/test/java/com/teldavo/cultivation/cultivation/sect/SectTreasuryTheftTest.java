/*
 * Builds an isolated generated sect with a treasure pavilion. It places a player thief and five
 * NPC members, each at favorability 100 toward him, then reports a treasury theft. Only the two
 * assigned door guards and the elder inside the pavilion must target him, while an elder outside
 * and a disciple stay out. After he moves away and the server ticks past the next multiple of
 * 1200, the thief record is gone and the responders drop their targets. The spawned list, filled
 * by member and emptied in the finally block, lets every created NPC be unregistered and discarded
 * even when an assertion fails.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * A theft from a sect's treasury sets its door guards and the elder housed in the pavilion on
 * the thief, however much they like him, and no one else; he is let go once he is 24 blocks away.
 */
class SectTreasuryTheftTest {
    /**
     * Holds every NPC that member creates, so cleanup can remove each one from the sect record and
     * from the world.
     */
    private final List<WanderingCultivatorEntity> spawned = new ArrayList<>();

    @Test
    void theDoorGuardsAndThePavilionElderTurnOnTheThiefAndStandDownWhenHeGetsAway() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData sects = SectSavedData.get(level);
        BlockPos center = new BlockPos(130_300, 80, 300);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(level, 1_300_301L, center, false, 32);
        // The pavilion footprint registered here must contain the center, where the first elder
        // stands, and exclude the spot 14 blocks along x, where the second elder stands.
        sects.registerBuilding(sect.id, "treasure_pavilion", center.m_7918_(-9, 0, -7), 19, 15);
        ServerPlayer thief = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "s9athief"));
        // The thief starts a few blocks from the center, within reach of all five members placed
        // below.
        thief.m_6034_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 2.5D);
        level.m_7967_(thief);
        try {
            // Each member is created with liked set to the thief, so every responder below turns
            // on someone it favours at 100.
            WanderingCultivatorEntity elder = member(level, sects, sect, SectRole.ELDER, center, thief);
            WanderingCultivatorEntity guardA = member(level, sects, sect, SectRole.GUARD_DISCIPLE, center.m_7918_(-2, 0, 6), thief);
            WanderingCultivatorEntity guardB = member(level, sects, sect, SectRole.GUARD_DISCIPLE, center.m_7918_(2, 0, 6), thief);
            WanderingCultivatorEntity outerElder = member(level, sects, sect, SectRole.ELDER, center.m_7918_(14, 0, 0), thief);
            WanderingCultivatorEntity disciple = member(level, sects, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 0), thief);
            // Only these two guards are made door posts; the target checks below depend on them
            // being the assigned pair.
            assertTrue(sects.assignTreasuryDoorPostsForGameTest(sect.id, guardA.m_20148_(), guardB.m_20148_()));
            // A withdrawal from the treasury (TreasuryMenu, the storage network and the chest watch report it so).
            assertTrue(sects.triggerTreasuryTheft(level, sect.id, thief));
            assertTrue(sects.isTreasuryThiefForGameTest(sect.id, thief.m_20148_()));
            // Favorability 100 from member does not keep the door guards or the pavilion elder
            // from targeting him.
            assertSame(thief, guardA.m_5448_(), "a door guard turns on him past its favour");
            assertSame(thief, guardB.m_5448_());
            assertSame(thief, elder.m_5448_(), "the elder housed in the pavilion turns on him");
            assertNotSame(thief, outerElder.m_5448_(), "an elder housed elsewhere stays out");
            // The disciple is told to target the thief directly, and its favour must leave its
            // target empty afterwards.
            disciple.m_6710_(thief);
            assertNull(disciple.m_5448_(), "a bystander who likes him stays pacified");

            // Offsets of 40 on x and z put him about 56.6 blocks from the center (the square root
            // of 40 squared plus 40 squared), well past 24.
            thief.m_6034_(center.m_123341_() + 40.5D, center.m_123342_(), center.m_123343_() + 40.5D);
            // This ticks until game time has passed the next multiple of 1200; for example, at
            // time 1000 it runs 1200 - 1000 + 1 = 201 ticks and reaches 1201.
            host.tick((int) (1200L - level.m_46467_() % 1200L) + 1);
            assertFalse(sects.isTreasuryThiefForGameTest(sect.id, thief.m_20148_()), "24 blocks away he is let go");
            for (WanderingCultivatorEntity responder : List.of(guardA, guardB, elder)) {
                assertNull(responder.m_5448_());
                assertFalse(responder.m_5912_(), "the responders stand down");
            }
        } finally {
            // Runs even after a failed assertion: each NPC is removed from the sect record first,
            // then discarded.
            spawned.forEach(npc -> {
                sects.removeMember(npc.m_20148_());
                npc.m_146870_();
            });
            thief.m_146870_();
        }
    }

    /**
     * Spawns one sect NPC at the centre of the block at pos, with the given role and favour 100
     * toward liked, adds it to the level and to spawned, and registers it in the saved data.
     */
    private WanderingCultivatorEntity member(ServerLevel level, SectSavedData sects, SectSavedData.SectRecord sect,
            SectRole role, BlockPos pos, ServerPlayer liked) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        // Automatic targeting is switched off, so only the theft response and the test's explicit
        // call set targets.
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.m_21557_(true);
        npc.setFavorabilityToward(liked, 100);
        level.m_7967_(npc);
        spawned.add(npc);
        // Registration must succeed; otherwise the test fails before this NPC takes part.
        assertTrue(sects.registerNpcMember(npc, sect.id, role, pos, null, null, null));
        return npc;
    }
}
