/*
 * Sticks two attach-mode fireball talismans on stone: one with the nearby-block-break trigger at
 * SUPPORT, and one with the nearby-explosion trigger at OTHER. A block 2 blocks from SUPPORT is
 * broken first by the owning player, which must leave the first talisman in place. The block is
 * then set again and broken by a fake player, which must remove the talisman. An explosion of
 * power 1 near OTHER must then remove the second talisman. Two ticks are run after each trigger
 * before the check, since firing waits for a server tick.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** Talismans stuck on blocks that listen for world events: a hostile breaking a block nearby, an explosion nearby; each fires on the next server tick. */
class TalismanTriggerEventRuntimeTest {
    /**
     * SUPPORT and OTHER are 30 blocks apart along x, so the break near SUPPORT and the explosion
     * near OTHER each reach only their own talisman.
     */
    private static final BlockPos SUPPORT = new BlockPos(35_200, 64, 100);
    private static final BlockPos OTHER = new BlockPos(35_230, 64, 100);

    /**
     * Returns the first live attachment anchored at the given block, or null if none was spawned;
     * the test's assertNotNull catches that case.
     */
    private static TalismanAttachmentEntity stick(Launcher host, BlockPos support, TalismanTriggerType trigger) {
        host.level.m_7731_(support, Blocks.f_50069_.m_49966_(), 3);
        TalismanExecutor.attachToBlock(host.player, InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ATTACH,
                List.of(trigger.glyphId(), TalismanGlyphCatalog.FIREBALL))), support, Direction.UP);
        for (Entity entity : host.level.entities()) {
            if (entity instanceof TalismanAttachmentEntity stuck && !stuck.m_213877_() && stuck.anchorBlockPos().equals(support)) return stuck;
        }
        return null;
    }

    /** A player breaks the block as the game does it: the break event, then the block goes. */
    private static void dig(Launcher host, BlockPos pos, ServerPlayer digger) {
        // post returns true when a listener cancels the break, so the block is removed only when
        // no handler cancelled it.
        if (!MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(host.level, pos, host.level.m_8055_(pos), digger))) {
            host.level.m_46953_(pos, false, digger);
        }
    }

    @Test
    void aNearbyHostileBlockBreakAndANearbyExplosionSetTheirTalismansOff() {
        Launcher host = TestHost.get();
        // The fake player has its own fixed UUID and name, which keeps it apart from the owning
        // test player.
        ServerPlayer thief = FakePlayerFactory.get(host.level, new GameProfile(new UUID(35_200L, 1L), "Digger"));
        BlockPos dug = SUPPORT.m_7918_(2, 0, 0);
        TalismanAttachmentEntity onBreak = null, onBlast = null;
        try {
            // Stands at x 35202.5, z 102.5, beside the dug block at x 35202.
            thief.m_6034_(35_202.5, 65, 102.5);
            host.level.m_7967_(thief);
            onBreak = stick(host, SUPPORT, TalismanTriggerType.NEARBY_BLOCK_BREAK);
            onBlast = stick(host, OTHER, TalismanTriggerType.NEARBY_EXPLOSION);
            assertNotNull(onBreak);
            assertNotNull(onBlast);
            host.level.m_7731_(dug, Blocks.f_50069_.m_49966_(), 3);

            dig(host, dug, host.player);
            host.tick(2);
            assertFalse(onBreak.m_213877_(), "its owner digging is no threat");
            // The owner's dig removed the block, so it is set again to give the second dig
            // something to break.
            host.level.m_7731_(dug, Blocks.f_50069_.m_49966_(), 3);
            dig(host, dug, thief);
            host.tick(2);
            assertTrue(onBreak.m_213877_(), "a hostile digging beside it sets it off");

            assertFalse(onBlast.m_213877_());
            // Centred 5 blocks along x from OTHER and above it at y 70.5, with no source entity,
            // power 1, no fire, and KEEP block interaction.
            new Explosion(host.level, null, OTHER.m_123341_() + 5.5, 70.5, OTHER.m_123343_() + 0.5, 1.0F, false, Explosion.BlockInteraction.KEEP).m_46061_();
            host.tick(2);
            assertTrue(onBlast.m_213877_(), "an explosion within reach sets it off");
        } finally {
            if (onBreak != null) onBreak.m_146870_();
            if (onBlast != null) onBlast.m_146870_();
            thief.m_146870_();
            // The dug position is cleared too, since the stone set there would otherwise stay
            // after the test.
            for (BlockPos pos : new BlockPos[]{SUPPORT, OTHER, dug}) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
