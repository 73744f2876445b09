/*
 * Sticks an attach-mode talisman (nearby-living trigger plus poison) on top of a stone block, then
 * posts two left-click-block START events for that block. The first is posted with pitch 0 and
 * must leave the paper in place; the second is posted with pitch 90 and must remove it. Both
 * events name the same block and face, so only the player's look differs, which shows that removal
 * depends on the look reaching the paper rather than on the clicked block. The anchor block, the
 * paper and the player's position are put back afterwards.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Left-clicking a paper stuck on a block, as the player's look ray meets it, takes the paper off; a look that misses it leaves it. */
class TalismanPaperLeftClickTest {
    /**
     * Coordinates of its own, apart from those the other talisman tests use, so the entity scan
     * below meets only this paper.
     */
    private static final BlockPos ANCHOR = new BlockPos(96_700, 64, 60);

    @Test
    void aLeftClickThatLooksAtThePaperTakesItOff() {
        Launcher host = TestHost.get();
        Vec3 savedPos = host.player.m_20182_();
        TalismanAttachmentEntity paper = null;
        try {
            host.level.m_7731_(ANCHOR, Blocks.f_50069_.m_49966_(), 3);
            // The player stands 2 blocks above the anchor, centred on it, so a look straight down
            // passes over the paper on the block's top face.
            host.player.m_7678_(ANCHOR.m_123341_() + 0.5D, ANCHOR.m_123342_() + 2.0D, ANCHOR.m_123343_() + 0.5D, 0.0F, 0.0F);
            assertTrue(TalismanExecutor.attachToBlock(host.player, InscribedTalismanItem.create(TalismanPlan.current(
                    TalismanUseMode.ATTACH, List.of(TalismanTriggerType.NEARBY_LIVING.glyphId(), TalismanGlyphCatalog.POISON))),
                    ANCHOR, Direction.UP));
            // attachToBlock returns only a boolean, so the spawned paper is found by scanning for
            // an attachment anchored at ANCHOR; if several match, the last one wins.
            for (Entity entity : host.level.entities()) {
                if (entity instanceof TalismanAttachmentEntity stuck && stuck.anchorBlockPos().equals(ANCHOR)) paper = stuck;
            }
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(host.player, ANCHOR, Direction.UP,
                    PlayerInteractEvent.LeftClickBlock.Action.START));
            assertFalse(paper.m_213877_(), "looking away, the click does not reach the paper");

            // Only the pitch changes, to 90; position and yaw stay as they were for the first
            // click.
            host.player.m_146926_(90.0F);
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(host.player, ANCHOR, Direction.UP,
                    PlayerInteractEvent.LeftClickBlock.Action.START));
            assertTrue(paper.m_213877_(), "looking down at it, the click takes it off");
        } finally {
            // The null check covers a failure that happens before the scan has found the paper.
            if (paper != null) paper.m_146870_();
            host.level.m_7731_(ANCHOR, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, 0.0F, 0.0F);
        }
    }
}
