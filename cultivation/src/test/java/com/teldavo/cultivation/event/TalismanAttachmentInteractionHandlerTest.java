/*
 * Attaches an inscribed talisman to a block face and takes it back by posting a right-click on
 * that face. The player's inventory, position and the anchor block are saved, and a block is
 * placed at a fixed anchor. The talisman, in attach mode with a nearby-living trigger and an
 * explosion glyph, is first refused on the air above the anchor, then attached to its south face.
 * A right-click on that south face must be cancelled, remove the attachment and put exactly one
 * talisman back in the inventory. Finally, attachments near the anchor are removed and block,
 * position and every slot are restored.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** A talisman stuck on a block face stays there until its owner right-clicks that face to take it back. */
class TalismanAttachmentInteractionHandlerTest {
    private static final BlockPos ANCHOR = new BlockPos(4120, 75, 110);

    /**
     * Lists attachment entities still in the level; the test compares these counts with a
     * baseline, so attachments from elsewhere do not upset the checks.
     */
    private static List<TalismanAttachmentEntity> attachments(Launcher host) {
        List<TalismanAttachmentEntity> found = new ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : host.level.entities()) {
            if (entity instanceof TalismanAttachmentEntity attachment && !attachment.m_213877_()) {
                found.add(attachment);
            }
        }
        return found;
    }

    @Test
    void theOwnerTakesBackATalismanStuckOnABlockFaceByRightClickingIt() {
        Launcher host = TestHost.get();
        Inventory inventory = host.player.m_150109_();
        List<ItemStack> savedInventory = new ArrayList<>();
        // One entry per slot, in slot order, so the restore loop can put each back by index.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            savedInventory.add(inventory.m_8020_(slot).m_41777_());
        }
        Vec3 savedPos = host.player.m_20182_();
        BlockState savedBlock = host.level.m_8055_(ANCHOR);
        // The baseline is taken before anything is attached.
        int before = attachments(host).size();
        try {
            inventory.m_6211_();
            // The player stands one block up, centred on x, 1.5 blocks out from the anchor's south
            // face, in front of the face that will be clicked.
            host.player.m_6034_(ANCHOR.m_123341_() + 0.5D, ANCHOR.m_123342_() + 1.0D, ANCHOR.m_123343_() + 2.5D);
            host.level.m_7731_(ANCHOR, Blocks.f_50069_.m_49966_(), 3);
            ItemStack talisman = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ATTACH,
                    List.of(TalismanTriggerType.NEARBY_LIVING.glyphId(), TalismanGlyphCatalog.EXPLOSION)));
            // The position above the anchor is still air, so an attach to its up face must fail.
            assertFalse(TalismanExecutor.attachToBlock(host.player, talisman, ANCHOR.m_7494_(), Direction.UP), "air holds no talisman");
            assertTrue(TalismanExecutor.attachToBlock(host.player, talisman, ANCHOR, Direction.SOUTH));
            assertEquals(before + 1, attachments(host).size());

            // The hit point is the centre of the south face: x and y at plus 0.5, z at plus 1.0
            // where that face lies, with SOUTH as the side, matching the face used for attaching.
            PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(host.player, InteractionHand.MAIN_HAND, ANCHOR,
                    new BlockHitResult(new Vec3(ANCHOR.m_123341_() + 0.5D, ANCHOR.m_123342_() + 0.5D, ANCHOR.m_123343_() + 1.0D),
                            Direction.SOUTH, ANCHOR, false));
            MinecraftForge.EVENT_BUS.post(click);
            assertTrue(click.isCanceled(), "the click is taken by the talisman, not the block");
            assertEquals(before, attachments(host).size());
            // Talisman items are summed across every slot, so a return to any slot is found and a
            // double return would count more than 1.
            int returned = 0;
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                if (inventory.m_8020_(slot).m_41720_() instanceof InscribedTalismanItem) {
                    returned += inventory.m_8020_(slot).m_41613_();
                }
            }
            assertEquals(1, returned);
        } finally {
            for (TalismanAttachmentEntity attachment : attachments(host)) {
                // Only attachments within 3 blocks of the anchor are removed, leaving those
                // elsewhere in the level alone.
                if (attachment.m_20183_().m_123314_(ANCHOR, 3.0D)) {
                    attachment.m_146870_();
                }
            }
            host.level.m_7731_(ANCHOR, savedBlock, 3);
            host.player.m_6034_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_);
            // Each saved slot is written back by its index.
            for (int slot = 0; slot < savedInventory.size(); slot++) {
                inventory.m_6836_(slot, savedInventory.get(slot));
            }
        }
    }
}
