/*
 * Fires a Sword Aura while a mid-tier bloodthirst blade is held and checks its effect on two
 * zombies lined up ahead of the player. The first zombie must carry Bleeding at amplifier 1. The
 * second must still be at full health, which shows the aura stopped at the first body. The finally
 * block discards both zombies, empties the hand and restores the cultivation data and position.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.FireSwordAuraPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A Sword Aura fired with a bloodthirst blade in hand leaves Bleeding of the blade's level on the first body and ends there. */
class SwordAuraEntityTest {
    @Test
    void aBloodBladeAuraBleedsTheFirstBodyAndStopsThere() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 savedPos = host.player.m_20182_();
        // Both zombies are built directly from the zombie entity type and only join the level
        // inside the try, so the finally block can discard them even if setup fails.
        Zombie first = new Zombie(EntityType.f_20501_, host.level);
        Zombie behind = new Zombie(EntityType.f_20501_, host.level);
        try {
            // Faces the player along +x at yaw -90; the zombies share its y and z, so the aura's
            // path runs through both.
            host.player.m_7678_(114_600.5D, 80.0D, 200.5D, -90.0F, 0.0F);
            data.learnSpell(Spell.SWORD_AURA);
            data.setSpellEnabled(Spell.SWORD_AURA, true);
            data.setCurrentQi(100L);
            // The held blade decides the Bleeding level; MID is expected to give level II.
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOODTHIRST_BLADE_MID.get()));
            // The first zombie is 5 blocks ahead and the second 8, so the aura must pass the first
            // to reach the second.
            first.m_7678_(114_605.5D, 80.0D, 200.5D, 0.0F, 0.0F);
            behind.m_7678_(114_608.5D, 80.0D, 200.5D, 0.0F, 0.0F);
            for (Zombie zombie : new Zombie[] {first, behind}) {
                zombie.m_21557_(true);
                zombie.m_20242_(true);
                host.level.m_7967_(zombie);
            }
            // The packet carries no arguments; the server fires from the player's current state
            // and held item.
            ModNetwork.CHANNEL.sendToServer(new FireSwordAuraPacket());
            // Ten ticks give the aura time to travel 5 blocks and resolve its hit.
            host.tick(10);
            MobEffectInstance bleeding = first.m_21124_(ModEffects.BLEEDING.get());
            assertNotNull(bleeding, "the cut body bleeds");
            // Effect amplifiers count from zero, so amplifier 1 is level II.
            assertEquals(1, bleeding.m_19564_(), "at the MID blade's level II");
            // An untouched second zombie, with health still equal to its maximum, shows the aura
            // did not pass through the first.
            assertEquals(behind.m_21233_(), behind.m_21223_(), "the aura ended at the first body");
        } finally {
            first.m_146870_();
            behind.m_146870_();
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            data.deserializeNBT(saved);
            // Position is restored from the snapshot; facing is reset to 0, 0.
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, 0.0F, 0.0F);
        }
    }
}
