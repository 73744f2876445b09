/*
 * Checks the soul reaper egg both ways it can be used. A plain use with no block target must
 * return PASS and keep both eggs. A use on GROUND's top face must consume an egg and leave exactly
 * one Difu reaper cultivator on that face. reapersNear() scans the level for cultivators within
 * 3.0 of GROUND and serves both the check and the cleanup.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The soul reaper egg, used on a block, calls up a Difu reaper cultivator on that face; in the air it does nothing. */
class DifuReaperSpawnEggItemTest {
    /**
     * This position is 100 blocks along x from the realm egg test's ground, so the two tests'
     * 3-block scans cannot overlap.
     */
    private static final BlockPos GROUND = new BlockPos(4200, 69, 190);

    private static List<WanderingCultivatorEntity> reapersNear(Launcher host) {
        List<WanderingCultivatorEntity> found = new ArrayList<>();
        for (Entity entity : host.level.entities()) {
            if (entity instanceof WanderingCultivatorEntity npc && !npc.m_213877_() && npc.m_20183_().m_123314_(GROUND, 3.0D)) {
                found.add(npc);
            }
        }
        return found;
    }

    @Test
    void theEggCallsUpAReaperOnTheClickedFaceAndIsSpent() {
        Launcher host = TestHost.get();
        BlockState savedGround = host.level.m_8055_(GROUND);
        try {
            host.level.m_7731_(GROUND, Blocks.f_50069_.m_49966_(), 3);
            // A stack of 2, so a spent egg shows as a drop to 1 rather than an empty stack.
            ItemStack egg = new ItemStack(ModItems.SOUL_REAPER_SPAWN_EGG.get(), 2);
            host.player.m_21008_(InteractionHand.MAIN_HAND, egg);
            // Using the egg in the air returns PASS, and the count stays at 2.
            assertEquals(InteractionResult.PASS, egg.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19089_());
            assertEquals(2, egg.m_41613_());

            // The hit point is half a block up from GROUND's centre, on the up face.
            InteractionResult placed = egg.m_41720_().m_6225_(new UseOnContext(host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(GROUND).m_82520_(0.0D, 0.5D, 0.0D), Direction.UP, GROUND, false)));
            assertEquals(InteractionResult.CONSUME, placed);
            // The count stays at 2 when the player's ability flag is set; otherwise it drops to 1.
            assertEquals(host.player.m_150110_().f_35937_ ? 2 : 1, egg.m_41613_());
            List<WanderingCultivatorEntity> reapers = reapersNear(host);
            assertEquals(1, reapers.size());
            assertTrue(reapers.get(0).isDifuReaper());
            // The reaper must stand on the clicked up face, at the position above GROUND.
            assertEquals(GROUND.m_7494_(), reapers.get(0).m_20183_());
        } finally {
            // Cleanup removes any reapers, empties the main hand and puts the saved block back.
            reapersNear(host).forEach(Entity::m_146870_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.level.m_7731_(GROUND, savedGround, 3);
        }
    }
}
