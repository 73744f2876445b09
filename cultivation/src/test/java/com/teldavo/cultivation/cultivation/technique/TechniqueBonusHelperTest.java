/*
 * Measures what casts cost on the shared host player, sending real CastSpellPacket messages for
 * the raiment and quoting costs directly for Taishang. The first test compares the Blood Flame
 * Raiment's catalogue cost with its cost under a supreme Bloodthirst Blade and under the water
 * pair. The second test checks the demon blade upgrade and its halving. The third test checks that
 * an immortal body with Immortal Incantation blocks potion effects. Each test undoes its
 * equipment, block, position and data in finally.
 */
package com.teldavo.cultivation.cultivation.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** What a cast pays: a held Bloodthirst Blade cheapens Blood Path spells, the water resonance every spell. */
class TechniqueBonusHelperTest {
    /**
     * The player is moved to the block centre one level above this position, so it stands on the
     * block placed here. The block is cleared again in finally.
     */
    private static final BlockPos CENTER = new BlockPos(88020, 63, 20);

    /** Casts the selected Blood Flame Raiment from 1000 Qi, settles it again (free), and returns what it paid. */
    private static long paidForRaiment(Launcher host, CultivationData data) {
        // Realm and Qi are reset on every call, so each measurement starts from 1000 Qi whatever
        // earlier casts spent.
        data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
        data.setCurrentQi(1000L);
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
        assertTrue(BloodFlameRaimentHandler.isActive(host.player), "the raiment is cast");
        // paid is read between the two sends, so the second packet cannot change the returned
        // value.
        long paid = 1000L - data.getCurrentQi();
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
        return paid;
    }

    @Test
    void aHeldBloodthirstBladeAndTheWaterResonanceLowerTheQiACastPays() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        host.level.m_7731_(CENTER, Blocks.f_50069_.m_49966_(), 3);
        try {
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            // The packets carry no spell, so the raiment is learned, enabled, placed in equip slot
            // 0 and that slot selected for them to act on it.
            data.learnSpell(Spell.BLOOD_FLAME_RAIMENT);
            data.setSpellEnabled(Spell.BLOOD_FLAME_RAIMENT, true);
            data.setEquippedSpellAt(0, Spell.BLOOD_FLAME_RAIMENT.id());
            data.setSelectedSpellSlot(0);
            long base = Spell.BLOOD_FLAME_RAIMENT.qiCost();
            assertEquals(base, paidForRaiment(host, data), "no blade, no set: the catalogue cost");

            // A supreme blade takes 40% off a Blood Path spell, rounded up: 25 -> 15.
            host.player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.BLOODTHIRST_BLADE_SUPREME.get()));
            assertEquals((long) Math.ceil(base * 0.6D), paidForRaiment(host, data));
            // The blade is removed at once so the water-pair measurement sees no blade discount.
            host.player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);

            // Ring and chest make the water pair: a tenth off, rounded down in the payer's favour: 25 -> 23.
            data.setEquipmentSlot(4, new ItemStack(ModItems.IMPERMANENCE_RING.get()));
            host.player.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.armorItem("black_tortoise_armor", ItemTier.MID).get()));
            assertEquals(base - base / 10L, paidForRaiment(host, data));
        } finally {
            // Ends any raiment with TEST_CLEANUP, clears the hand and chest, removes the placed
            // block, returns the player to the captured position and restores the data.
            BloodFlameRaimentHandler.finish(BloodFlameRaimentHandler.activeEffect(host.player), BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
            host.player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            host.player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            host.level.m_7731_(CENTER, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            data.deserializeNBT(saved);
        }
    }
    @Test
    void theDemonBladeCrownsTheBloodthirstLadderAndTaishangIsABloodPathArt() {
        Launcher host = TestHost.get();
        // The supreme blade's one-step upgrade is the demon blade, the immortal tier: half off a Blood Path art.
        assertSame(ModItems.BLOODTHIRST_DEMON_BLADE.get(), ArtifactUpgradeRegistry
                .matchUpgrade(ModItems.BLOODTHIRST_BLADE_SUPREME.get(), ItemTier.IMMORTAL).orElseThrow().targetItem());
        // plain is the quote for a base of 100 with nothing held. With the blade, the quote must
        // be half of plain, rounded up; a plain of 75, for example, would become ceil(37.5) = 38.
        long plain = TechniqueBonusHelper.quoteSpellQiCost(host.player, Spell.TAISHANG_LIFE_BALANCE, 100L).finalCost();
        host.player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.BLOODTHIRST_DEMON_BLADE.get()));
        try {
            assertEquals((long) Math.ceil(plain * 0.5D),
                    TechniqueBonusHelper.quoteSpellQiCost(host.player, Spell.TAISHANG_LIFE_BALANCE, 100L).finalCost());
        } finally {
            host.player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
    }

    @Test
    void anImmortalBodyWithImmortalIncantationEquippedIsDeniedEveryEffect() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        // Slowness for 100 ticks at amplifier 0, used only to test applicability.
        MobEffectInstance slowness = new MobEffectInstance(MobEffects.f_19597_, 100, 0);
        try {
            data.setPhysique(Physique.IMMORTAL_BODY);
            data.setEquippedTechniqueId(Technique.IMMORTAL_INCANTATION.id());
            // The probe asks Forge's Applicable chain, which the combo's handler denies.
            assertTrue(TechniqueBonusHelper.blockAllPotions(host.player));
            assertFalse(host.player.m_7301_(slowness));
            // Changing only the physique back to mortal makes the effect applicable again, so the
            // block needs the immortal body and not the equipped technique alone.
            data.setPhysique(Physique.MORTAL_BODY);
            assertTrue(host.player.m_7301_(slowness));
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
