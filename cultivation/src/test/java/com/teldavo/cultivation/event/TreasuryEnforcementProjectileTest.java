/*
 * Sets up an isolated generated sect with a treasure pavilion, two guard disciples and an elder,
 * and makes one guard hunt a thief through triggerTreasuryTheft. SectProtectionDomeHandler is then
 * asked whether an arrow owned by that guard may pass along a path that starts at the sect center
 * and ends at the thief. Each NPC the member helper creates is recorded in spawned, so the finally
 * can unregister it from the sect and discard it. The order of member calls matters because the
 * second guard is later fetched by index.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A door guard's arrow at the treasury thief it hunts passes the sect's dome, even with a sect elder at its back. */
class TreasuryEnforcementProjectileTest {
    /**
     * The order of entries follows the member calls, so index 2 is the second guard. The finally
     * walks the list to remove each NPC from the sect.
     */
    private final List<WanderingCultivatorEntity> spawned = new ArrayList<>();

    @Test
    void aGuardsArrowAimedAtItsThiefPassesThoughAnElderStandsAtItsBack() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData sects = SectSavedData.get(level);
        BlockPos center = new BlockPos(168_300, 80, 300);
        // An isolated sect, so members and treasury state from other generated sects do not enter
        // the check.
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(level, 1_680_301L, center, false, 32);
        sects.registerBuilding(sect.id, "treasure_pavilion", center.m_7918_(-9, 0, -7), 19, 15);
        // The thief is a player the level does not list (as a fake player is).
        ServerPlayer thief = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "huthief"));
        thief.m_6034_(center.m_123341_() + 7.5D, center.m_123342_(), center.m_123343_() + 0.5D);
        Arrow arrow = EntityType.f_20548_.m_20615_(level);
        try {
            // The first guard sits at the sect center, which is also where the arrow's path
            // starts.
            WanderingCultivatorEntity guard = member(level, sects, sect, SectRole.GUARD_DISCIPLE, center);
            // The elder stands on the same block as the guard, so it is behind the arrow's path
            // from the first step.
            member(level, sects, sect, SectRole.ELDER, center);
            member(level, sects, sect, SectRole.GUARD_DISCIPLE, center.m_7918_(0, 0, 9));
            // Assigns the first and the third spawned member as the two door posts; the elder at
            // index 1 is left out.
            assertTrue(sects.assignTreasuryDoorPostsForGameTest(sect.id, guard.m_20148_(), spawned.get(2).m_20148_()));
            assertTrue(sects.triggerTreasuryTheft(level, sect.id, thief));
            // Confirms the theft trigger made the guard target this exact thief instance before
            // the arrow is tested.
            assertSame(thief, guard.m_5448_());
            arrow.m_5602_(guard);
            Vec3 from = Vec3.m_82512_(center);
            // The path runs from the center of the sect's center block to the center of the block
            // 7 further along x, which is where the thief stands at x plus 7.5 and z plus 0.5.
            Vec3 to = Vec3.m_82512_(center.m_7918_(7, 0, 0));
            // The final null argument is passed as given; the check must allow the shot although
            // the path starts on the elder's block.
            assertTrue(SectProtectionDomeHandler.treasuryProjectileEnforcementMayPassForGameTest(level, arrow, from, to, null));
        } finally {
            spawned.forEach(npc -> {
                sects.removeMember(npc.m_20148_());
                npc.m_146870_();
            });
            arrow.m_146870_();
        }
    }

    /**
     * Creates one cultivator at the block's center and gives it the sect membership and role on
     * the entity. It turns off its automatic targeting so only the theft sets a target, then adds
     * it to the level and records it in spawned before registering. Because of that order the
     * finally still removes it if the registration assertion fails.
     */
    private WanderingCultivatorEntity member(ServerLevel level, SectSavedData sects, SectSavedData.SectRecord sect,
            SectRole role, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.m_21557_(true);
        level.m_7967_(npc);
        spawned.add(npc);
        assertTrue(sects.registerNpcMember(npc, sect.id, role, pos, null, null, null));
        return npc;
    }
}
