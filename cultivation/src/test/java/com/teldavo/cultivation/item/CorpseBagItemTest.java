/*
 * Captures a spawned corpse into a corpse bag, then releases it by using the bag on a block.
 * Capture must mark the bag as filled and remove the corpse from the level, and a second capture
 * into the full bag must return PASS. The release must empty the bag and leave a corpse standing
 * on the clicked block. The released entity is found by comparing the level's entities before and
 * after the use. The finally block discards both corpses, restores the player's position and held
 * item, and ticks once.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CorpseBagItemTest {
    @Test
    void aBagStowsACorpseAndSetsItDownBesideTheClickedBlock() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(host.level);
        Entity released = null;
        try {
            corpse.m_6034_(12080.5D, 70.0D, 90.5D);
            host.level.m_7967_(corpse);
            host.player.m_6034_(12082.5D, 70.0D, 90.5D);
            ItemStack bag = new ItemStack(ModItems.CORPSE_BAG.get());
            host.player.m_21008_(InteractionHand.MAIN_HAND, bag);

            // capture is called directly with the corpse, not through an interaction event.
            assertEquals(InteractionResult.CONSUME, CorpseBagItem.capture(host.player, corpse, InteractionHand.MAIN_HAND));
            assertTrue(CorpseBagItem.filled(bag));
            assertTrue(corpse.m_213877_());
            // The same corpse, now removed, is offered again, and the filled bag refuses it with
            // PASS.
            assertEquals(InteractionResult.PASS, CorpseBagItem.capture(host.player, corpse, InteractionHand.MAIN_HAND),
                    "a full bag takes nothing more");

            BlockPos floor = new BlockPos(12084, 69, 90);
            UseOnContext click = new UseOnContext(host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false));
            List<Entity> before = List.copyOf(host.level.entities());
            assertEquals(InteractionResult.CONSUME, bag.m_41720_().m_6225_(click));
            assertFalse(CorpseBagItem.filled(bag));
            for (Entity entity : host.level.entities()) {
                // If more than one entity appeared, the last one seen is kept.
                if (!before.contains(entity)) released = entity;
            }
            assertInstanceOf(CorpseEntity.class, released);
            assertEquals(floor.m_7494_(), released.m_20183_());
        } finally {
            // The original corpse is discarded too, in case the capture failed before removing it.
            corpse.m_146870_();
            // The released corpse is discarded only if one was found, since the release can fail
            // first.
            if (released != null) released.m_146870_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
            host.tick(1);
        }
    }
}
