/*
 * Places a hover pillar holding one item, stands the player in front of it facing it, and sends
 * two use requests through the channel. The first names a neighbouring position, the second names
 * the pillar itself. Only the request for the looked-at pillar empties its slot, and the item must
 * then appear among the player's first 36 inventory slots. Afterwards the player is moved back and
 * the block is reset.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.technology.TechBlockEntity;
import com.teldavo.cultivation.technology.TechContent;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Taking the item shown above a hover pillar: only the pillar the player really looks at answers. */
class HoverUsePacketTest {
    @Test
    void theLookedAtPillarHandsItsItemBackAndAnotherPositionIsIgnored() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(39500, 64, 300);
        Vec3 home = host.player.m_20182_();
        try {
            host.level.m_7731_(pos, TechContent.BLOCKS.get("tiangong_hover_pillar").get().m_49966_(), 3);
            TechBlockEntity pillar = (TechBlockEntity) host.level.m_7702_(pos);
            pillar.items.setStackInSlot(0, new ItemStack(Items.f_42415_));
            // The player stands centred on X, 2.5 blocks toward negative Z and 0.12 below the
            // pillar's base. With both angles set to zero on the next two lines, the view runs
            // along positive Z toward the pillar.
            host.player.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_() - 0.12, pos.m_123343_() - 2.5);
            host.player.m_146922_(0.0F);
            host.player.m_146926_(0.0F);

            // Names a neighbouring position instead of the pillar, so the slot must keep its item.
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new HoverUsePacket(pos.m_122029_()));
            assertEquals(Items.f_42415_, pillar.items.getStackInSlot(0).m_41720_(), "a position the player does not look at is ignored");
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new HoverUsePacket(pos));
            assertTrue(pillar.items.getStackInSlot(0).m_41619_(), "the pillar gives up its item");
            boolean held = false;
            // Scans slots 0 to 35 for the returned item.
            for (int i = 0; i < 36; i++) held |= host.player.m_150109_().m_8020_(i).m_150930_(Items.f_42415_);
            assertTrue(held, "into the player's inventory");
        } finally {
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
