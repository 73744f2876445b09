/*
 * Builds a small formation in the shared level, opens the storage core's menu by using the block,
 * and checks how named stacks are listed. A LOW core plate is linked to a LOW storage flag three
 * blocks east along x, then filled to its max Qi and activated. A container two blocks further
 * along z from the flag holds three renamed stacks of one item. The menu's first three slots must
 * come back as Bamboo, Jade, Wood, even though the container holds them as Wood, Jade, Bamboo. The
 * finally block moves the player back and clears the four placed blocks.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The storage core's view of its network: stacks of one item that differ by their names are listed by name. */
class StorageNetworkMenuTest {
    /**
     * Renames a fresh stack of one fixed item, so the three stacks differ only by their hover
     * names.
     */
    private static ItemStack named(String name) {
        ItemStack stack = new ItemStack(Items.f_42516_);
        stack.m_41714_(Component.m_237113_(name));
        return stack;
    }

    @Test
    void namedStacksOfOneItemAreListedByTheirNames() {
        Launcher host = TestHost.get();
        // All four positions are derived from plate, so cleanup can find them again: the flag at
        // +3 x, the core one block up, and the container at +3 x, +2 z.
        BlockPos plate = new BlockPos(84_100, 64, 100), flag = plate.m_7918_(3, 0, 0), core = plate.m_7494_(), chest = plate.m_7918_(3, 0, 2);
        Vec3 home = host.player.m_20182_();
        try {
            host.level.m_7731_(plate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_(), 3);
            host.level.m_7731_(chest, Blocks.f_50618_.m_49966_(), 3);
            Container box = (Container) host.level.m_7702_(chest);
            box.m_6836_(0, named("Wood Slip"));
            box.m_6836_(1, named("Jade Slip"));
            box.m_6836_(2, named("Bamboo Slip"));
            FormationCorePlateBlockEntity plateEntity = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            // The flag is linked before the plate is filled with Qi and activated.
            plateEntity.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_STORAGE_FLAG.get());
            plateEntity.addQi(plateEntity.getMaxQi());
            plateEntity.tryActivate();
            BlockState state = ModBlocks.STORAGE_CORE.get().m_49966_();
            host.level.m_7731_(core, state, 3);
            // Moves the player two blocks east of the core, then uses the core's block state
            // directly so the storage menu opens.
            host.player.m_6021_(core.m_123341_() + 2.5, 64, core.m_123343_() + 0.5);
            state.m_60734_().m_6227_(state, host.level, core, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(core), Direction.UP, core, false));
            StorageNetworkMenu menu = assertInstanceOf(StorageNetworkMenu.class, host.player.f_36096_);
            // The expected order is alphabetical by name, not the container's slot order.
            assertEquals("Bamboo Slip", menu.m_38853_(0).m_7993_().m_41786_().getString());
            assertEquals("Jade Slip", menu.m_38853_(1).m_7993_().m_41786_().getString());
            assertEquals("Wood Slip", menu.m_38853_(2).m_7993_().m_41786_().getString());
        } finally {
            host.player.f_36096_ = host.player.f_36095_;
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            // Clears the blocks with the core first and the plate last.
            for (BlockPos p : new BlockPos[]{core, chest, flag, plate}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
