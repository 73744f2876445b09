/*
 * Checks that SectProtectionDomeHandler.findLivingMovementBarrier judges a summoned guardian by
 * its owner's permission to enter. The player holds a sect token linked to this core and stands at
 * the core. A stranger zombie stands 20.5 blocks away. One guardian is configured for each owner,
 * and both are tested on the same move from outside to the core. Because the player is shared with
 * other tests, the finally block empties slot 0 and puts the player back where it stood.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A summon carries its owner's leave through a protection dome: a guardian whose owner may enter walks in, another is stopped. */
class SectProtectionSummonPassageTest {
    /**
     * The lookup returns null when the move is allowed and a barrier when it is not. The player's
     * guardian must get null, and the stranger's guardian must get a barrier.
     */
    @Test
    void aGuardianPassesTheDomeItsOwnerMayEnterAndAStrangersGuardianIsStopped() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(152_300, 70, 100);
        BlockPos flag = core.m_122013_(2);
        Zombie stranger = EntityType.f_20501_.m_20615_(host.level);
        WoodenGuardianEntity ours = ModEntities.WOODEN_GUARDIAN.get().m_20615_(host.level);
        WoodenGuardianEntity theirs = ModEntities.WOODEN_GUARDIAN.get().m_20615_(host.level);
        Vec3 at = host.player.m_20182_();
        FormationCorePlateBlockEntity plate = null;
        try {
            host.level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            host.level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) host.level.m_7702_(core);
            assertTrue(plate.configureGeneratedSectArray("summon passage", Map.of(flag, 4), 4));
            // The token is linked to this core and array name; it is the player's leave that the
            // guardian is expected to inherit.
            host.player.m_150109_().m_6836_(0, SectTokenItem.createLinked(host.level, core, "summon passage", "", false, 1));
            host.player.m_6034_(core.m_123341_() + 0.5D, core.m_123342_(), core.m_123343_() + 0.5D);
            stranger.m_21557_(true);
            stranger.m_6034_(core.m_123341_() + 0.5D, core.m_123342_(), core.m_123343_() - 20.5D);
            host.level.m_7967_(stranger);
            ours.configure(host.player, 1L, 1);
            theirs.configure(stranger, 1L, 2);
            // Both probes run from 10.5 blocks off the core along z to the core centre, half a
            // block up.
            Vec3 outside = new Vec3(core.m_123341_() + 0.5D, core.m_123342_() + 0.5D, core.m_123343_() - 10.5D);
            Vec3 inside = new Vec3(core.m_123341_() + 0.5D, core.m_123342_() + 0.5D, core.m_123343_() + 0.5D);
            assertNull(SectProtectionDomeHandler.findLivingMovementBarrier(host.level, ours, outside, inside, 0.4D));
            assertNotNull(SectProtectionDomeHandler.findLivingMovementBarrier(host.level, theirs, outside, inside, 0.4D));
        } finally {
            stranger.m_146870_();
            ours.m_146870_();
            theirs.m_146870_();
            host.player.m_150109_().m_6836_(0, net.minecraft.world.item.ItemStack.f_41583_);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            if (plate != null) plate.onBlockRemoved();
            for (BlockPos pos : BlockPos.m_121940_(core.m_7918_(-8, -1, -8), core.m_7918_(8, 8, 8))) {
                if (!host.level.m_8055_(pos).m_60795_()) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }
}
