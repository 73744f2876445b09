/*
 * Uses an active talisman whose glyphs are regeneration followed by delay. Right after use the
 * effect must be absent while the player's entry in TalismanPersistentExecutionSavedData counts
 * one pending execution. After 90 ticks the effect is still absent; after 15 more, 105 in total,
 * it is present and the pending count is zero. The finally block clears the owner's schedule so
 * that a failed run leaves nothing queued for later tests.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A delayed talisman waits in the level's persistent schedule and fires when its five seconds are up. */
class TalismanPersistentExecutionSavedDataTest {
    @Test
    void aDelayGlyphHoldsTheEffectInTheScheduleForFiveSeconds() {
        Launcher host = TestHost.get();
        CompoundTag persistent = host.player.getPersistentData().m_6426_();
        try {
            // Regeneration is removed before use, so its later presence can only come from the
            // delayed talisman.
            host.player.m_21195_(MobEffects.f_19605_);
            ItemStack delayed = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE,
                    List.of(TalismanGlyphCatalog.REGENERATION, TalismanGlyphCatalog.DELAY)));
            host.player.m_21008_(InteractionHand.MAIN_HAND, delayed);
            assertEquals(InteractionResult.CONSUME,
                    delayed.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19089_());
            assertFalse(host.player.m_21023_(MobEffects.f_19605_));
            // The count is keyed by the player's UUID, so only this owner's pending entries are
            // seen.
            assertEquals(1, TalismanPersistentExecutionSavedData.pendingForOwnerForGameTest(host.server, host.player.m_20148_()));
            // At 20 ticks per second, 90 ticks is 4.5 seconds, short of five; the next 15 bring
            // the total to 105, or 5.25 seconds, past it with a little slack.
            host.tick(90);
            assertFalse(host.player.m_21023_(MobEffects.f_19605_), "not before five seconds");
            host.tick(15);
            assertTrue(host.player.m_21023_(MobEffects.f_19605_));
            assertEquals(0, TalismanPersistentExecutionSavedData.pendingForOwnerForGameTest(host.server, host.player.m_20148_()));
        } finally {
            // Clears the owner's entries in every case, including one left queued when an
            // assertion failed before it fired.
            TalismanPersistentExecutionSavedData.clearOwnerForGameTest(host.server, host.player.m_20148_());
            host.player.m_21195_(MobEffects.f_19605_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            for (String key : List.copyOf(host.player.getPersistentData().m_128431_())) {
                host.player.getPersistentData().m_128473_(key);
            }
            host.player.getPersistentData().m_128391_(persistent);
        }
    }
}
