/*
 * Uses the first registered bingyong token on the top face of a floor block. The token must be
 * spent and go on cooldown, and a BingyongEntity must stand on the block. The new entity is found
 * by comparing the level's entities before and after the use. Health, position and the held item
 * are saved first and restored in finally. The floor block and the token's cooldown are also
 * cleared there.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BingyongItemTest {
    @Test
    void aTokenUsedOnABlockSummonsItsSoldierOnTopAndIsSpent() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        // The current health is saved before it is filled to the maximum, so finally can restore
        // it.
        float health = host.player.m_21223_();
        host.player.m_21153_(host.player.m_21233_());
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        BlockPos floor = new BlockPos(12090, 69, 100);
        Entity summoned = null;
        try {
            host.level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
            host.player.m_6034_(12092.5D, 70.0D, 100.5D);
            BingyongItem item = (BingyongItem) ModItems.BINGYONG_ITEMS.get(0).get();
            ItemStack token = new ItemStack(item);
            host.player.m_21008_(InteractionHand.MAIN_HAND, token);
            // A snapshot copy of the entity list, so the summoned entity can be found without
            // knowing its id.
            List<Entity> before = List.copyOf(host.level.entities());
            UseOnContext click = new UseOnContext(host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false));
            assertEquals(InteractionResult.CONSUME, item.m_6225_(click));
            assertTrue(token.m_41619_());
            assertTrue(host.player.m_36335_().m_41519_(item));
            for (Entity entity : host.level.entities()) {
                // If more than one entity appeared, the last one seen is kept.
                if (!before.contains(entity)) summoned = entity;
            }
            assertNotNull(summoned);
            BingyongEntity soldier = assertInstanceOf(BingyongEntity.class, summoned);
            // The soldier's y must be the floor's y plus one, 69 + 1 = 70, to within 1e-6.
            assertEquals(floor.m_123342_() + 1.0D, soldier.m_20186_(), 1.0E-6);
        } finally {
            // The entity is discarded only if one was found, because the use can fail before any
            // summon.
            if (summoned != null) summoned.m_146870_();
            host.player.m_36335_().m_41527_(ModItems.BINGYONG_ITEMS.get(0).get());
            host.level.m_7731_(floor, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_21153_(health);
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
            host.tick(1);
        }
    }
}
