/*
 * Checks that a storage bag emptied onto a storage core fills chests measured from the formation's
 * core plate, not from its flag. A plate and a low storage flag are placed, the flag is linked
 * with radius 3, and the plate is filled with qi and activated. A core then goes above the plate,
 * and a bag holding 5 items is used on that core. Two chests tell the cases apart: one 2 blocks
 * from the plate and one 3 from the flag but 6 from the plate. With radius 3, only the first lies
 * inside a sphere around the plate, while a sphere around the flag would take in both.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A storage formation's sphere stands around its core plate: the flag only names its radius. */
class StorageNetworkTest {
    @Test
    void aBagEmptiedOnTheStorageCoreFillsTheChestsAroundThePlateNotAroundTheFlag() {
        Launcher host = TestHost.get();
        BlockPos plate = new BlockPos(64010, 64, 20), flag = plate.m_122013_(3), core = plate.m_7494_();
        BlockPos near = plate.m_122030_(2), farFromPlate = flag.m_122013_(3);
        // The item in the main hand is kept so the finally block can put it back after the bag
        // replaces it.
        ItemStack saved = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            host.level.m_7731_(plate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_(), 3);
            host.level.m_7731_(near, Blocks.f_50087_.m_49966_(), 3);
            host.level.m_7731_(farFromPlate, Blocks.f_50087_.m_49966_(), 3);
            FormationCorePlateBlockEntity plateEntity = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            plateEntity.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_STORAGE_FLAG.get());
            plateEntity.setFlagEffectRadius(flag, 3);
            // Fills qi to getMaxQi() so activation cannot be refused for lack of qi, and the
            // SUCCESS check below depends on that.
            plateEntity.addQi(plateEntity.getMaxQi());
            assertEquals(FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS, plateEntity.tryActivate().kind());
            // The core goes on only after activation reports SUCCESS, so the formation under it is
            // already active when the bag is used.
            host.level.m_7731_(core, ModBlocks.STORAGE_CORE.get().m_49966_(), 3);

            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            // The bag's contents are built in a container sized for the LOW tier and written into
            // the bag stack with saveContainer. Slot 0 holds the 5 items the chest should end up
            // with.
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
            StorageBagItem.saveContainer(bag, contents);
            host.player.m_21008_(InteractionHand.MAIN_HAND, bag);
            // This player setting is switched on for the use and switched back off in the finally
            // block.
            host.player.m_20260_(true);
            bag.m_41720_().m_6225_(new UseOnContext(host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(core), Direction.UP, core, false)));

            assertTrue(StorageBagItem.loadContainer(bag, ItemTier.LOW).m_7983_(), "the bag is emptied");
            // All 5 items must land in slot 0 of the near chest, so the transfer neither splits
            // them nor sends any to the far chest.
            assertEquals(5, ((Container) host.level.m_7702_(near)).m_8020_(0).m_41613_(), "the chest 2 blocks from the plate");
            assertTrue(((Container) host.level.m_7702_(farFromPlate)).m_7983_(), "a chest 3 blocks from the flag but 6 from the plate");
        } finally {
            host.player.m_20260_(false);
            host.player.m_21008_(InteractionHand.MAIN_HAND, saved);
            host.player.m_36335_().m_41524_(ModItems.STORAGE_BAG_LOW.get(), 0);
            // Every placed position is reset, even when an assertion fails midway.
            for (BlockPos p : new BlockPos[]{core, near, farFromPlate, flag, plate}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
