/*
 * Tests that a left click with a sword fires Sword Aura. The player gets the realm, the spell
 * enabled, 1000 Qi and a sword in the main hand, and one tick syncs this. LeftClickEmpty and then
 * a LeftClickBlock START and STOP pair are posted on the Forge event bus for the client player.
 * Counting auras in the server level must show one after the air click and exactly one more after
 * the block pair.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/**
 * A left click with a sword fires the Sword Aura of a player who has it on: into the air, or as a
 * click on a block starts (not as it stops).
 */
class SwordAuraClickClientJobTest {
    @Test
    void aLeftClickWithASwordFiresTheAura() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.learnSpell(Spell.SWORD_AURA);
        data.setSpellEnabled(Spell.SWORD_AURA, true);
        data.setCurrentQi(1000L);
        CapabilityEvents.syncToClient(host.player);
        // The host's registry holds no vanilla items, so the sword goes in the hand directly.
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42425_));
        host.run("tick 1");
        // The events are posted with the client's player, as real client input would be, and it is
        // read only after the sync tick.
        var local = Minecraft.m_91087_().f_91074_;
        // The clicked block is the one under the player's position, hit on its top face.
        BlockPos below = host.player.m_20183_().m_7495_();

        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(local));
        assertEquals(1L, auras(host), "a click into the air fires");
        // Qi is read after the air click to confirm that the cost was taken. The block click's
        // cost is not checked.
        long qi = data.getCurrentQi();
        assertTrue(qi < 1000L, "and pays its Qi");
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(local, below, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START));
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(local, below, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.STOP));
        // The total is two: the START click adds one aura and the STOP click adds none.
        assertEquals(2L, auras(host), "a block click fires once, as it starts");
    }

    /**
     * Counts SwordAuraEntity instances in the server level, skipping those for which m_213877_ is
     * true.
     */
    private static long auras(Launcher host) {
        long count = 0;
        for (var entity : host.level.entities()) {
            if (entity instanceof SwordAuraEntity && !entity.m_213877_()) count++;
        }
        return count;
    }
}
