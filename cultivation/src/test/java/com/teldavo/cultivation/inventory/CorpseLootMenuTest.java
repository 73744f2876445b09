/*
 * Checks that searching a corpse opens a CorpseLootMenu tied to that corpse's entity id, and that
 * the menu closes when the corpse is discarded. It also sends the corpse's open data through a
 * buffer and rebuilds the client-side menu from it. The finally block closes any menu still open,
 * discards the corpse, puts back the player's position and health, and runs one tick.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CorpseLootMenuTest {
    @Test
    void searchingACorpseOpensItsLootUntilTheCorpseIsGone() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        float health = host.player.m_21223_();
        // The health is saved above and set again in finally, so this change does not carry over
        // to other tests.
        host.player.m_21153_(host.player.m_21233_());
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(host.level);
        try {
            corpse.m_6034_(12160.5D, 70.0D, 170.5D);
            host.level.m_7967_(corpse);
            // The player stands one block east of the corpse.
            host.player.m_6034_(12161.5D, 70.0D, 170.5D);
            assertEquals(InteractionResult.CONSUME, corpse.m_6096_(host.player, InteractionHand.MAIN_HAND));
            CorpseLootMenu menu = assertInstanceOf(CorpseLootMenu.class, host.player.f_36096_);
            assertEquals(corpse.m_19879_(), menu.corpseEntityId());
            // A search with the off hand returns PASS, so one click with both hands opens only one
            // menu.
            assertEquals(InteractionResult.PASS, corpse.m_6096_(host.player, InteractionHand.OFF_HAND));

            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            corpse.writeLootMenuOpenData(buf);
            // The data written by the corpse is read back the way the client would read it, here
            // with window id 9.
            CorpseLootMenu client = CorpseLootMenu.fromNetwork(9, host.player.m_150109_(), buf);
            assertEquals(corpse.m_19879_(), client.corpseEntityId());
            // There are ROWS rows of 9 loot slots, followed by the player's 36 inventory slots.
            assertEquals(CorpseLootMenu.ROWS * 9 + 36, client.f_38839_.size());

            corpse.m_146870_();
            // Once the corpse is discarded, the open menu is the player's own inventory menu
            // again.
            assertSame(host.player.f_36095_, host.player.f_36096_, "the loot closes with the corpse");
        } finally {
            // The menu is closed only if something other than the player's own inventory menu is
            // still open.
            if (host.player.f_36096_ != host.player.f_36095_) host.player.m_6915_();
            corpse.m_146870_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_21153_(health);
            // One tick after the cleanup, so the discard and the move take effect before the next
            // test.
            host.tick(1);
        }
    }
}
