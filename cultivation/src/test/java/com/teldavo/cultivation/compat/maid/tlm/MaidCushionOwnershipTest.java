/*
 * Checks that MaidCushionOwnership.reclaim respects a break veto and a distance limit. A 3x3x3
 * patch around the maid is saved and laid out with a floor layer at y 69 and two layers above it.
 * She meditates so that a cushion from her backpack is placed, and its position is kept under
 * Cushion in her command tag. Reclaim is then tried with a listener that cancels every break, then
 * from 20 blocks away and finally from 10 blocks, where the cushion returns to slot 0. The finally
 * block unhooks the veto, clears seats and puts the saved blocks back.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** A maid takes her cushion back only when her owner's protection allows the break and she is within 16 blocks. */
class MaidCushionOwnershipTest {
    @Test
    void herCushionStaysWhileTheOwnersProtectionVetoesOrSheIsFarAway() {
        Launcher host = TestHost.get();
        MaidCultivationAccess.Provider previous = MaidCultivationAccess.provider();
        new MaidCultivationExtension();
        if ((host.level.m_46467_() + 1) % 1_200 == 0) host.tick(1);
        EntityMaid maid = new EntityMaid(host.level);
        maid.m_6034_(22_300.5, 70, 300.5);
        maid.m_21816_(host.player.m_20148_());
        host.level.m_7967_(maid);
        // There are 27 slots because x and z run from -1 to 1 and y runs from 69 to 71. Restore
        // repeats the same loop order, so each block returns to its own place.
        BlockState[] saved = new BlockState[27];
        int i = 0;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 69; y <= 71; y++) {
            BlockPos pos = new BlockPos(22_300 + x, y, 300 + z);
            saved[i++] = host.level.m_8055_(pos);
            // The y 69 layer gets one block and the two layers above get another, giving the same
            // floor-and-room layout as the bridge test's floor helper.
            host.level.m_7731_(pos, (y == 69 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 3);
        }
        // The listener cancels every break event while registered, and it is registered only
        // around the first reclaim.
        Consumer<BlockEvent.BreakEvent> veto = e -> e.setCanceled(true);
        try {
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
            MaidCultivationState state = MaidCultivationAccess.find(maid);
            IItemHandler backpack = MaidCultivationAccess.inventory(maid);
            backpack.insertItem(0, new ItemStack(ModItems.CUSHION.get()), false);
            MaidCushionOwnership.meditate(maid, state, host.level.m_46467_());
            // The cushion's position is read back from the Pos entry of her Cushion receipt.
            BlockPos cushion = BlockPos.m_122022_(state.command().m_128469_("Cushion").m_128454_("Pos"));

            // The veto is added only for this call, so the later reclaims see breaks that are not
            // cancelled.
            MinecraftForge.EVENT_BUS.addListener(veto);
            MaidCushionOwnership.reclaim(maid, state);
            MinecraftForge.EVENT_BUS.unregister(veto);
            assertInstanceOf(CushionBlock.class, host.level.m_8055_(cushion).m_60734_(), "the owner's protection vetoes the pickup");
            assertTrue(state.command().m_128441_("Cushion"), "her receipt waits");

            // This spot is 20 blocks along x from where she meditated, past the 16-block limit.
            maid.m_6034_(22_320.5, 70, 300.5);
            MaidCushionOwnership.reclaim(maid, state);
            assertInstanceOf(CushionBlock.class, host.level.m_8055_(cushion).m_60734_(), "20 blocks away she leaves it");
            assertTrue(state.command().m_128441_("Cushion"));

            // This spot is 10 blocks from where she meditated, inside the limit, so the break goes
            // through and the item returns.
            maid.m_6034_(22_310.5, 70, 300.5);
            MaidCushionOwnership.reclaim(maid, state);
            assertTrue(host.level.m_8055_(cushion).m_60795_(), "within 16 blocks she takes it back");
            assertEquals(ModItems.CUSHION.get(), backpack.getStackInSlot(0).m_41720_());
        } finally {
            // Unregistering again covers an assertion that failed while the veto was still
            // registered.
            MinecraftForge.EVENT_BUS.unregister(veto);
            maid.m_8127_();
            // Copying the entity list lets seats be removed from the level while looping.
            for (Entity seat : new ArrayList<>(host.level.entities())) {
                if (seat instanceof SeatEntity) {
                    seat.m_146870_();
                    host.level.entities().remove(seat);
                }
            }
            // The counter is reset and the loop order repeated, so each saved state lands on the
            // position it came from.
            i = 0;
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 69; y <= 71; y++) {
                host.level.m_7731_(new BlockPos(22_300 + x, y, 300 + z), saved[i++], 3);
            }
            maid.m_146870_();
            host.level.entities().remove(maid);
            MinecraftForge.EVENT_BUS.unregister(TlmMaidBridge.INSTANCE);
            MaidCultivationAccess.install(previous);
        }
    }
}
