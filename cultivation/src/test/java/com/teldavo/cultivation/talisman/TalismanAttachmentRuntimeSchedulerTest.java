/*
 * Attaches a talisman to a block with a NEARBY_LIVING trigger and a POISON glyph, then checks its
 * life over three rounds of 12 ticks. With no one near, exactly one attachment stays. Once a
 * zombie stands 3.5 blocks away, the zombie is poisoned and the attachment is gone. After the
 * poison is cleared, it does not come back. The finally block discards any attachment left near
 * ANCHOR, discards the zombie, restores the anchor block and the player's position, and rebuilds
 * the player's persistent data from a snapshot.
 */
package com.teldavo.cultivation.talisman;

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
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A talisman stuck to a block with a nearby-living trigger waits, then fires once at a hostile that comes within six blocks. */
class TalismanAttachmentRuntimeSchedulerTest {
    private static final BlockPos ANCHOR = new BlockPos(4340, 70, 330);

    /**
     * Scans every entity for attachments that are not removed and lie within 3.0 of ANCHOR; the
     * assertions and the cleanup both use it.
     */
    private static List<TalismanAttachmentEntity> attachmentsNear(Launcher host) {
        List<TalismanAttachmentEntity> found = new ArrayList<>();
        for (Entity entity : host.level.entities()) {
            if (entity instanceof TalismanAttachmentEntity attachment && !attachment.m_213877_()
                    && attachment.m_20183_().m_123314_(ANCHOR, 3.0D)) {
                found.add(attachment);
            }
        }
        return found;
    }

    @Test
    void aNearbyLivingTrapWaitsAndThenPoisonsTheFirstHostileInRangeOnce() {
        Launcher host = TestHost.get();
        BlockState savedBlock = host.level.m_8055_(ANCHOR);
        Vec3 savedPos = host.player.m_20182_();
        // A copy of the persistent data is taken before the talisman runs, so anything the
        // talisman writes there can be undone.
        CompoundTag persistent = host.player.getPersistentData().m_6426_();
        Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
        try {
            // The player stands 10.5 blocks from ANCHOR along x, farther than the six blocks in
            // which the trap fires.
            host.player.m_6034_(ANCHOR.m_123341_() - 10.5D, ANCHOR.m_123342_() + 1.0D, ANCHOR.m_123343_() + 0.5D);
            host.level.m_7731_(ANCHOR, Blocks.f_50069_.m_49966_(), 3);
            // The plan lists the NEARBY_LIVING trigger glyph first and POISON second, in ATTACH
            // mode, and is stuck on ANCHOR's UP face.
            assertTrue(TalismanExecutor.attachToBlock(host.player, InscribedTalismanItem.create(TalismanPlan.current(
                    TalismanUseMode.ATTACH, List.of(TalismanTriggerType.NEARBY_LIVING.glyphId(), TalismanGlyphCatalog.POISON))),
                    ANCHOR, Direction.UP));
            host.tick(12);
            assertEquals(1, attachmentsNear(host).size(), "with nobody near, the trap waits");

            zombie.m_21557_(true);
            // At 3.5 blocks along x from ANCHOR, the zombie is inside the six-block range.
            zombie.m_7678_(ANCHOR.m_123341_() + 3.5D, ANCHOR.m_123342_() + 1.0D, ANCHOR.m_123343_() + 0.5D, 0.0F, 0.0F);
            host.level.m_7967_(zombie);
            host.tick(12);
            assertTrue(zombie.m_21023_(MobEffects.f_19614_), "the hostile in range is poisoned");
            assertTrue(attachmentsNear(host).isEmpty(), "the trap is spent");
            // Removing the poison and ticking again shows whether a spent trap fires a second
            // time.
            zombie.m_21195_(MobEffects.f_19614_);
            host.tick(12);
            assertFalse(zombie.m_21023_(MobEffects.f_19614_), "it fires only once");
        } finally {
            attachmentsNear(host).forEach(Entity::m_146870_);
            zombie.m_146870_();
            host.level.m_7731_(ANCHOR, savedBlock, 3);
            host.player.m_6034_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_);
            // Every key is removed before the saved copy is merged back, because a merge alone
            // would keep keys the test added.
            for (String key : List.copyOf(host.player.getPersistentData().m_128431_())) {
                host.player.getPersistentData().m_128473_(key);
            }
            host.player.getPersistentData().m_128391_(persistent);
        }
    }
}
