/*
 * Sticks a TAMPER talisman with a FIREBALL glyph on the block at CHEST and fires right-click
 * events at that block from two actors. The use handler takes the event and only acts on it on a
 * later server tick, so each use is followed by two host ticks. Use by the owner must leave the
 * attachment in place. Use by a fake-player thief leaves it in place at first and removes it after
 * two ticks. The finally block discards the attachment and the thief and overwrites CHEST.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** A tamper talisman stuck on a block goes off when someone hostile uses that block, on the next server tick; its owner's use does not set it off. */
class TalismanBlockInteractionTriggerRuntimeTest {
    private static final BlockPos CHEST = new BlockPos(35_100, 64, 100);

    /**
     * use only posts a RightClickBlock event for CHEST's north face on the Forge bus; it runs no
     * real interaction, so the talisman's handlers are the only ones tested.
     */
    private static void use(ServerPlayer actor) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(actor, InteractionHand.MAIN_HAND, CHEST,
                new BlockHitResult(Vec3.m_82512_(CHEST), Direction.NORTH, CHEST, false)));
    }

    @Test
    void aHostileUseOfTheSupportSetsTheTamperTalismanOffAndTheOwnersDoesNot() {
        Launcher host = TestHost.get();
        // A UUID built from fixed numbers gives the thief the same identity on every run, one that
        // differs from the owner's.
        ServerPlayer thief = FakePlayerFactory.get(host.level, new GameProfile(new UUID(35_100L, 1L), "Thief"));
        TalismanAttachmentEntity attachment = null;
        try {
            host.level.m_7731_(CHEST, Blocks.f_50069_.m_49966_(), 3);
            thief.m_6034_(35_100.5, 64, 98.5);
            host.level.m_7967_(thief);
            ItemStack talisman = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ATTACH,
                    List.of(TalismanTriggerType.TAMPER.glyphId(), TalismanGlyphCatalog.FIREBALL)));
            assertTrue(TalismanExecutor.attachToBlock(host.player, talisman, CHEST, Direction.UP));
            // The attachment is found by its anchor position, and the test requires that it is
            // registered as a block interaction trigger.
            for (Entity entity : host.level.entities()) {
                if (entity instanceof TalismanAttachmentEntity stuck && stuck.anchorBlockPos().equals(CHEST)) attachment = stuck;
            }
            assertTrue(attachment != null && attachment.isBlockInteractionTrigger());
            // The owner's use comes first, followed by two ticks, so any deferred handling of it
            // has run before the check.
            use(host.player);
            host.tick(2);
            assertFalse(attachment.m_213877_(), "the owner's own use is no tampering");
            use(thief);
            // Checked right after the thief's use and before any tick, so the check shows the
            // handling is deferred.
            assertFalse(attachment.m_213877_(), "the use is offered on the next server tick");
            host.tick(2);
            assertTrue(attachment.m_213877_(), "a hostile use sets it off");
        } finally {
            if (attachment != null) attachment.m_146870_();
            thief.m_146870_();
            host.level.m_7731_(CHEST, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
