/*
 * Checks that the command packet orders the player's ice soldiers only while the command banner is
 * in the main hand. The test lays a stone block and uses the first bingyong item on it, then picks
 * out the summoned soldier as the entity that was not there before. A zombie is spawned ten blocks
 * along +x and the player is turned to face it. With an empty hand the soldier gets no target.
 * With the banner it gets order 1 and the zombie's UUID. Cleanup discards both entities, removes
 * the floor and restores the player's position and view.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.item.BingyongItem;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The command banner's key: the player's ice soldiers are sent at the creature the player looks at, only with the banner in hand. */
class BingyongCommandPacketTest {
    @Test
    void theSquadIsSentAtTheCreatureInSightOnlyWithTheBannerInHand() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        float yaw = host.player.m_146908_(), pitch = host.player.m_146909_();
        BlockPos floor = new BlockPos(36700, 69, 50);
        Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
        BingyongEntity soldier = null;
        try {
            host.level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
            host.player.m_6034_(36702.5, 70.0, 50.5);
            BingyongItem item = (BingyongItem) ModItems.BINGYONG_ITEMS.get(0).get();
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
            // A snapshot taken before the use, so the summoned soldier can be found afterwards as
            // the new entity.
            List<Entity> before = List.copyOf(host.level.entities());
            item.m_6225_(new UseOnContext(host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false)));
            for (Entity entity : host.level.entities()) {
                // assertInstanceOf fails if any new entity is not a BingyongEntity; if several
                // appear, the last one found is kept.
                if (!before.contains(entity)) soldier = assertInstanceOf(BingyongEntity.class, entity);
            }
            // The zombie stands ten blocks east at the player's height, so a yaw of -90 and a
            // pitch of 0 aim straight at it.
            zombie.m_6034_(36712.5, 70.0, 50.5);
            host.level.m_7967_(zombie);
            host.player.m_146922_(-90.0F); // facing +x, at the zombie
            host.player.m_146926_(0.0F);
            // Empties the hand first, so the banner requirement is tested before a valid order is
            // sent.
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            ModNetwork.CHANNEL.sendToServer(new BingyongCommandPacket());
            assertNull(soldier.commandedTarget(), "no banner, no order");
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COMMAND_BANNER.get()));
            ModNetwork.CHANNEL.sendToServer(new BingyongCommandPacket());
            // The banner order must set order 1 and record the zombie's UUID as the target.
            assertEquals(1, soldier.order());
            assertEquals(zombie.m_20148_(), soldier.commandedTarget());
        } finally {
            // soldier stays null if no new entity was found, so the discard is guarded.
            if (soldier != null) soldier.m_146870_();
            zombie.m_146870_();
            host.player.m_36335_().m_41527_(ModItems.BINGYONG_ITEMS.get(0).get());
            host.player.m_36335_().m_41527_(ModItems.COMMAND_BANNER.get());
            host.level.m_7731_(floor, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_146922_(yaw);
            host.player.m_146926_(pitch);
            // One tick after cleanup lets the level process the removals before the host is
            // reused.
            host.tick(1);
        }
    }
}
