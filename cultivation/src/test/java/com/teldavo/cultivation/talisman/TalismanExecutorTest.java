/*
 * Uses inscribed talismans through their item's use method with the player holding them in the
 * main hand. The first test checks that an ACTIVE regeneration talisman returns CONSUME, applies
 * regeneration and spends one of two papers. It also checks that a PASSIVE ON_HURT talisman
 * returns PASS and keeps its count. The second test checks that an ACTIVE fireball launches
 * exactly one TalismanProjectileEntity ahead of the player along the aim and leaves the hand
 * empty. Both tests rebuild the player's persistent data from a snapshot and clear the hand
 * afterwards.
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
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import host.Launcher;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Using a sealed talisman runs its compiled plan once and spends the paper. */
class TalismanExecutorTest {
    @Test
    void anActiveTalismanRunsItsPlanOnUseAndAPassiveOneDoesNot() {
        Launcher host = TestHost.get();
        // The snapshot is taken before any talisman runs, so the finally block can undo whatever
        // the plans write into persistent data.
        net.minecraft.nbt.CompoundTag persistent = host.player.getPersistentData().m_6426_();
        try {
            // Any regeneration the player already has is removed first, so the assertion below can
            // only pass if the talisman applied it.
            host.player.m_21195_(MobEffects.f_19605_);
            ItemStack talismans = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE,
                    List.of(TalismanGlyphCatalog.REGENERATION)));
            // A stack of two shows consumption as a count of 1 rather than an empty hand.
            talismans.m_41764_(2);
            host.player.m_21008_(InteractionHand.MAIN_HAND, talismans);
            InteractionResult used = talismans.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19089_();
            assertEquals(InteractionResult.CONSUME, used);
            assertTrue(host.player.m_21023_(MobEffects.f_19605_), "the regeneration glyph reaches the user");
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());

            ItemStack passive = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.PASSIVE,
                    List.of(TalismanTriggerType.ON_HURT.glyphId(), TalismanGlyphCatalog.REGENERATION)));
            // A PASSIVE plan with an ON_HURT trigger must still produce an item, or the PASS check
            // below would not test anything.
            assertFalse(passive.m_41619_());
            host.player.m_21008_(InteractionHand.MAIN_HAND, passive);
            // A passive talisman declines use with PASS and keeps its count of 1.
            assertEquals(InteractionResult.PASS, passive.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19089_());
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        } finally {
            // Every key is removed before the snapshot is merged back, so keys added during the
            // test do not survive.
            for (String key : java.util.List.copyOf(host.player.getPersistentData().m_128431_())) {
                host.player.getPersistentData().m_128473_(key);
            }
            host.player.getPersistentData().m_128391_(persistent);
            host.player.m_21195_(MobEffects.f_19605_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aFireballTalismanLaunchesATalismanProjectileAlongTheAim() {
        Launcher host = TestHost.get();
        net.minecraft.nbt.CompoundTag persistent = host.player.getPersistentData().m_6426_();
        java.util.List<net.minecraft.world.entity.Entity> launched = new java.util.ArrayList<>();
        net.minecraft.world.phys.Vec3 savedPos = host.player.m_20182_();
        // Yaw and pitch are saved along with the position, because the test turns the player to
        // aim.
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        try {
            // Yaw -90 with pitch 0 aims along +x, which is why the check below expects a larger x
            // than the player's 4140.5.
            host.player.m_7678_(4140.5D, 90.0D, 130.5D, -90.0F, 0.0F);
            ItemStack fireball = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE,
                    List.of(TalismanGlyphCatalog.FIREBALL)));
            host.player.m_21008_(InteractionHand.MAIN_HAND, fireball);
            assertEquals(InteractionResult.CONSUME,
                    fireball.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19089_());
            // Every live projectile in the level is collected, so a projectile left over from
            // another test would break the count of one.
            for (net.minecraft.world.entity.Entity entity : host.level.entities()) {
                if (entity instanceof com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity && !entity.m_213877_()) {
                    launched.add(entity);
                }
            }
            assertEquals(1, launched.size());
            assertTrue(launched.get(0).m_20185_() > 4140.5D, "the fireball leaves ahead of the user, along the aim");
            // The single talisman is spent, so the main hand is empty.
            assertTrue(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
        } finally {
            for (String key : java.util.List.copyOf(host.player.getPersistentData().m_128431_())) {
                host.player.getPersistentData().m_128473_(key);
            }
            host.player.getPersistentData().m_128391_(persistent);
            // Launched projectiles are discarded here so they cannot turn up in the entity scans
            // of later tests.
            launched.forEach(net.minecraft.world.entity.Entity::m_146870_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, yaw, pitch);
        }
    }
}
