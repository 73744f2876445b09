/*
 * Checks JiangshiFeeding.feed on a jiangshi whose owner is set in its persistent data. A
 * stranger's feed and an item that is not essence are both refused without touching the stack. The
 * owner's essence takes one from the stack and raises both the cultivation progress and the
 * essence_chance credit. A fourth call passes a commit check that answers false and must leave the
 * stack as it was.
 */
package com.teldavo.cultivation.cultivation.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Only a jiangshi's owner may feed it blood essence; the meal is eaten and feeds its cultivation. */
class JiangshiFeedingTest {
    @Test
    void theOwnersBloodEssenceIsEatenAndAStrangersOrOtherFoodIsRefused() {
        Launcher host = TestHost.get();
        JiangshiEntity body = ModEntities.JIANGSHI.get().m_20615_(host.level);
        body.m_6034_(11_100, 80, 100);
        ServerPlayer stranger = new ServerPlayer(host.server, host.level, new GameProfile(UUID.nameUUIDFromBytes("jiangshi-stranger".getBytes()), "Stranger"));
        try {
            // Ownership is set by writing the player's UUID under JiangshiOrders.OWNER.
            body.getPersistentData().m_128362_(JiangshiOrders.OWNER, host.player.m_20148_());
            ItemStack essence = new ItemStack(ModItems.HUMAN_BLOOD_ESSENCE.get(), 3);
            assertFalse(JiangshiFeeding.feed(stranger, body, essence));
            assertFalse(JiangshiFeeding.feed(host.player, body, new ItemStack(ModItems.LOW_SPIRIT_STONE.get())));
            // Neither refusal used an essence, so all 3 remain.
            assertEquals(3, essence.m_41613_());

            long progress = body.data().getCultivationProgress();
            long chance = body.data().progression().credit("essence_chance");
            assertTrue(JiangshiFeeding.feed(host.player, body, essence));
            // One meal costs one item, so 3 becomes 2.
            assertEquals(2, essence.m_41613_());
            assertTrue(body.data().getCultivationProgress() > progress);
            assertTrue(body.data().progression().credit("essence_chance") > chance);
            // The commit check returns false, so feed reports false and the count stays at 2.
            assertFalse(JiangshiFeeding.feed(host.player, body, essence, () -> false), "a refused commit keeps the stack");
            assertEquals(2, essence.m_41613_());
        } finally {
            body.m_146870_();
        }
    }
}
